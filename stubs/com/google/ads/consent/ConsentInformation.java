// Plain stand-in for the Google consent SDK's com.google.ads.consent.ConsentInformation. No consent
// server here: an update answers, on the main thread, with the status kept in the app's private
// preferences (UNKNOWN until one is stored); reset() forgets it.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(
                ConsentStatus.valueOf(store.getString("consent_status", ConsentStatus.UNKNOWN.name()))));
    }

    public void reset() {
        store.edit().clear().apply();
    }
}
