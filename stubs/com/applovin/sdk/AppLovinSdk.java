// Plain stand-in for AppLovin's AppLovinSdk. There is no ad network here: initializing starts nothing.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initializeSdk() {
        Log.i("AppLovinSdk", "No ad network here: nothing to initialize.");
    }
}
