/*
 * Stand-in for the vivo union SDK (sign-in and billing), which no registry serves: only the members
 * that the app calls, so that it builds and runs without the SDK. Not the SDK itself.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One local account signs in; payments answer unpaid (-1) unless a test sets payResult. What the app
 * hands in is kept in the public fields below, for the tests to read.
 */
public class VivoUnionSDK {
    public static final String OPENID = "local-openid";
    public static final String USERNAME = "local-player";
    public static final String AUTH_TOKEN = "local-auth-token";

    /** The result of the next payments; only a test sets another one. */
    public static int payResult = -1;

    public static String appId;
    public static VivoPayInfo lastPayInfo;
    public static VivoRoleInfo lastRoleInfo;
    public static final List<String> completedOrders = new ArrayList<>();

    private static VivoAccountCallback accountCallback;

    public static void initSdk(Context context, String appId, boolean debug) {
        VivoUnionSDK.appId = appId;
    }

    /** Signs the local account in later, on the main thread, to the callback registered by then. */
    public static void login(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                accountCallback.onVivoAccountLogin(OPENID, USERNAME, AUTH_TOKEN);
            }
        });
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    /** No install-source information, as on a device without it. */
    public static void getChannelInfo(ChannelInfoCallback callback) {
        callback.onReadResult("");
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        lastPayInfo = payInfo;
        callback.onVivoPayResult(payResult, new OrderResultInfo(payResult == 0 ? "trans-" + payInfo.cpOrderNo : null));
    }

    public static void reportOrderComplete(List<String> orderNumbers, boolean debug) {
        completedOrders.addAll(orderNumbers);
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        lastRoleInfo = roleInfo;
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
