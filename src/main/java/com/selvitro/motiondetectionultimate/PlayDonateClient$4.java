/*
 * Launches the purchase screen for one SkuDetails. It wraps the item in a list, checks that list,
 * fills BillingFlowParams, and tests the billing client's capability flags. It then packs offer
 * data into an extras Bundle, chooses a request API version and waits up to 5000 ms for a response
 * Bundle. A zero response code starts ProxyBillingActivity with the returned BUY_INTENT. Every
 * refusal, error code, timeout or exception is instead reported through billingClient.zzG, and the
 * method returns. The wait blocks whichever thread calls run(), which is the caller of
 * executeServiceRequest or the connection setup callback.
 */
package com.selvitro.motiondetectionultimate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams$zza;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.zzat;
import com.android.billingclient.api.zzl;
import com.android.billingclient.api.zzr;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzu;
import com.google.android.gms.internal.play_billing.zzz;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

    /**
     * Holds the client, which supplies billingClient and activity, and the single item to buy;
     * both fields are set only in the constructor.
     */
    public final class PlayDonateClient$4 implements Runnable {
        public final PlayDonateClient donateClient;
        public final SkuDetails skuDetails;

        @Override
        public final void run() {
            String d = donateClient.TAG;
            // The list holds exactly this one entry, so of the checks below only the null test can
            // fail: a null skuDetails throws IllegalArgumentException before any billing call.
            ArrayList skuDetailsList = new ArrayList<>();
            skuDetailsList.add(this.skuDetails);
            if (skuDetailsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            } else if (skuDetailsList.contains(null)) {
                throw new IllegalArgumentException("SKU cannot be null.");
            } else if (skuDetailsList.size() > 1) {
                SkuDetails firstSkuDetails = (SkuDetails) skuDetailsList.get(0);
                String type = firstSkuDetails.getType();
                int size = skuDetailsList.size();
                for (int i = 0; i < size; i++) {
                    SkuDetails otherSkuDetails = (SkuDetails) skuDetailsList.get(i);
                    if (!(type.equals("play_pass_subs") || otherSkuDetails.getType().equals("play_pass_subs") || type.equals(otherSkuDetails.getType()))) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }
                String packageName = firstSkuDetails.zzd();
                int size2 = skuDetailsList.size();
                for (int i = 0; i < size2; i++) {
                    SkuDetails otherSkuDetails = (SkuDetails) skuDetailsList.get(i);
                    if (!(type.equals("play_pass_subs") || otherSkuDetails.getType().equals("play_pass_subs") || packageName.equals(otherSkuDetails.zzd()))) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }
            BillingFlowParams billingFlowParams = new BillingFlowParams();
            // zza is true when the first item's zzd() string is non-empty; this alone decides
            // hasExtraParams further down.
            billingFlowParams.zza = !((SkuDetails) skuDetailsList.get(0)).zzd().isEmpty();
            // These fields are cleared so that only zza can make hasExtraParams true, because zzh
            // false, zzb and zzd null and zze 0 all count as absent.
            billingFlowParams.zzb = null;
            billingFlowParams.zzd = null;
            billingFlowParams.zzc = null;
            billingFlowParams.zze = 0;
            billingFlowParams.zzg = new ArrayList<>(skuDetailsList);
            billingFlowParams.zzh = false;
            // zzf holds the BillingFlowParams$zza entries read below as productDetailsParams; it
            // is filled from zzu.zzh().
            billingFlowParams.zzf = zzu.zzh();

            BillingClientImpl billingClient = this.donateClient.billingClient;
            Activity activity = this.donateClient.activity;
            // A client that is not ready reports zzat.zzm through zzG and launches nothing.
            if (!billingClient.isReady()) {
                billingClient.zzG(zzat.zzm);
                return;
            }
            ArrayList selectedSkuDetails = new ArrayList<>();
            selectedSkuDetails.addAll(billingFlowParams.zzg);
            List productDetailsParams = billingFlowParams.zzf;
            SkuDetails firstSkuDetails = (SkuDetails) zzz.zza(selectedSkuDetails, null);
            BillingFlowParams$zza firstProductDetailsParams = (BillingFlowParams$zza) zzz.zza(productDetailsParams, null);
            // A null first item fails here with NullPointerException, before productId and type
            // are read from it.
            Objects.requireNonNull(firstSkuDetails);
            String productId = firstSkuDetails.zzb.optString("productId");
            String type = firstSkuDetails.getType();
            // The capability checks run in this order: subscriptions, extra params, multiple
            // items, product details, alternative billing. The first missing flag logs a message,
            // reports its own zzat result through zzG and ends the launch.
            if (type.equals("subs") && !billingClient.zzh) {
                zzb.zzn("BillingClient", "Current client doesn't support subscriptions.");
                billingClient.zzG(zzat.zzo);
                return;
            }
            // Example: an item whose zzd() is non-empty gives zza true, so hasExtraParams is true.
            // The launch then needs billingClient.zzk or it stops with zzat.zzh.
            boolean hasExtraParams = (!billingFlowParams.zzh && billingFlowParams.zzb == null && billingFlowParams.zzd == null && billingFlowParams.zze == 0 && !billingFlowParams.zza) ? false : true;
            if (hasExtraParams && !billingClient.zzk) {
                zzb.zzn("BillingClient", "Current client doesn't support extra params for buy intent.");
                billingClient.zzG(zzat.zzh);
                return;
            }
            if (selectedSkuDetails.size() > 1 && !billingClient.zzr) {
                zzb.zzn("BillingClient", "Current client doesn't support multi-item purchases.");
                billingClient.zzG(zzat.zzu);
                return;
            }
            if (!productDetailsParams.isEmpty() && !billingClient.zzs) {
                zzb.zzn("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                billingClient.zzG(zzat.zzw);
                return;
            }
            boolean alternativeBilling = billingClient.zzu;
            if (alternativeBilling && !billingClient.zzk) {
                zzb.zzn("BillingClient", "Current client doesn't support alternative billing.");
                billingClient.zzG(zzat.zzy);
                return;
            }
            Future future;
            // With zzk set, the richer zzl request carries the extras Bundle. Without it, the
            // plain zzr request sends only productId and type.
            if (billingClient.zzk) {
                // The Bundle starts from zzb.zzf, built from the flow params and client flags; the
                // per-item lists below are added to it.
                Bundle extraParams = zzb.zzf(billingFlowParams, billingClient.zzm, billingClient.zzt, alternativeBilling, billingClient.zzb_2);
                if (!selectedSkuDetails.isEmpty()) {
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    ArrayList<String> serializedDocIds = new ArrayList<>();
                    boolean hasOfferIdToken = false;
                    boolean hasOfferId = false;
                    boolean hasOfferType = false;
                    boolean hasSerializedDocId = false;
                    // Each list except skuDetailsTokens gets one entry per item, in item order,
                    // even when the value is empty, so index i refers to the same item in every
                    // list. The has flags record whether any entry carries a value.
                    for (Object item : selectedSkuDetails) {
                        SkuDetails details = (SkuDetails) item;
                        // skuDetailsTokens keeps only non-empty tokens, so it can be shorter than
                        // the item list.
                        if (!details.zzb.optString("skuDetailsToken").isEmpty()) {
                            skuDetailsTokens.add(details.zzb.optString("skuDetailsToken"));
                        }
                        String offerIdToken = details.zzb.optString("offerIdToken");
                        // An empty offerIdToken falls back to the value under the offer_id_token
                        // key.
                        if (offerIdToken.isEmpty()) {
                            offerIdToken = details.zzb.optString("offer_id_token");
                        }
                        String offerId = details.zzb.optString("offer_id");
                        int offerType = details.zzb.optInt("offer_type");
                        String serializedDocId = details.zzb.optString("serializedDocid");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        hasOfferId |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(Integer.valueOf(offerType));
                        // An offer type of 0 counts as absent. For example, types [0] leave
                        // hasOfferType false, so SKU_OFFER_TYPE_LIST is not added.
                        hasOfferType |= offerType != 0;
                        hasSerializedDocId |= !TextUtils.isEmpty(serializedDocId);
                        serializedDocIds.add(serializedDocId);
                    }
                    // Each list is added only when at least one item supplied a value, so the
                    // request carries no list made only of empties.
                    if (!skuDetailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (hasOfferIdToken) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    if (hasOfferId) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferType) {
                        extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    if (hasSerializedDocId) {
                        extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                    }
                    // Items after the first go out as additionalSkus with matching
                    // additionalSkuTypes. For three items, both lists hold two entries, taken from
                    // indices 1 and 2.
                    if (selectedSkuDetails.size() > 1) {
                        ArrayList<String> additionalSkus = new ArrayList<>(selectedSkuDetails.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(selectedSkuDetails.size() - 1);
                        for (int i = 1; i < selectedSkuDetails.size(); i++) {
                            additionalSkus.add(((SkuDetails) selectedSkuDetails.get(i)).zzb.optString("productId"));
                            additionalSkuTypes.add(((SkuDetails) selectedSkuDetails.get(i)).getType());
                        }
                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                } else {
                    ArrayList<String> additionalSkus = new ArrayList<>(productDetailsParams.size() - 1);
                    ArrayList<String> additionalSkuTypes = new ArrayList<>(productDetailsParams.size() - 1);
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    if (productDetailsParams.size() > 0) {
                        BillingFlowParams$zza productDetails = (BillingFlowParams$zza) productDetailsParams.get(0);
                        throw null;
                    }
                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    if (!skuDetailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (!additionalSkus.isEmpty()) {
                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                }
                // An offer-id-token list needs the client flag zzp; without it, zzat.zzv is
                // reported and nothing is launched.
                if (extraParams.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !billingClient.zzp) {
                    billingClient.zzG(zzat.zzv);
                    return;
                }
                boolean hasSkuPackageName;
                // A non-empty package name from the first item is sent as skuPackageName, and it
                // also allows version 15 in the choice below.
                if (!TextUtils.isEmpty(firstSkuDetails.zzd())) {
                    extraParams.putString("skuPackageName", firstSkuDetails.zzd());
                    hasSkuPackageName = true;
                } else {
                    if (firstProductDetailsParams != null) {
                        throw null;
                    }
                    hasSkuPackageName = false;
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("accountName", null);
                }
                // If the activity's intent carries a PROXY_PACKAGE extra, that package and its
                // versionName are forwarded. A package that is not installed sends "package not
                // found" as its version. A null intent is only logged, and the launch continues.
                Intent intent = activity.getIntent();
                if (intent == null) {
                    zzb.zzn("BillingClient", "Activity's intent is null.");
                } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                    String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                    extraParams.putString("proxyPackage", proxyPackage);
                    try {
                        extraParams.putString("proxyPackageVersion", billingClient.zze.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        extraParams.putString("proxyPackageVersion", "package not found");
                    }
                }
                // Billing API version used for the buy intent request
                int apiVersion;
                // The first matching rule wins. Product-details params with zzs give 17, then a
                // package name with zzq gives 15, then zzm gives 9, and otherwise zzh picks 7 or
                // 6. For example, zzs false, zzq true and a non-empty package name give 15 even
                // when zzm is also set.
                if (billingClient.zzs && !productDetailsParams.isEmpty()) {
                    apiVersion = 17;
                } else if (billingClient.zzq && hasSkuPackageName) {
                    apiVersion = 15;
                } else if (billingClient.zzm) {
                    apiVersion = 9;
                } else {
                    apiVersion = billingFlowParams.zzh ? 7 : 6;
                }
                // Both request kinds are scheduled through zzL on billingClient.zzc with a 5000 ms
                // limit. The wait below uses the same bound.
                future = billingClient.zzL(new zzl(billingClient, apiVersion, productId, type, billingFlowParams, extraParams), 5000L, null, billingClient.zzc);
            } else {
                future = billingClient.zzL(new zzr(billingClient, productId, type), 5000L, null, billingClient.zzc);
            }
            try {
                // This call blocks for up to 5000 ms. A null future would throw
                // NullPointerException, which the generic catch reports as zzat.zzm.
                Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                int responseCode = zzb.zzb(bundle, "BillingClient");
                String debugMessage = zzb.zzj(bundle, "BillingClient");
                // A non-zero code is wrapped in a new BillingResult together with the debug
                // message and passed to zzG.
                if (responseCode != 0) {
                    zzb.zzn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                    BillingResult billingResult = new BillingResult();
                    billingResult.zza = responseCode;
                    billingResult.zzb_2 = debugMessage;
                    billingClient.zzG(billingResult);
                    return;
                }
                // Only the BUY_INTENT PendingIntent is handed to ProxyBillingActivity; this method
                // does not wait for the purchase itself.
                Intent intent2 = new Intent(activity, ProxyBillingActivity.class);
                intent2.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
                activity.startActivity(intent2);
            } catch (TimeoutException | CancellationException e2) {
                zzb.zzo("BillingClient", "Time out while launching billing flow. Try to reconnect", e2);
                billingClient.zzG(zzat.zzn);
            } catch (Exception e3) {
                zzb.zzo("BillingClient", "Exception while launching billing flow. Try to reconnect", e3);
                billingClient.zzG(zzat.zzm);
            }
        }

        public PlayDonateClient$4(PlayDonateClient donateClient, SkuDetails skuDetails) {
            this.donateClient = donateClient;
            this.skuDetails = skuDetails;
        }
    }
