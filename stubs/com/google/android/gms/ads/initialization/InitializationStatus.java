package com.google.android.gms.ads.initialization;

/** Plain stand-in for Google Mobile Ads' InitializationStatus (no mediation adapters here). */
public interface InitializationStatus {
}
