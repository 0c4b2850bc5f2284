// Plain stand-in for Play Billing's BillingClientImpl, with the fields and methods PlayDonateClient* reach into:
// connection state zza (0 disconnected, 1 connecting, 2 connected, 3 closed), library version zzb_2, UI handler
// zzc, broadcast manager zzd, context zze, service connection zzg and the feature flags the service reports.
// Requests go to PlayStoreStandIn, which answers at once, so none times out.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class BillingClientImpl extends BillingClient {
    public volatile int zza;
    public final String zzb_2 = "4.0.0";
    public final Handler zzc = new Handler(Looper.getMainLooper());
    public final zzi zzd;
    public final Context zze;
    public zzaj zzg;
    public boolean zzh;
    public boolean zzk;
    public boolean zzm;
    public boolean zzp;
    public boolean zzq;
    public boolean zzr;
    public boolean zzs;
    public boolean zzt;
    public boolean zzu;

    BillingClientImpl(Context context, PurchasesUpdatedListener listener, boolean enablePendingPurchases) {
        this.zze = context.getApplicationContext();
        this.zzd = new zzi(this.zze, listener);
        this.zzt = enablePendingPurchases;
    }

    public boolean isReady() {
        return zza == 2 && zzg != null;
    }

    public void endConnection() {
        zzh receiver = zzd.zzb_2;
        if (receiver.zzd) {
            zze.unregisterReceiver(receiver);
            receiver.zzd = false;
        }
        if (zzg != null) {
            zze.unbindService(zzg);
            zzg = null;
        }
        zza = 3;
    }

    /** The handler that timeouts are posted to: the calling thread's, else the UI thread's. */
    public Handler zzF() {
        Looper looper = Looper.myLooper();
        return looper == null ? zzc : new Handler(looper);
    }

    /** Reports a failed billing flow to the purchases listener, on the UI thread. */
    public void zzG(BillingResult billingResult) {
        zzc.post(() -> zzd.zzb_2.listener.onPurchasesUpdated(billingResult, null));
    }

    /** The result for a request that could not be started. */
    public BillingResult zzH() {
        return (zza == 0 || zza == 3) ? zzat.zzm : zzat.zzj;
    }

    /** Runs one request to the store; returns its future (already done: the stand-in store answers at once). */
    public <T> Future<T> zzL(Callable<T> request, long timeoutMillis, Runnable onTimeout, Handler handler) {
        FutureTask<T> task = new FutureTask<>(request);
        task.run();
        return task;
    }
}
