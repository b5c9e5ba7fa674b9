/*
 * Holds app-wide static state and sets up process-level services at start. The current UserInfo, a
 * login listener and the lifecycle callbacks object sit in static fields shared by every activity.
 * onCreate installs the crash handler, registers the lifecycle callbacks and initialises MobSDK
 * with the share key and secret from resources.
 */
package com.ixretec.android.nvlisten;

import android.app.Application;

import com.mob.MobSDK;
import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.module.CrashHandler;
import com.ixretec.android.nvlisten.module.MyActivityLifecycleCallbacks;
import com.ixretec.android.nvlisten.module.UserInfo;

public class MineApp extends Application {
    private static UserInfo userInfo;
    public static LoginActivity.LoginListener loginListener;
    public static MyActivityLifecycleCallbacks myCallback;

    public static boolean isLogin() {
        // Having no UserInfo yet counts as logged out.
        if (userInfo == null) return false;
        return userInfo.isLogin();
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(UserInfo userInfo) {
        MineApp.userInfo = userInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler ch = CrashHandler.getInstance();
        ch.initial(getApplicationContext());
        myCallback = new MyActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(myCallback);
        ch.setLifecycleCallback(myCallback);
        MobSDK.init(this, getString(R.string.share_key), getString(R.string.share_secret));
    }
}
