package com.android.billingclient.api;

/** Plain stand-in for Play Billing's ConsumeParams: the purchase token (zza). */
public final class ConsumeParams {
    public String zza;
}
