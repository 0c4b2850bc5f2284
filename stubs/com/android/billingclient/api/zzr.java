// Plain stand-in for Play Billing's buy intent request (zzr).
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class zzr implements Callable<Bundle> {
    private final BillingClientImpl billingClient;
    private final String productId;
    private final String skuType;

    public zzr(BillingClientImpl billingClient, String productId, String skuType) {
        this.billingClient = billingClient;
        this.productId = productId;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        return PlayStoreStandIn.getBuyIntent(billingClient.zze, productId, skuType);
    }
}
