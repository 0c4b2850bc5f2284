// Plain stand-in for Play Billing's BillingResult: a response code (zza) and a debug message (zzb_2).
package com.android.billingclient.api;

public final class BillingResult {
    public int zza;
    public String zzb_2;

    @Override
    public String toString() {
        return "Response Code: " + zza + ", Debug Message: " + zzb_2;
    }
}
