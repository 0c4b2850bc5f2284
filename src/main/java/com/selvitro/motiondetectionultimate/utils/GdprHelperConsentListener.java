/*
 * Receives the result of a consent-info update and, only when the status is UNKNOWN, builds a
 * consent form, stores it in the shared GdprHelper and starts loading it. The form is shown later
 * by GdprHelperConsentFormListener.onConsentFormLoaded, which reads helper.consentForm. That is
 * why the field is assigned before load() is called.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public final class GdprHelperConsentListener implements ConsentInfoUpdateListener {
    public final GdprHelper gdprHelper;

    @Override
    public final void onConsentInfoUpdated(ConsentStatus consentStatus) {
        URL privacyPolicyUrl;
        // A known status, personalized or not, leaves things as they are and shows no form.
        if (consentStatus == ConsentStatus.UNKNOWN) {
            GdprHelper helper = this.gdprHelper;
            Context context = helper.context;
            try {
                privacyPolicyUrl = new URL("https://www.policies.example/PrivacyPolicyMotion.html");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                privacyPolicyUrl = null;
            }
            // Offers personalized, non-personalized and ad-free choices. GdprHelperConsentFormListener shows the
            // form once it loads and handles the ad-free choice.
            helper.consentForm = new ConsentForm.Builder(context, privacyPolicyUrl).withListener(new GdprHelperConsentFormListener(this.gdprHelper)).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
            helper.consentForm.load();
        }
    }

    /**
     * Update failures are ignored, so no form is built or shown.
     */
    @Override
    public final void onFailedToUpdateConsentInfo(String errorDescription) {
    }

    public GdprHelperConsentListener(GdprHelper gdprHelper) {
        this.gdprHelper = gdprHelper;
    }
}
