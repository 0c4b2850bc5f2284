// Plain stand-in for Play Billing's acknowledge timeout (zzk).
package com.android.billingclient.api;

public final class zzk implements Runnable {
    private final AcknowledgePurchaseResponseListener listener;

    public zzk(AcknowledgePurchaseResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onAcknowledgePurchaseResponse(zzat.zzn);
    }
}
