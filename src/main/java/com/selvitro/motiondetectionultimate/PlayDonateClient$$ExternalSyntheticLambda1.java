/*
 * Handles the reply to a consume request made by the background purchase check. A zero response
 * code needs no further work, and any other code is only turned into its decimal string.
 */
package com.selvitro.motiondetectionultimate;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import java.util.Objects;

public final class PlayDonateClient$$ExternalSyntheticLambda1 implements ConsumeResponseListener {
    public final PlayDonateClient client;

    public final void onConsumeResponse(BillingResult billingResult) {
        PlayDonateClient client = this.client;
        Objects.requireNonNull(client);
        int i = billingResult.zza;
        if (i != 0) {
            String numericCode = String.valueOf(i);
        }
    }

    public PlayDonateClient$$ExternalSyntheticLambda1(PlayDonateClient playDonateClient) {
        this.client = playDonateClient;
    }
}
