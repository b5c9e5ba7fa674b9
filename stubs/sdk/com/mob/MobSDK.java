// Stand-in for the share SDK, which is not served here: it only keeps the app key and secret.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static String appKey;
    private static String appSecret;

    public static void init(Context context, String key, String secret) {
        appKey = key;
        appSecret = secret;
    }
}
