// Plain stand-in for Play Billing's consume request (zzo); the answer goes to the listener on the UI thread.
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class zzo implements Callable<Void> {
    private final BillingClientImpl billingClient;
    private final ConsumeParams params;
    private final ConsumeResponseListener listener;

    public zzo(BillingClientImpl billingClient, ConsumeParams params, ConsumeResponseListener listener) {
        this.billingClient = billingClient;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = zzat.zza(PlayStoreStandIn.consume(params.zza), "");
        billingClient.zzc.post(() -> listener.onConsumeResponse(result));
        return null;
    }
}
