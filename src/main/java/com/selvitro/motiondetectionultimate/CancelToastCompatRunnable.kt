/*
 * Runnable that cancels the wrapped ToastCompat each time it runs.
 */
package com.selvitro.motiondetectionultimate

import me.drakeet.support.toast.ToastCompat

class CancelToastCompatRunnable(private val toastCompact: ToastCompat) : Runnable {
    override fun run() {
        toastCompact.cancel()
    }

}
