// Plain stand-in for Play Billing's AcknowledgePurchaseParams: the purchase token (zza).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public String zza;
}
