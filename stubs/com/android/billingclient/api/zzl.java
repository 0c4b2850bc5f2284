// Plain stand-in for Play Billing's buy intent request with extra parameters (zzl).
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class zzl implements Callable<Bundle> {
    private final BillingClientImpl billingClient;
    private final String productId;
    private final String skuType;

    public zzl(BillingClientImpl billingClient, int apiVersion, String productId, String skuType, BillingFlowParams params, Bundle extraParams) {
        this.billingClient = billingClient;
        this.productId = productId;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        return PlayStoreStandIn.getBuyIntent(billingClient.zze, productId, skuType);
    }
}
