// Plain stand-in for Play Billing's SKU details query (zzt); the answer goes to the listener on the UI thread.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.Callable;

public final class zzt implements Callable<Void> {
    private final BillingClientImpl billingClient;
    private final String skuType;
    private final List<zzbd> skus;
    private final SkuDetailsResponseListener listener;

    public zzt(BillingClientImpl billingClient, String skuType, List<zzbd> skus, SkuDetailsResponseListener listener) {
        this.billingClient = billingClient;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        List<SkuDetails> details = PlayStoreStandIn.querySkuDetails(skuType, skus);
        billingClient.zzc.post(() -> listener.onSkuDetailsResponse(zzat.zzl, details));
        return null;
    }
}
