package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads' FullScreenContentCallback. */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
