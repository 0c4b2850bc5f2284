package com.selvitro.motiondetectionultimate.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class MultiselectUtils {
    /**
     * Colours the status bar of the fragment's activity, for example while items are selected. A
     * fragment that is no longer attached is left alone.
     */
    public static void setSystemBarColor(Fragment fragment, int colorRes) {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
