/*
 * Reads the VIVOAPPID manifest meta-data when the process starts and initializes VivoUnionSDK with
 * it, with debug mode off.
 */
package com.jallafen.vivoh5;

import android.app.Application;

import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.vivo.unionsdk.open.VivoUnionSDK;

public class JDApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String vivoAppId = ParameterUtils.getMetaData(this, "VIVOAPPID");

        // 接入vivo的sdk的初始化, 关闭debug模式
        VivoUnionSDK.initSdk(this, vivoAppId, false);
    }
}
