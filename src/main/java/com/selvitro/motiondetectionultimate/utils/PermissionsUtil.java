/*
 * Builds the runtime permission list for the gallery from flags stored in default shared
 * preferences.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public final class PermissionsUtil {
    public static String[] GetPermissionStringsGallery(Context mContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean noaudio = sharedPref.getBoolean("chknoaudio", false);
        boolean addLocation = sharedPref.getBoolean("checkBoxAddLocation", false);

        ArrayList<String> permissions = new ArrayList<>();
        // Coarse location is included only when "checkBoxAddLocation" is true, and storage is
        // always included. With the box checked the result is [ACCESS_COARSE_LOCATION,
        // WRITE_EXTERNAL_STORAGE], and otherwise it is [WRITE_EXTERNAL_STORAGE].
        if (addLocation) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions.toArray(new String[0]);
    }
}
