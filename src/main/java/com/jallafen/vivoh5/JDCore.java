/*
 * Connects an H5 game running in a WebView to a remote SDK server and to VivoUnionSDK. Each entry
 * point builds a GET URL from the JDAppId and JDChannelId manifest meta-data plus its call
 * arguments, sends it with HttpUtils.doGetAsyn, and reports back to the page through
 * invokeJavaScript. The reply is a JSON object whose code is 1 for success or 0 for failure, with
 * msg, and with action 1 (init), 2 (login) or 3 (pay). Calls share state through SPUtils: jdInit
 * saves template, login saves openid and access_token, and createOrder, fxCheckPay and
 * submitRoleInfo read access_token back, so they depend on a completed login. Login runs
 * checkLogin, then VivoUnionSDK.getChannelInfo, then fxLogin; payment runs createOrder, then
 * VivoCore.vivoSignature with the server's order number.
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
import com.jallafen.vivoh5.utils.JDSignUtils;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JDCore {
    private static JDCore instance = null;

    /**
     * Lazily creates the single shared instance; synchronized so that two first calls arriving on
     * different threads cannot create two instances.
     */
    public static synchronized JDCore getInstance() {
        if (instance == null) {
            instance = new JDCore();
        }
        return instance;
    }

    /**
     * 封装初始化
     */
    public void jdInit(Activity mActivity, final WebView webView) {
        // Both IDs come from manifest meta-data; if either is absent, the page receives code 0
        // with action 1 and no request is sent.
        final String jdGameId = ParameterUtils.getMetaData(mActivity, "JDAppId");
        final String jdPackageId = ParameterUtils.getMetaData(mActivity, "JDChannelId");

        if (jdGameId == null || jdPackageId == null) {
            Map map = new HashMap();
            map.put("code", 0);
            map.put("action", 1); // 1 初始化
            map.put("msg", "参数错误！");
            JDCore.getInstance().invokeJavaScript(webView, map);
            return;
        }

        // Values go into the map raw here, whereas createOrder and submitRoleInfo URL-encode each
        // value before handing the map to the URL helper.
        final Map params = new HashMap();
        params.put("game_id", jdGameId);
        params.put("package_id", jdPackageId);
        String jdSdkInitUrl = "https://api.sdkserver.example/index.php?r=game/setting" + HttpUtils.paramsConvertUrl(params);
        LogUtils.d("JDSDK", "初始化url：" + jdSdkInitUrl);

        HttpUtils.doGetAsyn(mActivity, jdSdkInitUrl, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // A null result is treated as a failed request and answered with the same failure
                // message as a bad server reply.
                try {
                    if (result == null) {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("action", 1);
                        map.put("msg", "初始化失败");
                        JDCore.getInstance().invokeJavaScript(webView, map);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code 1 counts as success. getInt, getJSONObject and getString throw
                    // JSONException when a key is missing, so a reply without code, result or
                    // template falls into the catch below and reports failure.
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        String template = resultObject.getString("template");
                        // The saved template later decides in MainActivity whether login goes
                        // straight to VivoCore.vivoLogin ("1") or may first show the agreement
                        // dialog.
                        SPUtils.getInstance(mActivity).put("template", template);

                        Map map = new HashMap();
                        map.put("code", 1);
                        map.put("action", 1);
                        map.put("msg", "初始化成功！");
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    } else {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("action", 1);
                        map.put("msg", "初始化失败");
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Map map = new HashMap();
                    map.put("code", 0);
                    map.put("action", 1);
                    map.put("msg", "初始化失败");
                    JDCore.getInstance().invokeJavaScript(webView, map);
                }
            }
        });
    }

    /**
     * 风行H5登陆
     */
    public void checkLogin(final Activity mActivity, final String accessToken, final WebView webView) {
        // Exchanges the access token passed in by the caller for the user's openid, then continues
        // to fxLogin. The token is URL-encoded into the query, and only the base URL is logged so
        // the token never reaches the log.
        String baseUrl = "https://api.sdkserver.example/index.php?r=user/getuserforandroid&type=vivo";
        String url = null;
        try {
            url = baseUrl + "&access_token=" + URLEncoder.encode(accessToken, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 不在日志中输出access_token
        Log.e("JDSDK", "url:" + baseUrl);
        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Log.d("JDSDK", "result：" + result);
                try {
                    if (result == null) {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", "登录失败");
                        map.put("action", 2); // 2 登陆
                        JDCore.getInstance().invokeJavaScript(webView, map);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    // On code 1, the openid is read from result.data. Login then waits for
                    // VivoUnionSDK's channel-info callback, so fxLogin runs only inside that
                    // callback. Any other code forwards the server's message to the page.
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        JSONObject dataObject = resultObject.getJSONObject("data");
                        final String openId = dataObject.getString("openid");
                        VivoUnionSDK.getChannelInfo(new ChannelInfoCallback() {
                            @Override
                            public void onReadResult(String data) {
                                LogUtils.d("JDSDK", "获取安装来源信息：" + data);
                                // The openid is saved before the login request is sent. The
                                // password is derived from it; for example, openid "abc123" gives
                                // password "vivoabc123".
                                SPUtils.getInstance(mActivity).put("openid",openId);
                                String password = "vivo" + openId;
                                // Empty or null channel data is replaced by the literal "null", so
                                // fxLogin always receives a non-null string to URL-encode and the
                                // channel parameter is never blank.
                                if (TextUtils.isEmpty(data)) {
                                    data = "null";
                                }
                                fxLogin(mActivity, openId, password , data, webView);
                            }
                        });
                    } else {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", jsonObject.getString("message"));
                        map.put("action", 2); // 2 登陆
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Map map = new HashMap();
                    map.put("code", 0);
                    map.put("msg", "登录失败");
                    map.put("action", 2); // 2 登陆
                    JDCore.getInstance().invokeJavaScript(webView, map);
                }
            }
        });
    }

    /**
     * 风行服务器登录
     *
     * @param mActivity
     */
    private void fxLogin(final Activity mActivity, String openId, String password, String channelInfo, final WebView webView) {
        // Logs in to the SDK server with the derived credentials. auto_register=true lets the same
        // request create the account on first use. Every query value is URL-encoded, and only the
        // route URL is logged so the password stays out of the log.
        try {
            // 拼接请求链接
            String jdSdkAuthorize = "https://api.sdkserver.example/index.php?r=auth/Authorize";
            String jdAppId = ParameterUtils.getMetaData(mActivity, "JDAppId");
            String jdChannelId = ParameterUtils.getMetaData(mActivity, "JDChannelId");
            String loginUrl = jdSdkAuthorize + "&username=" + URLEncoder.encode(openId, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
                        + "&game_id=" + URLEncoder.encode(jdAppId, "utf-8") + "&package_id=" + URLEncoder.encode(jdChannelId, "utf-8")
                        + "&auto_register=true&channel_type=vivo&channel=" + URLEncoder.encode(channelInfo, "utf-8");
            // 不在日志中输出密码
            LogUtils.d("JDSDK", "登录请求" + jdSdkAuthorize);
            HttpUtils.doGetAsyn(mActivity, loginUrl, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    LogUtils.d("JDSDK", "登录请求结果" + result);
                    try {
                        if (result == null) {
                            Map map = new HashMap();
                            map.put("code", 0);
                            map.put("msg", "登录失败");
                            map.put("action", 2); // 2 登陆
                            JDCore.getInstance().invokeJavaScript(webView, map);
                            return;
                        }
                        JSONObject json = new JSONObject(result);
                        // On code 1, access_token is saved for later order, check and role calls,
                        // and both it and gameuserkey are returned to the page. On any other code,
                        // the server's message is shown as a toast while the page gets a generic
                        // failure.
                        if (json.getInt("code") == 1) {
                            String accessToken = json.getJSONObject("result").getString("access_token");
                            String gameuserkey = json.getJSONObject("result").getString("gameuserkey");
                            SPUtils.getInstance(mActivity).put("access_token", accessToken);

                            Map map = new HashMap();
                            map.put("code", 1);
                            map.put("msg", "登录成功！");
                            map.put("action", 2); // 2 登陆
                            map.put("access_token",accessToken);
                            map.put("gameuserkey",gameuserkey);
                            JDCore.getInstance().invokeJavaScript(webView, map);
                        } else {
                            T.showShort(mActivity, json.getString("message"));
                            Map map = new HashMap();
                            map.put("code", 0);
                            map.put("msg", "登录失败");
                            map.put("action", 2); // 2 登陆
                            JDCore.getInstance().invokeJavaScript(webView, map);
                            return;
                        }
                    } catch (Exception e) {
                        // This catch takes any Exception, not only JSONException, so a runtime
                        // error while handling the reply is still reported to the page as a failed
                        // login.
                        e.printStackTrace();
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", "登录失败");
                        map.put("action", 2); // 2 登陆
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建订单
     */
    public void createOrder(final Activity mActivity, final PayEntity payEntity, final WebView webView) {
        //获取access_token
        String accessToken = SPUtils.getInstance(mActivity).getString("access_token");
        // Uses the access token saved by fxLogin and the manifest IDs. Every value except Amount
        // is URL-encoded before it is put in the map.
        String jdAppId = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String jdChannelId = ParameterUtils.getMetaData(mActivity, "JDChannelId");
        HashMap map = new HashMap();
        try {
            map.put("Server", URLEncoder.encode(payEntity.getServerName(), "utf-8"));
            //单位转换 分转元
            double amount = payEntity.getMoney() / 100.0;
            // The amount above is in yuan: a money value of 600 divided by 100.0 gives 6.0. It is
            // placed in the map as a double without URL-encoding.
            LogUtils.d("JDSDK", "cp传入的支付支付金额：" + amount + "元");
            map.put("Amount", amount);
            map.put("Code", URLEncoder.encode(payEntity.getGorder(), "utf-8"));
            map.put("Player", URLEncoder.encode(payEntity.getRoleName(), "utf-8"));
            map.put("Description", URLEncoder.encode(payEntity.getProductDesc(), "utf-8"));
            map.put("NotifyUrl", URLEncoder.encode(payEntity.getNotifyUrl(), "utf-8"));
            map.put("Name", URLEncoder.encode(payEntity.getProductName(), "utf-8"));
            map.put("access_token", URLEncoder.encode(accessToken, "utf-8"));
            //唯一标识参数
            map.put("game_id", URLEncoder.encode(jdAppId, "utf-8"));
            map.put("package_id", URLEncoder.encode(jdChannelId, "utf-8"));
            //透传参数
            map.put("EXT", URLEncoder.encode(payEntity.getExtension(), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String createOrderUrl = "https://api.sdkserver.example/index.php?r=order/orderCreate" + HttpUtils.paramsConvertUrl(map);
        LogUtils.d("JDSDK", "创建订单url：" + createOrderUrl);
        HttpUtils.doGetAsyn(mActivity, createOrderUrl, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // A null result only shows a toast; the page receives no callback in that case.
                if (result == null) {
                    T.show(mActivity, "创建订单服失败!", Toast.LENGTH_LONG);
                } else {
                    LogUtils.d("JDSDK", "创建订单服务器返回：" + result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // On code 1, the server's order_no is passed with payEntity to
                        // VivoCore.vivoSignature, which carries the payment on from there. Other
                        // codes and JSON errors report code 0 with action 3.
                        if (json.getInt("code") == 1) {
                            String orderNo = json.getJSONObject("result").getString("order_no");
                            VivoCore.getInstance().vivoSignature(mActivity, payEntity, orderNo, webView);
                        } else {
                            Map map = new HashMap();
                            map.put("code", 0);
                            map.put("msg", "创建订单失败！");
                            map.put("action", 3); // 3 支付
                            JDCore.getInstance().invokeJavaScript(webView, map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", "创建订单失败！");
                        map.put("action", 3); // 3 支付
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                }
            }
        });
    }

    /**
     * 风行SDK结果检测
     */
    public void fxCheckPay(final Activity mActivity, final String orderNo, final WebView webView) {
        //获取access_token
        String accessToken = SPUtils.getInstance(mActivity).getString("access_token");
        // Checks an order's state on the server using order_no and the saved access token; these
        // values are not URL-encoded.
        String jdAppId = ParameterUtils.getMetaData(mActivity, "JDAppId");
        String jdChannelId = ParameterUtils.getMetaData(mActivity, "JDChannelId");
        Map map = new HashMap();
        map.put("order_no", orderNo);
        map.put("access_token", accessToken);
        map.put("game_id", jdAppId);
        map.put("package_id", jdChannelId);
        String checkUrl = "https://api.sdkserver.example/index.php?r=order/check" + HttpUtils.paramsConvertUrl(map);
        LogUtils.d("fxCheckPay: " + checkUrl);
        HttpUtils.doGetAsyn(mActivity, checkUrl, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                LogUtils.d("onRequestComplete: " + result);
                // A null result only shows a toast and nothing is sent to the page. JSON errors
                // are only printed.
                if (result == null) {
                    T.show(mActivity, "检查订单异常!", Toast.LENGTH_LONG);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Server code 0 is reported to the page as a cancelled payment, and 1 as
                    // success. Any other code forwards the server's message with code 0, so the
                    // page cannot tell that case from a cancel by code alone.
                    if (json.getInt("code") == 0) {
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", "取消支付！");
                        map.put("action", 3); // 3 支付
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    } else if (json.getInt("code") == 1) {
                        Map map = new HashMap();
                        map.put("code", 1);
                        map.put("msg", "支付成功！");
                        map.put("action", 3); // 3 支付
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    } else {
                        LogUtils.d("JDSDK", "支付失败:" + json.getString("message"));
                        Map map = new HashMap();
                        map.put("code", 0);
                        map.put("msg", json.getString("message"));
                        map.put("action", 3); // 3 支付
                        JDCore.getInstance().invokeJavaScript(webView, map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报角色信息
     *
     * @param mActivity
     * @param roleEntity
     * @param webView
     */
    public void submitRoleInfo(final Activity mActivity, RoleEntity roleEntity, final WebView webView) {
        // Maps event 1 to 4 onto the routes create, login, levelup and rename. Any other event
        // leaves route empty, but the report is still signed and sent.
        String route = "";
        switch (roleEntity.getEvent()) {
            case 1: // 创建角色
                LogUtils.d("JDSDK", "角色创建信息上报参数：" + roleEntity.toString());
                route = "create";
                break;
            case 2: // 登录进游戏
                LogUtils.d("JDSDK", "角色信息登录上报参数：" + roleEntity.toString());
                route = "login";
                break;
            case 3: // 角色升级
                LogUtils.d("JDSDK", "角色信息升级上报参数：" + roleEntity.toString());
                route = "levelup";
                break;
            case 4: // 角色重命名、修改名称
                LogUtils.d("JDSDK", "角色信息修改上报参数：" + roleEntity.toString());
                route = "rename";
                break;
            default:
                break;
        }
        String accessToken = SPUtils.getInstance(mActivity).getString("access_token");
        HashMap map = new HashMap();
        try {
            // Each value is URL-encoded first, so the signature below is computed over the encoded
            // values.
            map.put("access_token", URLEncoder.encode(accessToken, "utf-8"));
            map.put("route", URLEncoder.encode(route, "utf-8"));
            map.put("player_id", URLEncoder.encode(roleEntity.getRoleID(), "utf-8"));
            map.put("server_id", URLEncoder.encode(roleEntity.getServerID(), "utf-8"));
            map.put("server_name", URLEncoder.encode(roleEntity.getServerName(), "utf-8"));
            map.put("player_name", URLEncoder.encode(roleEntity.getRoleName(), "utf-8"));
            map.put("player_level", URLEncoder.encode(roleEntity.getRoleLevel(), "utf-8"));
            // The map is signed before sign is added, so sign is not part of its own input.
            String signatureString = JDSignUtils.getVivoSign(map, "YOUR_SIGN_KEY");
            LogUtils.d("JDSDK", "上报签名：" + signatureString);
            map.put("sign", signatureString);

            // Uses paramsConvertUrlStr rather than paramsConvertUrl. The server's reply is only
            // logged, and the page receives no callback for role reports.
            String submitUrl = "https://api.sdkserver.example/index.php?r=pay/upGradeGameRoles" + HttpUtils.paramsConvertUrlStr(map);
            LogUtils.d("JDSDK", "角色信息上报url：" + submitUrl);
            HttpUtils.doGetAsyn(mActivity, submitUrl, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    LogUtils.d("JDSDK", "角色信息服务器回调：" + result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用JS
     *
     * @param webView
     * @param map
     */
    public void invokeJavaScript(final WebView webView, Map map) {
        // Converts the map to JSON and calls the page's global nativeCallback with it as a
        // literal. For example, {code:1, action:1, msg:"..."} becomes
        // javascript:nativeCallback({"code":1,"action":1,"msg":"..."}).
        final JSONObject json = new JSONObject(map);
        LogUtils.d("JDSDK", "返回给JS的数据：" + json);
        // Callers include HTTP and SDK callbacks whose thread is not fixed here, and WebView
        // methods must run on its UI thread, so the load is posted to the view's queue.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:nativeCallback(" + json + ")");
            }
        });
    }

}
