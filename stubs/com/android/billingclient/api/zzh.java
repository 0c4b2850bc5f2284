// Plain stand-in for Play Billing's purchases receiver (zzh): it gets the outcome of a billing flow (broadcast
// "com.android.vending.billing.PURCHASES_UPDATED") and hands it to the purchases listener. zzd tells whether it
// is registered.
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zzb;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class zzh extends BroadcastReceiver {
    public final zzi zza;
    public final PurchasesUpdatedListener listener;
    public boolean zzd;

    zzh(zzi broadcastManager, PurchasesUpdatedListener listener) {
        this.zza = broadcastManager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        BillingResult result = zzat.zza(zzb.zzb(extras, "BillingClient"), zzb.zzj(extras, "BillingClient"));
        List<Purchase> purchases = null;
        ArrayList<String> data = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras == null ? null : extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data != null && signatures != null) {
            purchases = new ArrayList<>();
            for (int i = 0; i < data.size() && i < signatures.size(); i++) {
                try {
                    purchases.add(new Purchase(data.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    zzb.zzn("BillingClient", "Got an exception trying to decode the purchase: " + e);
                }
            }
        }
        listener.onPurchasesUpdated(result, purchases);
    }
}
