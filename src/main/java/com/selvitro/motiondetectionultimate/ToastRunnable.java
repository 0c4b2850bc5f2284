/*
 * Carries a message for TrimmerActivity and shows it as a short toast when run, so callers post it
 * with runOnUiThread.
 */
package com.selvitro.motiondetectionultimate;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final TrimmerActivity activity;
    public final String message;

    public ToastRunnable(final TrimmerActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override public final void run() {
        Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
    }
}
