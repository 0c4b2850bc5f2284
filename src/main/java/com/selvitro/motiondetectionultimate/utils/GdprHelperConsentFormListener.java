/*
 * Handles the callbacks of the consent form built by GdprHelperConsentListener. It shows the form
 * as soon as it finishes loading. When the form closes with the ad-free choice, it opens a store
 * listing through an ACTION_VIEW intent. Errors and the opened event are ignored.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

public final class GdprHelperConsentFormListener extends ConsentFormListener {
    /**
     * Shared with GdprHelperConsentListener, which sets consentForm before loading starts, so the
     * field is filled by the time onConsentFormLoaded runs.
     */
    public final GdprHelper gdprHelper;

    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        // Unboxing throws if userPrefersAdFree is null.
        if (userPrefersAdFree.booleanValue()) {
            Context context = this.gdprHelper.context;
            // Started from gdprHelper.context, with no flags added to the intent.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.recorderapp")));
        }
    }

    @Override
    public final void onConsentFormError(String errorDescription) {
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

    public GdprHelperConsentFormListener(GdprHelper gdprHelper) {
        this.gdprHelper = gdprHelper;
    }
}
