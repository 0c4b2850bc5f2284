/*
 * Receives the toast library's bad-token callback for a fragment's toast, and takes no action when
 * it fires.
 */
package com.selvitro.motiondetectionultimate

import android.widget.Toast
import me.drakeet.support.toast.BadTokenListener

class CameraFragmentBadTokenListener(
    private val fragment: CameraFragment,
    msg: String
) : BadTokenListener {
    override fun onBadTokenCaught(toast: Toast) {
    }
}
