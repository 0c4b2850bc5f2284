// Plain stand-in for Play Billing's connection to the Play Store's billing service (zzaj). The stand-in talks to
// PlayStoreStandIn in-process, not over the binder; that store speaks billing API 9 (acknowledge, extra
// buy parameters, subscriptions).
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class zzaj implements ServiceConnection {
    private final BillingClientImpl client;
    private final BillingClientStateListener listener;

    public zzaj(BillingClientImpl client, BillingClientStateListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.zzh = true;
        client.zzk = true;
        client.zzm = true;
        client.zza = 2;
        listener.onBillingSetupFinished(zzat.zzl);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.zza = 0;
        listener.onBillingServiceDisconnected();
    }
}
