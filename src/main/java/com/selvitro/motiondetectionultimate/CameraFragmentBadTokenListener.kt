package com.selvitro.motiondetectionultimate

import me.drakeet.support.toast.BadTokenListener

class CameraFragmentBadTokenListener(
    private val fragment: CameraFragment,
    msg: String
) : BadTokenListener {
    /**
     * Ignores the bad-token event; the msg argument is not kept.
     */
    override fun onBadTokenCaught() {
    }
}
