// Plain stand-in for the AdMob mediation adapter class, used as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
