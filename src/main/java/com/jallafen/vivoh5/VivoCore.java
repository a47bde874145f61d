/*
 * Bridges a web page in a WebView to the vivo union SDK for login, payment, role reporting and
 * exit. Login and signature results reach the page through JDCore.invokeJavaScript as maps of
 * code, msg and action. A purchase runs in order: vivoSignature fetches the signed order from the
 * game server using the stored access_token, vivoPay starts the SDK payment, and a successful
 * payment then calls reportOrderComplete and vivoCheckPay. The SPUtils values "access_token" and
 * "openid" and the manifest meta-data must already be in place before these calls.
 */
package com.jallafen.vivoh5;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.vivoh5.entity.PayEntity;
import com.jallafen.vivoh5.entity.RoleEntity;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoCore {
    /**
     * Created lazily; getInstance is synchronized so two threads making the first call cannot each
     * create their own instance.
     */
    private static VivoCore instance;

    public synchronized static VivoCore getInstance() {
        if (null == instance) {
            instance = new VivoCore();
        }
        return instance;
    }

    /**
     * A successful login hands the vivo auth token to JDCore.checkLogin. Logout and cancel both
     * send the page code 0 with action 2, and differ only in msg.
     */
    public void vivoLogin(final Activity mActivity, final WebView webView){
        VivoUnionSDK.login(mActivity);
        VivoUnionSDK.registerAccountCallback(mActivity, new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String vivoOpenid, String username, String authToken) {
                LogUtils.d("JDSDK", "登录成功");
                // Only the auth token goes on to checkLogin, and the openid and username passed in
                // are not used here.
                JDCore.getInstance().checkLogin(mActivity,authToken,webView);
            }
            @Override
            public void onVivoAccountLogout(int i) {
                Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                map.put("msg", "登录退出");
                map.put("action", 2);
                JDCore.getInstance().invokeJavaScript(webView, map);

            }
            @Override
            public void onVivoAccountLoginCancel() {
                Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                map.put("msg", "登录取消");
                map.put("action", 2);
                JDCore.getInstance().invokeJavaScript(webView, map);
            }
        });
    }

    /**
     * Asks the game server for the vivo signature, notify URL and amount of order_no, then starts
     * payment. A null response, a code other than 1 or malformed JSON sends the page code 0 with
     * action 3.
     */
    public void vivoSignature(final Activity mActivity, final PayEntity payEntity, String order_no, final WebView wv) {
        SPUtils spUtils = SPUtils.getInstance(mActivity);

        final String access_token = spUtils.getString("access_token");

        try {
            // The access_token is URL-encoded as UTF-8 before it is appended to the query. The
            // outer catch only logs, so a failure while building or sending the request sends
            // nothing to the page.
            HttpUtils.doGetAsyn(mActivity, "https://api.sample-games.example/index.php?r=order/paynewvivo" +
                    "&order_no=" + order_no + "&access_token=" + URLEncoder.encode(access_token, "utf-8"), new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    if (result == null) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("code", 0);
                        map.put("msg", "支付验签失败！");
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(wv, map);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // For example,
                        // {"code":1,"result":{"vivoSignature":"s","notify_url":"u","orderAmount":600}}
                        // leads to vivoPay with an amount of 600. A missing key inside result
                        // throws JSONException and goes to the catch branch below.
                        if (jsonObject.getInt("code") == 1) {
                            String vivoSignature = jsonObject.getJSONObject("result").getString("vivoSignature");
                            String notifyUrl = jsonObject.getJSONObject("result").getString("notify_url");
                            int orderAmount = jsonObject.getJSONObject("result").getInt("orderAmount");
                            // The amount charged is the orderAmount returned by the server, not a
                            // value from payEntity.
                            vivoPay(mActivity, payEntity,
                                    notifyUrl, orderAmount, vivoSignature, order_no, wv);
                        } else {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("code", 0);
                            map.put("msg", "支付验签失败！");
                            map.put("action", 3);
                            JDCore.getInstance().invokeJavaScript(wv, map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("code", 0);
                        map.put("msg", "支付验签失败！");
                        map.put("action", 3);
                        JDCore.getInstance().invokeJavaScript(wv, map);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void vivoPay(final Activity mActivity, PayEntity payEntity, String notifyUrl,
                        final int orderAmount, String vivoSignature, final String cpOrder, final WebView wv){
        // The app id comes from the manifest meta-data "VIVOAPPID", and the openid stored in
        // SPUtils is used below as the ext uid.
        String appId = ParameterUtils.getMetaData(mActivity, "VIVOAPPID");
        SPUtils spUtils = SPUtils.getInstance(mActivity);
        String openid = spUtils.getString("openid");


        VivoPayInfo vivoPayInfo = new VivoPayInfo.Builder()//设置应用id、生成的订单号、支付通知地址
                .setAppId(appId)//设置App的APPID
                .setCpOrderNo(cpOrder)//设置订单号
                .setNotifyUrl(notifyUrl)//设置通知地址
                .setOrderAmount(String.valueOf(orderAmount))//设置订单金额
                .setProductDesc(payEntity.getProductDesc())//设置商品描述
                .setProductName(payEntity.getProductName())//设置商品名称
                .setVivoSignature(vivoSignature)//设置签名
                .setExtUid(openid)//设置用户id
                .build();//返回VivoPayInfo对象
        LogUtils.d("JDSDK", "vivo支付：" + vivoPayInfo.toString());
        VivoUnionSDK.payV2(mActivity, vivoPayInfo, new VivoPayCallback() {
            @Override
            public void onVivoPayResult(int result, OrderResultInfo orderResultInfo) {
                // Result 0 means success, -1 cancelled and -100 an unknown state, and any other
                // value counts as failure. Only success leads to the completion report and the
                // server check, and none of these branches sends anything to the page.
                if (result == 0){
                    Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                    //通知vivo服务器发货完成
                    reportOrderComplete(orderResultInfo.getTransNo());
                    LogUtils.d("JDSDK", "sendCompleteOrderNotification: " + orderResultInfo.getTransNo());
                    // The int amount is widened to vivoCheckPay's float parameter, so 600 becomes
                    // 600.0f.
                    vivoCheckPay(mActivity,orderAmount, cpOrder);
                }else if (result == -1){
                    Toast.makeText(mActivity, "取消支付", Toast.LENGTH_SHORT).show();
                }else if (result == -100){
                    Toast.makeText(mActivity, "未知状态，请查询订单", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //通知vivo服务器发货完成
    public static void reportOrderComplete(String orderNumber) {
        // A null or empty transaction number returns early, so the SDK is never called with one.
        if (TextUtils.isEmpty(orderNumber)) {
            return;
        }
        List<String> orderNumberList = new ArrayList<>();
        orderNumberList.add(orderNumber);
        // The number is wrapped in a list with a single entry, and the false flag is passed to the
        // SDK unchanged.
        VivoUnionSDK.reportOrderComplete(orderNumberList,false);
    }


    /**
     * Builds the order-check query from order_no, the stored access_token and the "JDAppId" and
     * "JDChannelId" meta-data, using HttpUtils.paramsConvertUrl, and sends it asynchronously.
     */
    public void vivoCheckPay(final Activity activity, final float orderAmount, final String order_no) {
        Log.e("JDSDK", "order: " + order_no);

        SPUtils spUtils = SPUtils.getInstance(activity);
        final String access_token = spUtils.getString("access_token");
        String game_id = ParameterUtils.getMetaData(activity, "JDAppId");
        String package_id = ParameterUtils.getMetaData(activity, "JDChannelId");

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("order_no", order_no);
        paramsMap.put("access_token", access_token);
        paramsMap.put("game_id", game_id);
        paramsMap.put("package_id", package_id);

        String url = "https://api.sample-games.example/index.php?r=order/check" + HttpUtils.paramsConvertUrl(paramsMap);
        Log.e("JDSDK", "fxCheckPay: " + order_no);
        HttpUtils.doGetAsyn(activity,
                url,
                new HttpUtils.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        Log.d("JDSDK", "onRequestComplete: " + result);
                        if (result == null) {
                            // A null response shows a long toast and returns before any parsing;
                            // JSON errors are only logged.
                            T.show(activity, "检查订单异常!", Toast.LENGTH_LONG);
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("code") == 0) {
                            } else if (jsonObject.getInt("code") == -1) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    public void submitRoleInfo(Activity mActivity, RoleEntity roleEntity, WebView wv) {
        // Arguments follow the VivoRoleInfo constructor order: role id, level, name, server id and
        // server name.
        VivoRoleInfo vivoRoleInfo = new VivoRoleInfo(roleEntity.getRoleID(), roleEntity.getRoleLevel(), roleEntity.getRoleName(),
                roleEntity.getServerID(), roleEntity.getServerName());
        VivoUnionSDK.reportRoleInfo(vivoRoleInfo);
    }

    public void exit(final Activity mActivity) {
        // The SDK shows its own exit prompt. Only a confirm finishes the Activity, and a cancel
        // leaves it running.
        VivoUnionSDK.exit(mActivity,
                new VivoExitCallback() {
                    @Override
                    public void onExitConfirm() {
                        LogUtils.d("JDSDK", "vivoSDKExit");
                        mActivity.finish();
                    }
                    @Override
                    public void onExitCancel() {

                    }
                });
    }
}
