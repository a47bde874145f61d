/*
 * Looks up one application meta-data entry in the app's own manifest and returns it as text.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ParameterUtils {

    /**
     * 读取 AndroidManifest 中 application 的 meta-data，没有时返回 null。
     * aapt 把纯数字的值存为 Integer，这里一律转成 String。
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, which gives null here instead of a
            // NullPointerException.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
