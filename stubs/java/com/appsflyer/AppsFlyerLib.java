// Stand-in for the AppsFlyer SDK's AppsFlyerLib, which can't be had here.
package com.appsflyer;

import android.content.Context;

/** Ad attribution is not reported anywhere here, so both calls do nothing. */
public class AppsFlyerLib {
    /**
     * The key is ignored here, unlike the SDK, which keeps it for its tracking calls.
     */
    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }
}
