// Plain stand-in for Play Billing's purchases query (zzab): the in-app purchases the account owns.
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class zzab implements Callable<Purchase.PurchasesResult> {
    public zzab(BillingClientImpl billingClient) {
    }

    @Override
    public Purchase.PurchasesResult call() {
        return new Purchase.PurchasesResult(zzat.zzl, PlayStoreStandIn.queryPurchases());
    }
}
