package com.selvitro.motiondetectionultimate.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

/**
 * Shows the consent form once it loads and reacts to how the user closes it.
 */
public final class GdprHelper$2 extends ConsentFormListener {
    public final GdprHelper gdprHelper;

    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus, Boolean bool) {
        // bool is the user's ad-free preference. Unboxing throws if it is null.
        if (bool.booleanValue()) {
            Context context = this.gdprHelper.context;
            String str = "android.intent.action.VIEW";
            context.startActivity(new Intent(str, Uri.parse("market://details?id=com.example.recorderapp")));
        }
    }

    @Override
    public final void onConsentFormError(String str) {
    }

    @Override
    public final void onConsentFormLoaded() {
        // Shows the form only once loading has finished. The load() call in GdprHelperConsentListener starts
        // that loading.
        this.gdprHelper.consentForm.show();
    }

    @Override
    public final void onConsentFormOpened() {
    }

    public GdprHelper$2(GdprHelper gdprHelper2) {
        this.gdprHelper = gdprHelper2;
    }
}
