// Plain stand-in for Play Billing's acknowledge request (zzn); the answer goes to the listener on the UI thread.
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class zzn implements Callable<Void> {
    private final BillingClientImpl billingClient;
    private final AcknowledgePurchaseParams params;
    private final AcknowledgePurchaseResponseListener listener;

    public zzn(BillingClientImpl billingClient, AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        this.billingClient = billingClient;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        BillingResult result = zzat.zza(PlayStoreStandIn.acknowledge(params.zza), "");
        billingClient.zzc.post(() -> listener.onAcknowledgePurchaseResponse(result));
        return null;
    }
}
