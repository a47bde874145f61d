/*
 * Drives MainActivity under Robolectric the way its page and user do, then checks the results. The
 * page sends JSON through the "native" JavaScript bridge, and the activity answers by loading a
 * javascript:nativeCallback(...) URL. Side effects show up in SharedPreferences, toasts, dialogs,
 * SdkServer's recorded requests and VivoUnionSDK's recorded calls. Work finishes on background
 * threads and through the main looper, so each check either waits with waitUntil or idles the
 * looper first.
 */
package com.jallafen.vivoh5;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.vivoh5.utils.JDSignUtils;
import com.jallafen.vivoh5.utils.UserAgreementDialog;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** The app's jobs as the page and the user drive MainActivity, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * answer() strips this prefix and the closing parenthesis to get the JSON that the activity
     * passed.
     */
    private static final String CALLBACK = "javascript:nativeCallback(";
    private static final String PAY = "{code:3,data:{serverName:'s1',money:600,gorder:'g1',roleName:'hero',"
            + "productDesc:'60 gems',notifyUrl:'https://game.example/notify',productName:'gems',extension:'ext'}}";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // start() returns at once if the server is already running, and brings it back after
        // initWhenServerUnreachable stopped it.
        SdkServer.start();
        // Both static values persist between tests, so each test starts from quick sign-in and the
        // payment result -1, which the pay tests see as cancelled.
        SdkServer.template = "1";
        VivoUnionSDK.payResult = -1;
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been given its first URL.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_task);
    }

    @Test
    public void start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JDApplication);
        assertEquals("YOUR_VIVO_APP_ID", VivoUnionSDK.appId);
        assertEquals("https://cdn.h5game.example/game/index_h5_jd.html?awChannelCode=50090&awGameCode=249&awVer=2.0"
                        + "&productCode=YOUR_PRODUCT_CODE&channelCode=4739&jdGameId=YOUR_JD_APP_ID"
                        + "&packageId=YOUR_JD_CHANNEL_ID&sdkType=android",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loding_layout).getVisibility());
        assertNotNull(shadowOf(webView).getJavascriptInterface("native"));

        // links on the game's origin stay in the bridged WebView, others open in the browser
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.h5game.example/game/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/game/"));
        assertEquals("https://cdn.h5game.example/game/next.html", shadowOf(webView).getLastLoadedUrl());
        // The foreign link leaves as an Intent for another activity, carrying the URL as its data.
        assertEquals("https://other.example/game/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void init() throws Exception {
        // Template "2" is stored as is, so finding it in preferences shows that the setting
        // response reached the activity.
        SdkServer.template = "2";
        JSONObject answer = send("{code:1}");
        assertEquals(1, answer.getInt("code"));
        assertEquals(1, answer.getInt("action"));
        assertEquals("2", SPUtils.getInstance(activity).getString("template"));
        assertEquals(View.GONE, activity.findViewById(R.id.loding_layout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void initWithoutMetaData() throws Exception {
        // Removes JDChannelId from the installed manifest meta-data; the activity answers with its
        // own message, not the server's.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("JDChannelId");
        JSONObject answer = send("{code:1}");
        assertEquals(0, answer.getInt("code"));
        assertEquals("参数错误！", answer.getString("msg"));
    }

    @Test
    public void initWhenServerUnreachable() throws Exception {
        // With the server stopped the request fails, and the activity reports its own failure
        // message.
        SdkServer.stop();
        JSONObject answer = send("{code:1}");
        assertEquals(0, answer.getInt("code"));
        assertEquals("初始化失败", answer.getString("msg"));
    }

    @Test
    public void loginWithQuickTemplate() throws Exception {
        // Template "1" from setUp signs in with no agreement dialog; action 2 marks a login
        // answer.
        JSONObject answer = login();
        assertEquals(1, answer.getInt("code"));
        assertEquals(2, answer.getInt("action"));
        // The token that the page receives is the one saved under access_token, which the pay
        // request later relies on.
        assertEquals(answer.getString("access_token"), SPUtils.getInstance(activity).getString("access_token"));
        assertFalse(answer.getString("gameuserkey").isEmpty());
    }

    @Test
    public void loginRefusedByServer() throws Exception {
        // An empty vivo token is refused by the server, and the server's message reaches the page
        // unchanged.
        JSONObject answer = answer(() -> JDCore.getInstance().checkLogin(activity, "", webView));
        assertEquals(0, answer.getInt("code"));
        assertEquals("vivo token 为空", answer.getString("msg"));
    }

    @Test
    public void pay() throws Exception {
        login();
        sendMessage(PAY);
        // Result -1 ends in the 取消支付 toast, but the order was still created, so it can be looked
        // up by cpOrderNo.
        waitUntil(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        VivoPayInfo payInfo = VivoUnionSDK.lastPayInfo;
        Map<String, String> order = SdkServer.orders.get(payInfo.cpOrderNo);
        // 600 cents becomes Amount "6.0" for the order server, which returns round(6.0 * 100) =
        // 600 as orderAmount.
        assertEquals("6.0", order.get("Amount"));
        assertEquals("600", payInfo.orderAmount);
        assertEquals("https://game.example/notify", payInfo.notifyUrl);
        assertFalse(payInfo.vivoSignature.isEmpty());

        // With result 0 the test expects a success toast and the transaction number "trans-" +
        // cpOrderNo among VivoUnionSDK's completed orders.
        VivoUnionSDK.payResult = 0;
        sendMessage(PAY);
        waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        String orderNo = VivoUnionSDK.lastPayInfo.cpOrderNo;
        assertTrue(VivoUnionSDK.completedOrders.contains("trans-" + orderNo));
        // After success the app has the server check the order; since nothing marked it paid, the
        // logged response says 未支付.
        waitUntil(() -> ShadowLog.getLogsForTag("JDSDK").stream()
                .anyMatch(log -> log.msg.startsWith("onRequestComplete: ") && log.msg.contains("未支付")));
    }

    @Test
    public void orderCreationRefused() throws Exception {
        // A token the server never issued, with no init or login first, so orderCreate is refused
        // as not signed in.
        SPUtils.getInstance(activity).put("access_token", "not-issued");
        JSONObject answer = send(PAY);
        assertEquals(0, answer.getInt("code"));
        assertEquals(3, answer.getInt("action"));
        // Action 3 marks a pay answer; the page gets the activity's own message, not the server's.
        assertEquals("创建订单失败！", answer.getString("msg"));
    }

    @Test
    public void roleReport() throws Exception {
        // The count is kept so that the new report is found by its index, even if earlier tests
        // added some.
        int reports = SdkServer.roleReports.size();
        sendMessage("{code:4,data:{event:3,roleID:'r1',roleName:'hero',roleLevel:'12',serverID:'9',serverName:'s9'}}");
        assertEquals("r1", VivoUnionSDK.lastRoleInfo.roleId);
        assertEquals("12", VivoUnionSDK.lastRoleInfo.roleLevel);
        assertEquals("s9", VivoUnionSDK.lastRoleInfo.serverName);
        waitUntil(() -> SdkServer.roleReports.size() > reports);
        // Copied so that the removals below leave the server's recorded map intact.
        Map<String, String> report = new HashMap<>(SdkServer.roleReports.get(reports));
        assertEquals("levelup", report.get("route"));
        assertEquals("hero", report.get("player_name"));
        String sign = report.remove("sign");
        // The route parameter r lies outside the signed fields; sign is taken out to compare it
        // with one recomputed from the remaining fields and the manifest's sign key.
        report.remove("r");
        assertEquals(JDSignUtils.getVivoSign(report, "YOUR_SIGN_KEY"), sign);
    }

    @Test
    public void fxCheckPay() throws Exception {
        login();
        sendMessage(PAY);
        waitUntil(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        String orderNo = VivoUnionSDK.lastPayInfo.cpOrderNo;

        // The server's 未支付 (code 0) becomes 取消支付！, and once paidOrders holds the order, 已支付
        // becomes 支付成功！. An unknown order's code 2 reaches the page as code 0 with the server's
        // text.
        JSONObject answer = answer(() -> JDCore.getInstance().fxCheckPay(activity, orderNo, webView));
        assertEquals(0, answer.getInt("code"));
        assertEquals("取消支付！", answer.getString("msg"));
        SdkServer.paidOrders.add(orderNo);
        answer = answer(() -> JDCore.getInstance().fxCheckPay(activity, orderNo, webView));
        assertEquals(1, answer.getInt("code"));
        assertEquals("支付成功！", answer.getString("msg"));
        answer = answer(() -> JDCore.getInstance().fxCheckPay(activity, "no-such-order", webView));
        assertEquals(0, answer.getInt("code"));
        assertEquals("订单不存在", answer.getString("msg"));
    }

    @Test
    public void agreementDialog() throws Exception {
        // Any template other than "1" makes sign-in show the agreement dialog.
        SdkServer.template = "2";
        send("{code:1}");
        // the page's bridge runs on WebView's own thread, not the main one
        Thread bridge = new Thread(() -> {
            try {
                sendMessage("{code:2}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        // The thread is joined and the looper idled, so the dialog that the activity posts to the
        // main thread is showing before it is read.
        bridge.join();
        shadowOf(getMainLooper()).idle();
        UserAgreementDialog dialog = (UserAgreementDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.tv_user_agreement_tex);
        TextView userTab = dialog.findViewById(R.id.tv_user_agreement);
        TextView privacyTab = dialog.findViewById(R.id.tv_privacy_agreement);
        assertEquals(activity.getString(R.string.user_agreement_txt), text.getText().toString());

        // Each tab swaps in its text and marks itself user_black and the other tab
        // user_black_transparent.
        privacyTab.performClick();
        assertEquals(activity.getString(R.string.privacy_agreement_txt), text.getText().toString());
        assertEquals(activity.getColor(R.color.user_black), ((ColorDrawable) privacyTab.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.user_black_transparent), ((ColorDrawable) userTab.getBackground()).getColor());
        userTab.performClick();
        assertEquals(activity.getString(R.string.user_agreement_txt), text.getText().toString());
        assertEquals(activity.getColor(R.color.user_black), ((ColorDrawable) userTab.getBackground()).getColor());

        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals("请同意用户授权", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Accepting closes the dialog, finishes sign-in and saves newLogin as false, which skips
        // the dialog on the next start even though the template stays "2".
        JSONObject answer = answer(() -> dialog.findViewById(R.id.btn_yes).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(1, answer.getInt("code"));
        assertFalse(SPUtils.getInstance(activity).getBoolean("newLogin", true));

        // a new start of the activity signs in without the dialog
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_task);
        assertEquals(1, login().getInt("code"));
        assertSame(dialog, ShadowDialog.getLatestDialog());

        int[] which = {0};
        UserAgreementDialog refusal = new UserAgreementDialog.Builder(activity)
                .setBtnNoListener((d, button) -> which[0] = button).create();
        refusal.show();
        refusal.findViewById(R.id.btn_no).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, which[0]);
    }

    @Test
    public void backKey() {
        // Back asks for confirmation; the negative button keeps the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's effects run on the main looper, so it is idled before the check.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private JSONObject login() throws Exception {
        // Sends init and then login, and returns only the login answer.
        send("{code:1}");
        return send("{code:2}");
    }

    /** Calls the "native" bridge as the page does. */
    private void sendMessage(String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("native");
        // getMethod finds only public methods; setAccessible is still needed when the bridge's
        // class itself is not public.
        Method sendMessage = bridge.getClass().getMethod("sendMessage", String.class);
        sendMessage.setAccessible(true);
        sendMessage.invoke(bridge, json);
    }

    private JSONObject send(String json) throws Exception {
        return answer(() -> {
            try {
                sendMessage(json);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The page's answer to what action does: the next javascript:nativeCallback(...) load. */
    private JSONObject answer(Runnable action) throws Exception {
        // Clearing the last URL first keeps an earlier callback from being taken as this action's
        // answer.
        webView.loadUrl("about:blank");
        action.run();
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith(CALLBACK));
        String url = shadowOf(webView).getLastLoadedUrl();
        // Example: javascript:nativeCallback({"code":1}) gives {"code":1}.
        return new JSONObject(url.substring(CALLBACK.length(), url.length() - 1));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, idling the main looper each round so that results
        // posted by background threads get delivered; running out of time fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
