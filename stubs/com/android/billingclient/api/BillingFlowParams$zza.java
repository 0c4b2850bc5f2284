package com.android.billingclient.api;

/** Plain stand-in for Play Billing's product-details parameter of a billing flow (BillingFlowParams$zza). */
public final class BillingFlowParams$zza {
}
