// Plain stand-in for Play Billing's BillingFlowParams, with the fields PlayDonateClient$4 fills.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public boolean zza;
    public String zzb;
    public String zzc;
    public String zzd;
    public int zze;
    public List<BillingFlowParams$zza> zzf;
    public ArrayList<SkuDetails> zzg;
    public boolean zzh;
}
