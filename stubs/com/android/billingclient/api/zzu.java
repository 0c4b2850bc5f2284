// Plain stand-in for Play Billing's consume timeout (zzu).
package com.android.billingclient.api;

public final class zzu implements Runnable {
    private final ConsumeResponseListener listener;

    public zzu(ConsumeResponseListener listener, ConsumeParams params) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onConsumeResponse(zzat.zzn);
    }
}
