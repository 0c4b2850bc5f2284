/*
 * Requests the in-app details of the client's single SKU_ITEM from the billing client and passes
 * every answer to a PlayDonateClient$3$$ExternalSyntheticLambda0, which stores the list. Failures
 * found before the request is sent, such as a client that is not ready, also go to that listener,
 * always with a null list, so they leave stored details untouched. Only a missing billing client,
 * which returns silently, and an empty SKU, which throws, skip the listener.
 */
package com.selvitro.motiondetectionultimate;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.zzat;
import com.android.billingclient.api.zzbd;
import com.android.billingclient.api.zzt;
import com.android.billingclient.api.zzy;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlayDonateClient$3 implements Runnable {
        public final PlayDonateClient donateClient;

        public PlayDonateClient$3(PlayDonateClient donateClient) {
            this.donateClient = donateClient;
        }

        @Override // java.lang.Runnable
        public final void run() {
            // Without a billing client nothing is requested and the listener is never called.
            if (donateClient.billingClient == null) {
                return;
            }
            PlayDonateClient$3$$ExternalSyntheticLambda0 skuDetailsListener = new PlayDonateClient$3$$ExternalSyntheticLambda0(this);
            ArrayList skuList = new ArrayList();
            skuList.add(donateClient.SKU_ITEM);
            ArrayList skuListCopy = new ArrayList(skuList);

            BillingClientImpl billingClient = donateClient.billingClient;

            if (billingClient == null) {
                return;
            }
            // A client that is not ready gets zzat.zzm with a null list, which the listener
            // ignores.
            if (!billingClient.isReady()) {
                skuDetailsListener.onSkuDetailsResponse(zzat.zzm, null);
            } else if (TextUtils.isEmpty("inapp")) {
                zzb.zzn("BillingClient", "Please fix the input params. SKU type can't be empty.");
                skuDetailsListener.onSkuDetailsResponse(zzat.zzf, null);
            } else {
                ArrayList skuParams = new ArrayList();
                Iterator iterator = skuListCopy.iterator();
                while (iterator.hasNext()) {
                    String sku = (String) iterator.next();
                    // A null or empty SKU_ITEM throws IllegalArgumentException here instead of
                    // being reported through the listener.
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuParams.add(new zzbd(sku));
                }
                // The request is scheduled through zzL with a 30000 ms limit. When zzL returns
                // null, the listener is called at once with zzH's result and a null list.
                if (billingClient.zzL(new zzt(billingClient, "inapp", skuParams, skuDetailsListener), 30000L, new zzy(skuDetailsListener), billingClient.zzF()) == null) {
                    skuDetailsListener.onSkuDetailsResponse(billingClient.zzH(), null);
                }
            }
        }
}
