package com.android.billingclient.api;

/** Plain stand-in for Play Billing's AcknowledgePurchaseParams: the purchase token (zza). */
public final class AcknowledgePurchaseParams {
    public String zza;
}
