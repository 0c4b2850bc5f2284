/*
 * Handles the result reported by the OpenCV loader. Success is only logged. Status 4, status 2 and
 * any other unmatched status each show a non-cancelable alert whose OK button calls finish, and
 * status 3 calls finish directly. The dialogs are built on mAppContext, the context held by the
 * base callback. The three private factory functions at the end each return a click listener that
 * calls finish on the callback passed to it.
 */
package com.selvitro.motiondetectionultimate

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface

class OpenCVLoaderCallback(context: Context?) : BaseLoaderCallback(context) {
    override fun onManagerConnected(status: Int) {
        // SUCCESS is the library constant; every other branch matches a literal value, and
        // unmatched values fall through to else.
        when (status) {
            LoaderCallbackInterface.SUCCESS -> Log.i("OpenCV", "OpenCV loaded successfully")

            4 -> {
                val alertDialog = AlertDialog.Builder(mAppContext).create()
                alertDialog.setTitle("OpenCV Manager")
                alertDialog.setMessage("OpenCV Manager service is incompatible with this app. Try to update it via Google Play.")
                // Back presses and outside taps cannot dismiss the dialog, so the OK button is the
                // only way to close it.
                alertDialog.setCancelable(false)
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    "OK",


                    ManagerIncompatibleListener(this)

                )
                alertDialog.show()
            }

            // Closes at once, without showing a dialog.
            3 -> finish()

            2 -> {
                // The error is logged before the dialog is built, so it is recorded even if the
                // dialog cannot be shown.
                Log.e("OpenCVLoader/BaseLoaderCallback", "Package installation failed!")
                val alertDialog = AlertDialog.Builder(mAppContext).create()
                alertDialog.setTitle("OpenCV Manager")
                alertDialog.setMessage("Package installation failed!")
                alertDialog.setCancelable(false)
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    "OK",

                    PackageInstallFailedListener(this)
                )
                alertDialog.show()
            }

            else -> {
                // Reached for any status not matched above, including values the loader may add
                // later.
                Log.e("OpenCVLoader/BaseLoaderCallback", "OpenCV loading failed!")
                val alertDialog = AlertDialog.Builder(mAppContext).create()
                alertDialog.setTitle("OpenCV error")
                alertDialog.setMessage("OpenCV was not initialised correctly. Application will be shut down")
                alertDialog.setCancelable(false)
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    "OK",
                    OpenCVInitFailedListener(this)

                )
                alertDialog.show()
            }
        }
    }

    // Each dialog closes the host when confirmed
    private fun PackageInstallFailedListener(loaderCallback: OpenCVLoaderCallback): DialogInterface.OnClickListener {
        // Both listener arguments are ignored, so pressing OK always finishes the given callback,
        // whichever dialog fired.
        return DialogInterface.OnClickListener { _, _ -> loaderCallback.finish() }
    }

    private fun ManagerIncompatibleListener(loaderCallback: OpenCVLoaderCallback): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { _, _ -> loaderCallback.finish() }
    }

    private fun OpenCVInitFailedListener(loaderCallback: OpenCVLoaderCallback): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { _, _ -> loaderCallback.finish() }
    }
}
