package com.applovin.sdk;

/** Plain stand-in for AppLovin's AppLovinSdkSettings. */
public final class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
