package com.android.billingclient.api;

/** Plain stand-in for Play Billing's SKU details timeout (zzy). */
public final class zzy implements Runnable {
    private final SkuDetailsResponseListener listener;

    public zzy(SkuDetailsResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onSkuDetailsResponse(zzat.zzn, null);
    }
}
