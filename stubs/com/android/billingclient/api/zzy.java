// Plain stand-in for Play Billing's SKU details timeout (zzy).
package com.android.billingclient.api;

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
