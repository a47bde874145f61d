/*
 * Hosts the H5 game in a WebView and exposes a "native" JavaScript object whose sendMessage
 * receives JSON commands from the page. Each command is dispatched by its code: 1 init, 2 login, 3
 * pay, 4 role report. Init runs once and swaps the loading layout for the WebView. Login picks
 * between a direct VivoCore login and a one-time agreement dialog, using the template saved by
 * JDCore.jdInit and a persisted newLogin flag. Results return to the page through
 * JDCore.invokeJavaScript, and the back key hands exit to VivoCore.
 */
package com.jallafen.vivoh5;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.vivoh5.entity.PayEntity;
import com.jallafen.vivoh5.entity.RoleEntity;
import com.jallafen.vivoh5.utils.UserAgreementDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    //*********************** 以下参数需要修改! ***********************
    private String url = "https://cdn.h5game.example/game/index_h5_jd.html?awChannelCode=50090&awGameCode=249&awVer=2.0&productCode=YOUR_PRODUCT_CODE&channelCode=4739&";

    //[必填] 渠道SDK类型
    private String sdkType = "android";
    //*******************************************************************

    private WebView wvTask;
    private LinearLayout loadingLayout;
    /**
     * True until the user accepts the agreement dialog. It mirrors the "newLogin" key in SPUtils,
     * so once accepted the dialog stays hidden across launches.
     */
    private boolean newLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Defaults to true when the key has never been saved, so a fresh install shows the dialog.
        newLogin = SPUtils.getInstance(this).getBoolean("newLogin", true);
        wvTask = findViewById(R.id.wv_task);
        loadingLayout = findViewById(R.id.loding_layout);

        initView();
    }

    private void initView() {
        wvTask = findViewById(R.id.wv_task);
        wvTask.getSettings().setJavaScriptEnabled(true);// 设置支持Javascript
        wvTask.getSettings().setDomStorageEnabled(true);
        wvTask.getSettings().setSupportZoom(true);
        wvTask.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
        wvTask.getSettings().setDisplayZoomControls(true);
        wvTask.getSettings().setBlockNetworkImage(false);
        wvTask.getSettings().setLoadsImagesAutomatically(true);
        // 设置默认字符编码
        wvTask.getSettings().setDefaultTextEncodingName("utf-8");
        String jdGameId = ParameterUtils.getMetaData(MainActivity.this, "JDAppId");
        String jdPackageId = ParameterUtils.getMetaData(MainActivity.this, "JDChannelId");
        // The base URL ends with "&", so the IDs append cleanly, giving for example
        // ...&jdGameId=X&packageId=Y&sdkType=android. The values are appended without
        // URL-encoding.
        String gameUrl = url + "jdGameId=" + jdGameId + "&packageId=" + jdPackageId + "&sdkType=" + sdkType;
        LogUtils.d("JDSDK", "游戏url：" + gameUrl);
        wvTask.loadUrl(gameUrl);
        wvTask.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 重写此方法表明点击游戏域名内的链接还是在当前的webView里跳转，其它域名交给浏览器，拿不到native接口
                Uri target = Uri.parse(url);
                Uri game = Uri.parse(MainActivity.this.url);
                if (game.getScheme().equals(target.getScheme()) && game.getHost().equals(target.getHost())
                        && game.getPort() == target.getPort()) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                }
                return true;
            }
        });

        addJavascriptInterface(wvTask);
    }

    /**
     * Guards init so that repeated code-1 messages from the page start jdInit and the view swap
     * only once.
     */
    private boolean firstInit = true;

    /**
     * @param webView
     */
    public void addJavascriptInterface(final WebView webView) {
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendMessage(String data) {
                try {
                    JSONObject jsonObjectData = new JSONObject(data);
                    // sendMessage runs on the JavaScript bridge thread, not the UI thread, which
                    // is why view changes and the dialog are posted through runOnUiThread. A
                    // missing code or malformed JSON ends in the catch and is only printed.
                    int code = jsonObjectData.getInt("code");
                    switch (code) {
                        case 1:// 1 初始化
                            // 初始化后调用
                            if (firstInit) {
                                JDCore.getInstance().jdInit(MainActivity.this, webView);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingLayout.setVisibility(View.GONE);
                                        wvTask.setVisibility(View.VISIBLE);
                                    }
                                });

                                firstInit = false;
                            }

                            break;
                        case 2:// 2 登陆
                            // 调用登陆
                            String template = SPUtils.getInstance(MainActivity.this).getString("template");
                            // A template of "1" means quick login, so vivoLogin runs at once.
                            // Otherwise only a user who has not yet accepted the agreement sees
                            // the dialog first, and the dialog's accept button starts the same
                            // login.
                            if (template.equals("1")) { //1快速登录，
                                VivoCore.getInstance().vivoLogin(MainActivity.this, webView);
                            } else {
                                //新用户显示协议弹框
                                if (newLogin) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUserAgreementDialog();
                                        }
                                    });
                                } else {
                                    VivoCore.getInstance().vivoLogin(MainActivity.this, webView);
                                }
                            }

                            break;
                        case 3://3 游戏支付
                            // The page's data object is re-serialized and mapped onto PayEntity by
                            // Gson field names, then the order flow starts.
                            PayEntity payEntity = new Gson().fromJson(jsonObjectData.getJSONObject("data").toString(), PayEntity.class);
                            JDCore.getInstance().createOrder(MainActivity.this, payEntity, webView);
                            break;
                        case 4://4 角色信息上报
                            RoleEntity roleEntity = new Gson().fromJson(jsonObjectData.getJSONObject("data").toString(), RoleEntity.class);
                            // The same role event is reported to both VivoCore and JDCore's
                            // server.
                            VivoCore.getInstance().submitRoleInfo(MainActivity.this, roleEntity, webView);
                            JDCore.getInstance().submitRoleInfo(MainActivity.this, roleEntity, webView);
                            break;
                        default:
                            LogUtils.d("JDSDK", "default：" + jsonObjectData.toString());
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, "native");
    }

    public void showUserAgreementDialog() {
        LogUtils.d("JDSDK", "showDialog");
        // The no button only shows a toast and leaves the dialog open; with setCancelable(false),
        // back and outside taps cannot dismiss it either, so the only way forward is to accept.
        // Accepting starts login, saves newLogin as false, and closes the dialog.
        final UserAgreementDialog dialog = new UserAgreementDialog.Builder(MainActivity.this)
                .setBtnNoListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, "请同意用户授权", Toast.LENGTH_SHORT).show();
                    }
                })
                .setBtnYesListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VivoCore.getInstance().vivoLogin(MainActivity.this, wvTask);
                        SPUtils.getInstance(MainActivity.this).put("newLogin", false);
                        newLogin = false;
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
        // The size is set after show so that it applies to the window now displayed: 85% of the
        // display in each dimension, so a 1080x1920 display gives 918x1632.
        Window dialogWindow = dialog.getWindow();
        Display d = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.85);
        p.alpha = 1f;
        p.height = (int) (d.getHeight() * 0.85);
        dialogWindow.setAttributes(p);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is sent to VivoCore.exit, and super.onKeyDown is not called for it, so the
        // activity's default back handling is not started here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VivoCore.getInstance().exit(MainActivity.this);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 权限被点击后的回调
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
