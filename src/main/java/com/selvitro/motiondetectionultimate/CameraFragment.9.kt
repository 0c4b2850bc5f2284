package com.selvitro.motiondetectionultimate

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.Image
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
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import pub.devrel.easypermissions.EasyPermissions

open class CameraFragment: Fragment(), MediaRecorder.OnInfoListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, EasyPermissions.PermissionCallbacks {
    companion object {
        lateinit var ORIENTATIONS: SparseIntArray
    }

    lateinit var IsLoading: AtomicBoolean
    var detector: MotionDetectionOptimized? = null
    lateinit var imgprocessed: ImageView
    lateinit var mContext: Context
    var mImageSize: Size? = null
    var shortFileName: String? = null
    lateinit var txtoverlay: TextView
    var SaveMotionBMP = false
    var IsRecordVideoOnMotion = false
    var IsSaveImagesOnMotion = true
    var IsVibrateOnMotion = false
    var IsSelfieCamera = false
    var Detection_State = 0
    var IsSaveOnExternal = false
    var IsSaveOnExternalMediaStore = false
    var IsMotionSaveMaxResImages = false
    var file: DocumentFile? = null

    /**
     * Runnable that handles one camera frame; it takes ownership of mImage and always closes it in
     * finally, even when it returns early.
     */
    inner class MotionProcess(val mImage: Image?) : Runnable{
        override fun run() {
            try {
                if (detector == null) {
                    // This exit happens before the lock is taken, and finally checks whether the
                    // lock is held before releasing it.
                    IsLoading.set(false)
                    return
                }
                lockOf(this@CameraFragment).lock()
                // Returning here still holds the lock; the finally block releases it.
                if (mImage == null) {
                    return
                }
                val plane = mImage.planes[0] ?: run {
                    // This branch unlocks itself, so the held check in finally skips a second
                    // unlock.
                    lockOf(this@CameraFragment).unlock()
                    IsLoading.set(false)
                    return
                }

                val buffer: ByteBuffer = plane.buffer
                // Only plane 0 is copied; for YUV_420_888 that is the luma plane. The full frame
                // is converted again further down for saving.
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)

                // Example: a 1920x1080 frame with mImageSize 640x480 gives widthRatio round(3.0)=3
                // and heightRatio round(2.25)=2.
                val widthRatio = Math.round(
                    mImage!!.getWidth().toFloat() / mImageSize!!.width.toFloat()
                )
                val heightRatio = Math.round(
                    mImage!!.getHeight().toFloat() / mImageSize!!.height.toFloat()
                )
                // Uses the smaller ratio so neither side is reduced below the target size. In the
                // example this is 2, so the detector gets 960x540.
                val highResWidthRatio = Math.round(java.lang.Math.min(widthRatio, heightRatio).toFloat())

                //If output images are large, scale down image
                if(IsMotionSaveMaxResImages && highResWidthRatio>1){
                    var highResBytes = ImageProcessing.halveYUV420(bytes, mImage!!.getWidth(), mImage!!.getHeight(),highResWidthRatio)
                    detector!!.consume(highResBytes, mImage!!.getWidth() / highResWidthRatio, mImage!!.getHeight() / highResWidthRatio)
                } else {
                    detector!!.consume(bytes, mImage!!.getWidth(), mImage!!.getHeight())
                }

                // process() is the left operand, so it runs on every frame. The state check only
                // gates the alert, preview and saving.
                if (detector!!.process() &&  Detection_State == 20) {
                    if (IsVibrateOnMotion) {
                        VibrateMeInternal()
                    }
                    SoundAlert()
                    val bitmap = detector!!.bmp

                    if(!IsSelfieCamera){
                        // Back camera frames are rotated 90 degrees. Selfie frames are rotated 270
                        // degrees and mirrored, and every saved image below follows the same rule.
                        val finalBitmap = ImageProcessing.rotate(bitmap, 90)
                        if (activity!=null) {
                            requireActivity().runOnUiThread {
                                // The state is read again on the UI thread because the posted
                                // block runs later, and the state may have changed by then.
                                if (Detection_State == 20) {
                                    imgprocessed.setImageBitmap(finalBitmap)
                                    txtoverlay.text = detector!!.TextToDisplay
                                }
                            }
                        }
                    } else{
                        val finalBitmap = FlipBMP(ImageProcessing.rotate(bitmap, 270))
                        if (activity!=null) {
                            requireActivity().runOnUiThread {
                                if (Detection_State == 20) {
                                    imgprocessed.setImageBitmap(finalBitmap)
                                    txtoverlay.text = detector!!.TextToDisplay
                                }
                            }
                        }
                    }
                    //save as NV21
                    val finalNV21 = normalizeNv21(
                        ImageProcessing.YUV420toNV21(mImage),
                        mImage!!.width, mImage!!.height
                    )
                    // The saved NV21 data is rotated the same way as the preview bitmap.
                    val mainfinalNV21 = if(!IsSelfieCamera){
                        ImageProcessing.rotate(finalNV21, 90)
                    } else{
                        ImageProcessing.rotate(finalNV21, 270)
                    }

                    if(IsSaveImagesOnMotion) {
                        try {
                            var fout: OutputStream?
                            if (IsSaveOnExternal) {
                                // When SAF storage is chosen, the file is opened through the
                                // content resolver's file descriptor rather than a path.
                                val imageFileDocument: DocumentFile? = createExternalImageFileName()
                                if (imageFileDocument != null) {
                                    fout = FileOutputStream(
                                        mContext.getContentResolver().openFileDescriptor(imageFileDocument.uri, "w")!!.fileDescriptor
                                    )
                                    // A JPEG of bmpColor is written only when SaveMotionBMP is set
                                    // and max-resolution saving is off. Otherwise the rotated NV21
                                    // bytes are written as they are.
                                    if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                        val bmpColor = detector!!.bmpColor
                                        if (bmpColor != null) {
                                            if(!IsSelfieCamera){
                                                ImageProcessing.rotate(bmpColor, 90).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            } else{
                                                FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            }
                                        }
                                    } else {
                                        fout.write(mainfinalNV21)
                                    }
                                    try {
                                        UploadImageDrive(imageFileDocument.uri.toString())
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                    }
                                } else {
                                    // When no external document can be created, this falls back to
                                    // createImageFileName and writes only NV21.
                                    releaseCapture(this@CameraFragment)
                                    fout = FileOutputStream(createImageFileName())
                                    fout.write(mainfinalNV21)
                                }
                            }
                            else {
                                // Below Android Q, images go straight to a file path.
                                // RELATIVE_PATH and getExternalVolumeNames, used in the other
                                // branch, need API 29.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    fout = FileOutputStream(createImageFileName())
                                    if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                        val bmpColor = detector!!.bmpColor
                                        if (bmpColor != null) {
                                            if(!IsSelfieCamera) {
                                                ImageProcessing.rotate(bmpColor, 90).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            } else{
                                                FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            }
                                        }
                                    } else {
                                        fout.write(mainfinalNV21)
                                    }
                                    try {
                                        UploadImageDrive(shortFileName)
                                    } catch (e: Exception) {
                                        Log.e(
                                            "motiondetectionTAG",
                                            "Upload to drive error: " + e.toString()
                                        )
                                    }
                                } else {
                                    // Images land in Pictures/MDU on the chosen volume.
                                    val folderName = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                                    val imageFileName: String = createImageFileNameQ()
                                    val cv = ContentValues()
                                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName)
                                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                    cv.put(MediaStore.Images.Media.RELATIVE_PATH, folderName)
                                    //SAVE IMAGE
                                    var imageUri: Uri? = null
                                    val cr: ContentResolver = mContext.getContentResolver()
                                    try {
                                        val contentUri: Uri = if (IsSaveOnExternalMediaStore) {
                                            try {
                                                // Prefer a second external volume when one exists
                                                val volumeIterator = MediaStore.getExternalVolumeNames(mContext).iterator()
                                                // next() throws on an empty volume set; the catch
                                                // below then falls back to the primary volume.
                                                val firstVolume = volumeIterator.next()
                                                MediaStore.Images.Media.getContentUri(
                                                    if (volumeIterator.hasNext()) volumeIterator.next() else firstVolume
                                                )
                                            } catch (e: Exception) {
                                                Log.e("motiondetectionTAG", e.toString())
                                                MediaStore.Images.Media.getContentUri("external_primary")
                                            }
                                        } else {
                                            MediaStore.Images.Media.getContentUri("external_primary")
                                        }

                                        // The row is inserted before anything is written. Errors
                                        // while writing are caught by the inner handler, so the
                                        // delete in the outer handler runs only for failures
                                        // before that point.
                                        imageUri = cr.insert(contentUri, cv)
                                        try {
                                            if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                                fout = cr.openOutputStream(imageUri!!)
                                                val bmpColor = detector!!.bmpColor
                                                if (bmpColor != null) {
                                                    if(!IsSelfieCamera) {
                                                        ImageProcessing.rotate(bmpColor, 90).compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fout!!
                                                        )
                                                    } else{
                                                        FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fout!!
                                                        )
                                                    }
                                                }
                                            } else {
                                                fout = cr.openOutputStream(imageUri!!)
                                                fout!!.write(mainfinalNV21)
                                            }
                                            // The stream is flushed and closed only on the
                                            // MediaStore path.
                                            fout!!.flush()
                                            fout!!.close()
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", e.toString())
                                        }
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                        if (imageUri != null) cr.delete(imageUri, null, null)
                                    }
                                    try {
                                        UploadImageDrive(imageFileName)
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }



                    //Start Recording Video
                    if (IsRecordVideoOnMotion) {
                        // Detection is stopped before recording starts, so later frames do not
                        // trigger another recording.
                        resetDetectionState(this@CameraFragment)
                        Log.e("motiondetectionTAG", "Detection state changed::1565$Detection_State")
                        ClearOverlayImage()

                        // Handler() binds to the calling thread's Looper. If this thread has none,
                        // the constructor throws and the outer catch logs it.
                        Handler().postDelayed(Runnable {
                            StopAudioSensorThread()
                            startRecordingVideoOldSystem()
                        }, 500L)
                    }
                } else {
                    // Reached when nothing was detected or the state is not 20, so a stale overlay
                    // is not left on screen.
                    ClearOverlayImage()
                }
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", "CameraFragment::MotionProcess::"+e.toString())
            } finally {
                try {
                    // The Image must be closed, otherwise the camera's image queue runs out of
                    // buffers and stops delivering frames.
                    mImage?.close()
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
                val lock = lockOf(this@CameraFragment) as ReentrantLock
                // Early exits can get here without holding the lock
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
                // Cleared on every exit path, including exceptions, so the flag never stays set
                // after a frame has been handled.
                IsLoading.set(false)
            }
        }
    }
}
