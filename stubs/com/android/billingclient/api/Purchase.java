// Plain stand-in for Play Billing's Purchase: the store's signed JSON (zza), its signature (zzb) and the parsed
// JSON (zzc).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    public final String zza;
    public final String zzb;
    public final JSONObject zzc;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.zza = jsonPurchaseInfo;
        this.zzb = signature;
        this.zzc = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray productIds = zzc.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < productIds.length(); i++) {
                skus.add(productIds.optString(i));
            }
        } else if (zzc.has("productId")) {
            skus.add(zzc.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return zzc.optString("token", zzc.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + zza;
    }

    /** Plain stand-in for Play Billing's Purchase.PurchasesResult: the purchases (zza) and the result (zzb). */
    public static final class PurchasesResult {
        public final List<Purchase> zza;
        public final BillingResult zzb;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.zza = purchasesList;
            this.zzb = billingResult;
        }
    }
}
