// Plain stand-in for Play Billing's product-details parameter of a billing flow (BillingFlowParams$zza).
package com.android.billingclient.api;

public final class BillingFlowParams$zza {
}
