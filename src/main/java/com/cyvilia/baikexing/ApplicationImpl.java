/*
 * Stores the application context and a main-thread Handler in static fields when the process
 * starts, then configures analytics (encrypted, no automatic activity-duration tracking, uncaught
 * exceptions captured) and turns off delta updates.
 */
package com.cyvilia.baikexing;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.jx.update.UpdateConfig;
import com.umeng.analytics.MobclickAgent;

public class ApplicationImpl extends Application {

    private static Context appContext;

    // 定义手机app运行所需要的全局变量
    private static Handler mainHandler;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        mainHandler = new Handler();

        MobclickAgent.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setCatchUncaughtExceptions(true);
        UpdateConfig.setDeltaUpdate(false);
    }
}
