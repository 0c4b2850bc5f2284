// Plain stand-in for Play Billing's ConsumeParams: the purchase token (zza).
package com.android.billingclient.api;

public final class ConsumeParams {
    public String zza;
}
