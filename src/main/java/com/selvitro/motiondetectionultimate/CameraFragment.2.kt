package com.selvitro.motiondetectionultimate

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.utils.SoundMeter
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    var mCameraDevice: CameraDevice? = null
    var mBackgroundHandler: Handler? = null
    
    var mThreshold = 0
    var mSensor: SoundMeter? = null
    var mContext: Context? = null
    var mTextureView: TextureView? = null
    var mPreviewSize: Size? = null
    var mPreviewRequestBuilder: CaptureRequest.Builder? = null
    var mCaptureRequestBuilder: CaptureRequest.Builder? = null
    var mPreviewCaptureSession: CameraCaptureSession? = null
    var mTrackingOverlay: OverlayView? = null
    var IsOpenCV = true
    var updateTask: UpdateTask? = null
    var shortFileName: String? = null

    var IsAudioSensorActive = false
    var Rotate = 90
    var IsRecordVideoOnMotion = false
    var IsVibrateOnMotion = false
    var Detection_State = 0
    var IsSaveOnExternal = false
    var IsSaveOnExternalMediaStore = false
    var mImageReader: ImageReader? = null
    val handler: Handler?
    var mgr: BVRCamera2APIManager? = null

    var file: DocumentFile? = null

    // Cleared once a captured image has been saved
    var IsStillSaving: AtomicBoolean? = null
    var imgprocessed: ImageView? = null
    var mAudioThreadRunning = false
    var mMediaRecorder: MediaRecorder? = null
    var mStillImageButton: ImageButton? = null
    var mPollTask: PollTask? = null
    var mHandler: Handler? = null
    var mContours: ArrayList<*>? = null
    var mFinalContours: ArrayList<*>? = null
    var mSharedPreferences: SharedPreferences? = null
    class CompareSizesByArea : Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size): Int {
            // Multiplies in Long so a large area cannot overflow Int, and signum reduces the
            // difference to -1, 0 or 1. For example, 1920x1080 against 1280x720 gives 2073600 -
            // 921600, which is positive, so the result is 1.
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }

    companion object {
        @JvmStatic
        fun startRecordingVideo(fragment: CameraFragment) {
            // mTextureView must be non-null here, because the !! throws before the try below can
            // catch it.
            if (fragment.mCameraDevice != null && fragment.mTextureView!!.isAvailable && fragment.mPreviewSize != null) {
                try {
                    // The old preview session is closed first because the recording session
                    // created below replaces it on the same device.
                    fragment.closePreviewSession()
                    if (fragment.IsRecordVideoOnMotion) {
                        fragment.setupMediaRecorder()
                    }
                    val surfaceTexture = fragment.mTextureView!!.surfaceTexture
                    surfaceTexture!!.setDefaultBufferSize(fragment.mPreviewSize!!.width, fragment.mPreviewSize!!.height)
                    fragment.mCaptureRequestBuilder = fragment.mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                    val list = ArrayList<Surface>()
                    fragment.mSharedPreferences!!.getString("listprefVideoAutoFocusMode", "continuous-video")
                    if (fragment.mgr == null) {
                        fragment.mgr = BVRCamera2APIManager(fragment.mContext)
                    }
                    surfaceTexture.setDefaultBufferSize(fragment.mPreviewSize!!.width, fragment.mPreviewSize!!.height)
                    val surface = Surface(surfaceTexture)
                    list.add(surface)
                    fragment.mCaptureRequestBuilder!!.addTarget(surface)
                    // mMediaRecorder must already be set up, since its surface becomes a session
                    // output. A null recorder throws, and the catch below only logs it.
                    val recorderSurface = fragment.mMediaRecorder!!.surface
                    list.add(recorderSurface)
                    fragment.mCaptureRequestBuilder!!.addTarget(recorderSurface)
                    // Every target added to the request must also be in the session's output list,
                    // so each surface goes into both builder and list.
                    if (fragment.IsOpenCV) {
                        fragment.mCaptureRequestBuilder!!.addTarget(fragment.mImageReader!!.surface)
                        list.add(fragment.mImageReader!!.surface)
                    }
                    // Session callbacks arrive on mBackgroundHandler, not the main thread.
                    fragment.mCameraDevice!!.createCaptureSession(list, RecordingSessionCallback(fragment),
                        fragment.mBackgroundHandler)
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "startRecordingVideo:" + e.toString())
                }
            }
        }

        @JvmStatic
        fun startStillCaptureRequest(fragment: CameraFragment) {
            val mCameraDevice = fragment.mCameraDevice
            // A still capture needs a running session. With no preview session, nothing is
            // captured and no error is logged.
            if (mCameraDevice != null && fragment.mImageReader != null && fragment.mPreviewCaptureSession != null) {
                try {
                    val builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    // After this, mPreviewRequestBuilder holds the still-capture builder, not the
                    // previous preview one.
                    fragment.mPreviewRequestBuilder = builder
                    builder.addTarget(fragment.mImageReader!!.surface)
                    fragment.SetupBuilder(builder)
                    val callback = StillCaptureCallback()
                    fragment.mPreviewCaptureSession!!.capture(fragment.mPreviewRequestBuilder!!.build(), callback,
                        fragment.mBackgroundHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("motiondetectionTAG", "startStillCaptureRequest" + e.toString())
                }
            }
        }

        @JvmStatic
        fun clearTrackingOverlay(fragment: CameraFragment) {
            // Both contour lists must be non-null, or this throws before the overlay is hidden.
            fragment.mContours!!.clear()
            fragment.mFinalContours!!.clear()
            val mTrackingOverlay: View? = fragment.mTrackingOverlay
            if (mTrackingOverlay != null && mTrackingOverlay.visibility != View.INVISIBLE) {
                fragment.mTrackingOverlay!!.visibility = View.INVISIBLE
            }
        }

        @JvmStatic
        fun changeDetectionState(fragment: CameraFragment) {
            val state = fragment.Detection_State
            // States 10 and 20 start detection, and every other state becomes 60 and resets the
            // button and processed image.
            if (state != 20 && state != 10) {
                fragment.Detection_State = 60
                Log.e("motiondetectionTAG", "Detection state changed::2384" + fragment.Detection_State)
                fragment.mStillImageButton!!.setBackgroundResource(R.drawable.button_bg_round)
                fragment.imgprocessed!!.setImageBitmap(null)
            } else {
                fragment.mStillImageButton!!.setBackgroundResource(R.drawable.button_bg_stop_round)
                val handler = fragment.handler
                if (handler != null) {
                    // Any pending updateTask is removed before a new one is posted, so only one
                    // task is queued at a time.
                    handler.removeCallbacks(fragment.updateTask)
                }
                fragment.Detection_State = 20
                Log.e("motiondetectionTAG", "Detection state changed::2369" + fragment.Detection_State)
                // A non-numeric preference throws NumberFormatException, which is not caught here.
                // The default is 1000.
                val timeout = Integer.parseInt(fragment.mSharedPreferences!!.getString("listMotionTimeout", "1000"))
                val task = UpdateTask(fragment, timeout)
                fragment.updateTask = task
                fragment.handler!!.post(task)
            }
        }

        @JvmStatic
        fun startAudioSensor(fragment: CameraFragment) {
            if (fragment.IsAudioSensorActive) {
                fragment.mSensor = SoundMeter()
                // Threshold 4 is used when the preference is 0, missing ("0" default) or
                // unparsable.
                fragment.mThreshold = 4
                try {
                    val threshold = Integer.parseInt(fragment.mSharedPreferences!!.getString("settings_audio_sensor_threshold",
                        "0"))
                    if (threshold == 0) {
                        fragment.mThreshold = 4
                    } else {
                        fragment.mThreshold = threshold
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "MainService::" + e.toString())
                }
                // The flag keeps a second call from scheduling another poll loop.
                if (!fragment.mAudioThreadRunning) {
                    fragment.mAudioThreadRunning = true
                    val mSensor = fragment.mSensor!!
                    // A recorder is created only if this SoundMeter has none.
                    if (mSensor.mRecorder == null) {
                        mSensor.mRecorder = MediaRecorder()
                        mSensor.mRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                        mSensor.mRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                        mSensor.mRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                        // Audio is written to a file in the cache directory, and
                        // MotionApplication.context must be set.
                        mSensor.mRecorder!!.setOutputFile(MotionApplication.context!!.cacheDir.toString() + "/null")
                        try {
                            mSensor.mRecorder!!.prepare()
                            // If prepare or start fails, the error is only logged and polling is
                            // still scheduled below.
                            mSensor.mRecorder!!.start()
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                    // The first poll runs 300 ms after start.
                    fragment.mHandler!!.postDelayed(fragment.mPollTask, 300L)
                }
            }
        }

        @JvmStatic
        fun saveBitmapImage(fragment: CameraFragment, bitmap: Bitmap) {
            // The vibration and sound alerts fire before saving, so they happen even if the save
            // then fails.
            if (fragment.IsVibrateOnMotion) {
                fragment.VibrateMeInternal()
            }
            fragment.SoundAlert()
            try {
                try {
                    if (fragment.IsSaveOnExternal) {
                        val file = fragment.createExternalImageFileName()
                        if (file != null) {
                            val descriptor = fragment.mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                            val stream = FileOutputStream(descriptor!!.fileDescriptor)
                            // For PNG the quality value 85 is ignored because the format is
                            // lossless.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                            stream.flush()
                            stream.close()
                            try {
                                fragment.UploadImageDrive(file.uri.toString())
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } else {
                            // Without a usable external directory the image goes to internal
                            // storage, and this branch does no upload.
                            fragment.ToastMe("Reselect Directory:Image saved on Internal")
                            val internalFile = fragment.createImageFileName()
                            val stream = FileOutputStream(internalFile)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                            stream.close()
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val file = fragment.createImageFileName()
                        val stream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                        stream.flush()
                        stream.close()
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", "Upload to drive error: " + e.toString())
                        }
                    } else {
                        // Android Q and later save through MediaStore
                        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                        fragment.shortFileName = fragment.createImageFileNameQ()
                        val values = ContentValues()
                        values.put("_display_name", fragment.shortFileName)
                        values.put("mime_type", "image/jpeg")
                        values.put("relative_path", relativePath)
                        val contentResolver = fragment.mContext!!.contentResolver
                        var uri: Uri? = null
                        try {
                            val contentUri = if (fragment.IsSaveOnExternalMediaStore) {
                                try {
                                    // Uses the second external volume when there is one, else the
                                    // first. An empty volume set throws NoSuchElementException and
                                    // falls back to external_primary.
                                    val iterator = MediaStore.getExternalVolumeNames(fragment.mContext!!).iterator()
                                    val firstVolume = iterator.next()
                                    MediaStore.Images.Media.getContentUri(if (iterator.hasNext()) iterator.next() else firstVolume)
                                } catch (e: Exception) {
                                    Log.e("motiondetectionTAG", e.toString())
                                    MediaStore.Images.Media.getContentUri("external_primary")
                                }
                            } else {
                                MediaStore.Images.Media.getContentUri("external_primary")
                            }
                            // insert can return null, and the !! on the next line then throws
                            // inside the inner try, which only logs it.
                            uri = contentResolver.insert(contentUri, values)
                            try {
                                val stream = contentResolver.openOutputStream(uri!!)!!
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                                stream.flush()
                                stream.close()
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                            if (uri != null) {
                                contentResolver.delete(uri, null, null)
                            }
                        }
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
            } finally {
                // The finally block runs on every path, including failures, so the flag is always
                // cleared and the toast always shown. IsStillSaving must be non-null.
                fragment.IsStillSaving!!.set(false)
                fragment.ToastMeVeryShort(fragment.shortFileName + " saved")
            }
        }

        @JvmStatic
        fun saveJpegImage(fragment: CameraFragment, bytes: ByteArray) {
            if (fragment.IsVibrateOnMotion) {
                fragment.VibrateMeInternal()
            }
            fragment.SoundAlert()
            try {
                try {
                    if (fragment.IsSaveOnExternal) {
                        val file = fragment.createExternalImageFileName()
                        if (file != null) {
                            val descriptor = fragment.mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                            val stream = FileOutputStream(descriptor!!.fileDescriptor)
                            // The JPEG bytes are decoded, rotated by Rotate degrees (90 by
                            // default) and re-encoded at quality 100.
                            RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                                .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                            stream.flush()
                            stream.close()
                            try {
                                fragment.UploadImageDrive(file.uri.toString())
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } else {
                            fragment.ToastMe("Reselect Directory:Image saved on Internal")
                            val internalFile = fragment.createImageFileName()
                            val stream = FileOutputStream(internalFile)
                            // The internal fallback writes the original bytes unchanged, without
                            // the rotation used on the other paths.
                            stream.write(bytes)
                            stream.flush()
                            stream.close()
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val file = fragment.createImageFileName()
                        // shortFileName is set from the file so the upload and the final toast
                        // refer to this image.
                        fragment.shortFileName = file.name
                        val stream = FileOutputStream(file)
                        RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                            .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        stream.flush()
                        stream.close()
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", "Upload to drive error: " + e.toString())
                        }
                    } else {
                        // Android Q and later save through MediaStore
                        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                        fragment.shortFileName = fragment.createImageFileNameQ()
                        val values = ContentValues()
                        values.put("_display_name", fragment.shortFileName)
                        values.put("mime_type", "image/jpeg")
                        values.put("relative_path", relativePath)
                        val contentResolver = fragment.mContext!!.contentResolver
                        var uri: Uri? = null
                        try {
                            val contentUri = if (fragment.IsSaveOnExternalMediaStore) {
                                try {
                                    val iterator = MediaStore.getExternalVolumeNames(fragment.mContext!!).iterator()
                                    val firstVolume = iterator.next()
                                    MediaStore.Images.Media.getContentUri(if (iterator.hasNext()) iterator.next() else firstVolume)
                                } catch (e: Exception) {
                                    Log.e("motiondetectionTAG", e.toString())
                                    MediaStore.Images.Media.getContentUri("external_primary")
                                }
                            } else {
                                MediaStore.Images.Media.getContentUri("external_primary")
                            }
                            uri = contentResolver.insert(contentUri, values)
                            try {
                                val stream = contentResolver.openOutputStream(uri!!)!!
                                // The same rotation and re-encoding apply to the MediaStore path.
                                // A stream failure is logged and the row stays inserted.
                                RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                                    .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                stream.flush()
                                stream.close()
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                            if (uri != null) {
                                contentResolver.delete(uri, null, null)
                            }
                        }
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
            } finally {
                fragment.IsStillSaving!!.set(false)
                fragment.ToastMeVeryShort(fragment.shortFileName + " saved")
            }
        }

        @JvmStatic
        fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
            // Collect the supported resolutions that are at least as big as the preview Surface
            val bigEnough: MutableList<Size> = ArrayList()
            // Only the ratio of aspectRatio is used, never its size. The width must be nonzero
            // because it divides below.
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // Integer division makes this an exact aspect match after truncation. For 16:9,
                // 1920*9/16 = 1080, so 1920x1080 passes. For 4:3, 1440*3/4 = 1080, so 1440x1080
                // passes. An aspectRatio width of 0 throws ArithmeticException.
                if (option.height == option.width * h / w &&
                        option.width >= width && option.height >= height) {
                    bigEnough.add(option)
                }
            }

            // Pick the smallest of those, assuming we found any
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else {
                Log.e("motiondetectionTAG", "Couldn't find any suitable preview size")
                // Falls back to the first supported size even if it has the wrong ratio. An empty
                // choices array throws ArrayIndexOutOfBoundsException here.
                return choices[0]
            }
        }

        @JvmStatic
        fun chooseOptimalSizePreview(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
            // Collect the supported resolutions up to 1920x1080 with the requested aspect ratio
            val bigEnough: MutableList<Size> = ArrayList()
            val notbigEnough: MutableList<Size> = ArrayList()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // Sizes above 1920x1080 are never chosen, whatever width and height ask for.
                if (option.width <= 1920 && option.height <= 1080 &&
                        option.height == option.width * h / w) {
                    if (option.width >= width && option.height >= height) bigEnough.add(option) else notbigEnough.add(option)
                }
            }

            // Pick the smallest big enough one, else the largest of the rest
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else if (notbigEnough.size > 0) {
                // When nothing with a matching ratio reaches the requested size, the largest
                // matching one under the cap is used instead.
                return Collections.max(notbigEnough, CompareSizesByArea())
            } else {
                Log.e("motiondetectionTAG", "Couldn't find any suitable preview size")
                // An empty choices array throws ArrayIndexOutOfBoundsException here.
                return choices[0]
            }
        }
    }
}
