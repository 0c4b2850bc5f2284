package com.selvitro.motiondetectionultimate.utils;

import android.content.Context;

import com.google.ads.consent.ConsentForm;

/**
 * Holds the context and the consent form that GdprHelperConsentListener builds and GdprHelperConsentFormListener shows.
 */
public final class GdprHelper {
    public final Context context;
    public ConsentForm consentForm;

    public GdprHelper(Context context) {
        this.context = context;
    }


}
