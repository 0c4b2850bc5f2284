/*
 * Runnable that cancels the wrapped Toast each time it runs.
 */
package com.selvitro.motiondetectionultimate

import android.widget.Toast

class CancelToastRunnable(private val toast: Toast) : Runnable {
    override fun run() {
        toast.cancel()
    }

}
