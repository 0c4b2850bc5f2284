package com.android.billingclient.api;

/** Plain stand-in for Play Billing's ConsumeResponseListener, in the one-argument form PlayDonateClient calls. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult);
}
