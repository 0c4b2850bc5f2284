/*
 * Reports whether the device maker is Huawei. Lowercasing with Locale.ENGLISH keeps "HUAWEI"
 * matching even under a Turkish locale, where "I" would lowercase to a dotless i.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.os.Build;

import java.util.Locale;

public final class Utils {
    public final static boolean CheckIfHuawei() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.toLowerCase(Locale.ENGLISH).equals("huawei");
    }
}
