// Plain stand-in for Play Billing's SKU parameter of a details query (zzbd): one product id.
package com.android.billingclient.api;

public final class zzbd {
    public final String zza;

    public zzbd(String sku) {
        this.zza = sku;
    }
}
