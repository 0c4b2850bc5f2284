/*
 * Receives the SKU details requested by PlayDonateClient$3. Only a non-null result with code zero
 * and a non-null list is stored. The same list object goes to both the MainActivity listener's
 * mSkuDetailsList and the client's skuDetailsList, so a change made through one field shows
 * through the other. Every other outcome, including the null lists sent on early failures, leaves
 * both fields as they were.
 */
package com.selvitro.motiondetectionultimate;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Objects;

public final class PlayDonateClient$3$$ExternalSyntheticLambda0 implements SkuDetailsResponseListener {
    public final PlayDonateClient$3 task;

    public PlayDonateClient$3$$ExternalSyntheticLambda0(PlayDonateClient$3 playDonateClient$3) {
        this.task = playDonateClient$3;
    }

    public final void onSkuDetailsResponse(BillingResult billingResult, List list) {
        PlayDonateClient$3 task = this.task;
        Objects.requireNonNull(task);
        if (!(billingResult == null || billingResult.zza != 0 || list == null)) {
            MainActivity donateClientListener = (MainActivity) task.donateClient.donateClientListener;
            // The listener must be a MainActivity; the cast above fails first for any other type.
            Objects.requireNonNull(donateClientListener);
            list.size();
            list.toString();
            donateClientListener.mSkuDetailsList = list;
            task.donateClient.skuDetailsList = list;
        }
    }
}
