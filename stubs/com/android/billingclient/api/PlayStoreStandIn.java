// Plain stand-in for the Play Store's billing service, which the billing stand-in reaches in-process. It answers
// unpaid: the account owns no purchase, and a buy ends without a purchase. It lists any product it is asked
// about (type and id, nothing else). Only test code adds to owned or sets nextBuy.
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PlayStoreStandIn {
    /** The purchases the account owns. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** What the next buy gives; null: the buy ends without a purchase. */
    public static Purchase nextBuy;

    static synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(owned);
    }

    static List<SkuDetails> querySkuDetails(String type, List<zzbd> skus) throws JSONException {
        List<SkuDetails> details = new ArrayList<>();
        for (zzbd sku : skus) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku.zza).put("type", type).toString()));
        }
        return details;
    }

    /** Marks the owned purchase with this token acknowledged; returns the response code. */
    static synchronized int acknowledge(String purchaseToken) throws JSONException {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                String json = new JSONObject(purchase.zza).put("acknowledged", true).toString();
                owned.set(i, new Purchase(json, purchase.zzb));
                return BillingClient.BillingResponseCode.OK;
            }
        }
        return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    /** Removes the owned purchase with this token; returns the response code. */
    static synchronized int consume(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                owned.remove(i);
                return BillingClient.BillingResponseCode.OK;
            }
        }
        return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    /** The buy intent's bundle: its PendingIntent stands for the Play Store's purchase screen. */
    static Bundle getBuyIntent(Context context, String productId, String type) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", productId).putExtra("type", type);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BillingClient.BillingResponseCode.OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** Ends a buy: the purchase a test set for it (now owned), else null. */
    static synchronized Purchase buy() {
        Purchase purchase = nextBuy;
        nextBuy = null;
        if (purchase != null) {
            owned.add(purchase);
        }
        return purchase;
    }
}
