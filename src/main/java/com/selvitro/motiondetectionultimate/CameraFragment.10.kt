package com.selvitro.motiondetectionultimate

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.GestureDetector
import android.widget.ImageView
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.ImageProcessing
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import pub.devrel.easypermissions.EasyPermissions

class CameraFragment : Fragment(), MediaRecorder.OnInfoListener,
    EasyPermissions.PermissionCallbacks, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {
    var IsOpenCV = true
    var detector: MotionDetectionOptimized? = null
    lateinit var txtoverlay: TextView
    lateinit var imgprocessed: ImageView
    /**
     * This must be set before a motion frame is handled, because it sizes the image shown in
     * imgprocessed.
     */
    lateinit var mPreviewSize: Size
    lateinit var shortFileName: String
    var SaveMotionBMP = false
    lateinit var mContext: Context
    var IsRecordVideoOnMotion = false
    var IsSaveImagesOnMotion = true
    var IsVibrateOnMotion = false
    var IsSelfieCamera = false
    /**
     * This must be initialised before any MotionProcessFromBitmap runs, because both run() and its
     * finally block access it.
     */
    lateinit var IsLoading : AtomicBoolean
    var Detection_State = 0
    var IsSaveOnExternal = false
    var IsSaveOnExternalMediaStore = false
    /**
     * This is a fair lock, so waiting frame runnables get it in arrival order rather than one
     * thread taking it over and over.
     */
    val mImageReaderLock = ReentrantLock(true)

    var file : DocumentFile? = null


    /**
     * Runs motion detection on one frame. mBmp is the frame the detector sees, and original is the
     * one saved to storage.
     */
    inner class MotionProcessFromBitmap(
        val mBmp: Bitmap?,
        val original: Bitmap?
    ) : Runnable {
        override fun run() {
            var contentUri: Uri
            try {
                if (detector == null) {
                    IsLoading.set(false)
                    return
                }
                // The lock is taken only after the detector check, so the early return leaves it
                // unheld, and the finally block handles that case.
                mImageReaderLock.lock()
                if (mBmp != null) {
                    val nw = mBmp.width
                    val nh = mBmp.height
                    // getPixels fills packed ARGB ints with a row stride equal to the bitmap
                    // width, which is the layout encodeYUV420SP2 reads.
                    val argb = IntArray(nw * nh) //////IntArray
                    mBmp.getPixels(argb, 0, nw, 0, 0, nw, nh)
                    /////////////////Yuv
                    val yuv = ByteArray(nw * nh * 3 / 2)
                    // The buffer holds a full-size luma plane plus half-size interleaved chroma,
                    // for example 640x480 gives 307200 + 153600 = 460800 bytes, which is nw * nh *
                    // 3 / 2.
                    ImageProcessing.encodeYUV420SP2(yuv, argb, nw, nh)
                    detector!!.consume(yuv, nw, nh)
                    if (detector!!.process()) {
                        // process() may report motion while the state is not 20, and then only the
                        // overlay is cleared. Nothing is shown, saved or recorded.
                        if (Detection_State != 20) {
                            ClearOverlayImage()
                        } else {
                            if (IsVibrateOnMotion) {
                                VibrateMeInternal()
                            }
                            SoundAlert()
                            val bmp = detector!!.bmp //////////obtain the Bitmap that motion detection has saved
                            val finalBmp: Bitmap?
                            if (!IsSelfieCamera) {
                                finalBmp = getResizedBitmap(bmp, mPreviewSize.width, mPreviewSize.height) /////resize the Bitmap
                                ///////////////save to Imageprocessed ImageView
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // Detection_State is read again on the UI thread because
                                        // it may have changed to 50 by the time this runs, and
                                        // then the stale motion image is not shown.
                                        if (Detection_State == 20) {
                                            imgprocessed.setImageBitmap(finalBmp)
                                            txtoverlay.text = detector!!.TextToDisplay
                                        }
                                    }
                                })
                            } else {
                                finalBmp = getResizedBitmap(
                                    bmp,
                                    mPreviewSize.width,
                                    mPreviewSize.height
                                ) ///resize the Bitmap
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        if (Detection_State == 20) {
                                            imgprocessed.setImageBitmap(finalBmp)
                                            txtoverlay.text = detector!!.TextToDisplay
                                        }
                                    }
                                })
                            }
                            // This is computed for every frame with motion, even when images are
                            // not saved. Only the external-file branch uses it.
                            val finalYuv = convertYuvToJpeg(yuv, nw, nh)
                            if (IsSaveImagesOnMotion) {
                                try {
                                    //////////////////Salvar online
                                    if (IsSaveOnExternal) {
                                        val image_externalFileName = createExternalImageFileName()
                                        if (image_externalFileName != null) {
                                            val parcelFileDescriptor = mContext.contentResolver
                                                .openFileDescriptor(image_externalFileName.uri, "w")
                                            val fileOutputStream = FileOutputStream(
                                                parcelFileDescriptor!!.fileDescriptor
                                            )
                                            // The color bitmap is saved only when SaveMotionBMP is
                                            // set and the detector has one. Otherwise the JPEG
                                            // built from the YUV frame is written.
                                            if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                                if (detector!!.bmpColor != null) {
                                                    detector!!.bmpColor
                                                        .compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fileOutputStream
                                                        )
                                                }
                                            } else { ///save a viewable YUV image to file
                                                fileOutputStream.write(finalYuv)
                                            }
                                            try {
                                                UploadImageDrive(image_externalFileName.uri.toString())
                                            } catch (e: Exception) {
                                                e.toString()
                                            }
                                        } else {
                                            // This runs when no external file name could be
                                            // created. The original frame then goes to a local
                                            // image file, and original!! throws if it is null,
                                            // which the catch at the end of this block swallows.
                                            createExternalFolder(this@CameraFragment)
                                            val file = createImageFileName()
                                            val parcelFileDescriptor = file
                                            val fileOutputStream = FileOutputStream(parcelFileDescriptor)
                                            original!!.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                90,
                                                fileOutputStream
                                            )
                                        }
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //////////////////////Saving to external storage SDK >= 29///////
                                        // Images go under Pictures/MDU through MediaStore, because
                                        // RELATIVE_PATH is only honoured from API 29.
                                        val relativeLocation =
                                            Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                                        val fileName_ = createImageFileNameQ()
                                        val contentValues = ContentValues()
                                        contentValues.put(
                                            MediaStore.MediaColumns.DISPLAY_NAME,
                                            fileName_
                                        )
                                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                                        contentValues.put(
                                            MediaStore.MediaColumns.RELATIVE_PATH,
                                            relativeLocation
                                        )
                                        var uri1: Uri? = null
                                        val contentResolver = mContext.contentResolver
                                        try {
                                            contentUri = if (IsSaveOnExternalMediaStore) {
                                                try {
                                                    val volumeIterator =
                                                        MediaStore.getExternalVolumeNames(
                                                            mContext
                                                        ).iterator()
                                                    // If there are no external volumes, next() throws
                                                    // NoSuchElementException, and the catch below falls
                                                    // back to the primary volume.
                                                    val firstVolume = volumeIterator.next()
                                                    // a second external volume is preferred when present
                                                    MediaStore.Images.Media.getContentUri(
                                                        if (volumeIterator.hasNext()) volumeIterator.next() else firstVolume
                                                    )
                                                } catch (e: Exception) {
                                                    Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                                    MediaStore.Images.Media.getContentUri("external_primary")
                                                }
                                            } else {
                                                MediaStore.Images.Media.getContentUri("external_primary")
                                            }
                                            // insert can return null, and then uri1!! throws
                                            // inside the inner try. That is only logged, and no
                                            // file is written.
                                            uri1 = contentResolver.insert(contentUri, contentValues)
                                            try {
                                                if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                                    val os = contentResolver.openOutputStream(uri1!!)
                                                    if (detector!!.bmpColor != null) {
                                                        detector!!.bmpColor.compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            os
                                                        )
                                                    }
                                                    os!!.flush()
                                                    os.close()
                                                } else { ///save the original Bitmap to file
                                                    val os = contentResolver.openOutputStream(uri1!!)
                                                    original!!.compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        90,
                                                        os
                                                    )
                                                    os!!.flush()
                                                    os.close()
                                                }
                                            } catch (e: Exception) {
                                                Log.e("motiondetectionTAG", e.toString())
                                            }
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                            if (uri1 != null) {
                                                contentResolver.delete(uri1, null, null)
                                            }
                                        }
                                        try {
                                            // The upload is given the display name here. The other
                                            // branches pass the uri string or shortFileName
                                            // instead.
                                            UploadImageDrive(fileName_)
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                        }
                                    } else {
                                        /////////SDK < 29 detected//////////////////////
                                        val file = createImageFileName() ///old sdk
                                        val parcelFileDescriptor = file
                                        val fileOutputStream = FileOutputStream(parcelFileDescriptor)
                                        if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                            if (detector!!.bmpColor != null) {
                                                detector!!.bmpColor
                                                    .compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        90,
                                                        fileOutputStream
                                                    )
                                            }
                                        } else { ///save the original Bitmap to file
                                            original!!.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                90,
                                                fileOutputStream
                                            )
                                        }
                                        try {
                                            UploadImageDrive(shortFileName)
                                        } catch (e: Exception) {
                                            Log.e(
                                                "motiondetectionTAG",
                                                "Upload to drive error: $e"
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.toString()
                                }
                            }
                            if (IsRecordVideoOnMotion) {
                                ///////start video recording
                                Detection_State = 50
                                Log.e(
                                    "motiondetectionTAG",
                                    "Detection state changed::1253::$Detection_State"
                                )
                                ClearOverlayImage()

                                //////start recording and reset the detector after 500ms
                                val myHandler = Handler()
                                myHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        StopAudioSensorThread()
                                        // IsOpenCV picks which recording path starts. Both paths
                                        // are preceded by stopping the audio sensor thread.
                                        if (IsOpenCV) {
                                            startRecordingVideo(this@CameraFragment)
                                        } else {
                                            startRecordingVideoOldSystem()
                                        }
                                        if (detector != null) {
                                            detector!!.IsSetMovement()
                                        }
                                    }
                                }, 500)
                            }
                        }
                    } else {
                        // If there is no motion in this frame, any previous motion overlay is
                        // removed.
                        ClearOverlayImage()
                    }
                }
            } catch (e: Exception) {
                e.toString()
            } finally {
                try {
                    mBmp?.recycle()
                    original?.recycle()
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                }
                // the lock is not taken when there is no detector
                if (mImageReaderLock.isHeldByCurrentThread) {
                    mImageReaderLock.unlock()
                }
                // The busy flag is cleared last, after the lock is released, so nothing waiting on
                // IsLoading starts a new frame while this one still holds the lock or its bitmaps.
                IsLoading.set(false)
            }
        }
    }

    companion object {
        /**
         * This must be assigned before first access, or reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var ORIENTATIONS: SparseIntArray
    }
}
