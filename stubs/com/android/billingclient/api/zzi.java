// Plain stand-in for Play Billing's broadcast manager (zzi): the context (zza) and the receiver (zzb_2).
package com.android.billingclient.api;

import android.content.Context;

public final class zzi {
    public final Context zza;
    public final zzh zzb_2;

    zzi(Context context, PurchasesUpdatedListener listener) {
        this.zza = context;
        this.zzb_2 = new zzh(this, listener);
    }
}
