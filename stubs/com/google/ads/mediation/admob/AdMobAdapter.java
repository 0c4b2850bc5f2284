package com.google.ads.mediation.admob;

/** Plain stand-in for the AdMob mediation adapter class, used as the key of an AdRequest's network extras. */
public final class AdMobAdapter {
}
