// Plain stand-in for AppLovin's AppLovinPrivacySettings: it keeps the user's consent flag on the device.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences("com.applovin.sdk.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("has_user_consent", hasUserConsent).apply();
    }
}
