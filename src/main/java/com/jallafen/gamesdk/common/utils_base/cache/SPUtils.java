/*
 * Reads and writes strings and booleans by key in one private SharedPreferences file; each
 * getInstance call builds a fresh wrapper over that same file, so all instances see the same
 * stored values.
 */
package com.jallafen.gamesdk.common.utils_base.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences，未保存的字符串读作 ""。
 */
public class SPUtils {
    private static final String FILE_NAME = "jd_sdk";

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        // The application context keeps the wrapper from holding on to an Activity passed in.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
