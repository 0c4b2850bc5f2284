// Plain stand-in for Play Billing's buy intent request with extra parameters (zzl): the extras change
// nothing here, so it asks as the plain request (zzr) does.
package com.android.billingclient.api;

import android.os.Bundle;

public final class zzl extends zzr {
    public zzl(BillingClientImpl billingClient, int apiVersion, String productId, String skuType, BillingFlowParams params, Bundle extraParams) {
        super(billingClient, productId, skuType);
    }
}
