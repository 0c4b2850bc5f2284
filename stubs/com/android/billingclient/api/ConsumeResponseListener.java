// Plain stand-in for Play Billing's ConsumeResponseListener, in the one-argument form PlayDonateClient calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult);
}
