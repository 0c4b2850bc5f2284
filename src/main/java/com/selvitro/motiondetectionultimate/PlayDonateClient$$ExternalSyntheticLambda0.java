/*
 * Handles the reply to a purchase acknowledgement made by PlayDonateClient. A zero (OK) response
 * code marks the purchase acknowledged on the MainActivity listener and then reports the client's
 * SKU_ITEM as acknowledged. Any other code only becomes a decimal string and produces no callback.
 */
package com.selvitro.motiondetectionultimate;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.Objects;

public final class PlayDonateClient$$ExternalSyntheticLambda0 implements AcknowledgePurchaseResponseListener {
    public final PlayDonateClient client;

    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        PlayDonateClient client = this.client;
        Objects.requireNonNull(client);
        // The code is read directly from the result's zza field, so a null billingResult throws
        // NullPointerException here.
        int i = billingResult.zza;
        if(i == BillingClient.BillingResponseCode.OK) {
            ((MainActivity) client.donateClientListener).acknowledgedPurchase(true);
            client.donateClientListener.onPurchaseAckSuccessful(client.SKU_ITEM);
            return;
        }

        String numericCode = String.valueOf(i);
    }

    public PlayDonateClient$$ExternalSyntheticLambda0(PlayDonateClient playDonateClient) {
        this.client = playDonateClient;
    }
}
