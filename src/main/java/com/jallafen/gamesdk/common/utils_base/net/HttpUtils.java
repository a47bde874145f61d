/*
 * Fetches a URL with GET on a background thread and hands the body to a callback on the main
 * thread, and turns a map into query-string pairs. doGetAsyn starts one new thread per call, which
 * runs doGet and posts its result through a main-looper Handler. doGet yields the UTF-8 body for
 * status 200 and null for any other status or any exception, so every callback must accept null.
 */
package com.jallafen.gamesdk.common.utils_base.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
    /**
     * Ten seconds, applied separately to connecting and to reading, so one request can take longer
     * than that in total.
     */
    private static final int TIMEOUT = 10000;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * 在子线程中 GET，回调在主线程执行：成功（200）时为响应内容，其他情况为 null。
     */
    public static void doGetAsyn(Context context, final String urlStr, final CallBack callBack) {
        // Bound to the main looper whatever thread calls, so the callback can touch views.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doGet(urlStr);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onRequestComplete(result);
                    }
                });
            }
        }).start();
    }

    private static String doGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 把参数拼成 "&key=value"，值原样拼接，需要编码的由调用方编码。
     */
    public static String paramsConvertUrl(Map<?, ?> params) {
        StringBuilder sb = new StringBuilder();
        // Example: a map {a=1, b=x} gives "&a=1&b=x", in the map's iteration order; an empty map
        // gives "".
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            sb.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    public static String paramsConvertUrlStr(Map<?, ?> params) {
        return paramsConvertUrl(params);
    }
}
