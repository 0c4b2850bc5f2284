// Plain stand-in for Play Billing's SkuDetails: the store's JSON for one product (zzb).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    public final String zza;
    public final JSONObject zzb;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.zza = jsonSkuDetails;
        this.zzb = new JSONObject(jsonSkuDetails);
    }

    public String getType() {
        return zzb.optString("type");
    }

    /** The package name the product belongs to, empty when the store gives none. */
    public String zzd() {
        return zzb.optString("packageName");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + zza;
    }
}
