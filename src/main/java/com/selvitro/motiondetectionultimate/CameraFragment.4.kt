package com.selvitro.motiondetectionultimate

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper
import com.selvitro.motiondetectionultimate.utils.SoundMeter
import com.selvitro.motiondetectionultimate.utils.Utils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import kotlin.math.roundToInt

import me.drakeet.support.toast.BadTokenListener
import me.drakeet.support.toast.ToastCompat

import pub.devrel.easypermissions.EasyPermissions

// This excerpt holds part of the CameraFragment class: the code that sets up zoom and capture requests,
// stops recording and audio, shows toasts, uploads images and videos to Drive, and vibrates the device.
// Used here, declared in other parts:
//   companion fun resumeDetection(fragment: CameraFragment)
//   fun DeleteFileAfterErrorAndResetMembers()
//   fun startPreview()
class CameraFragment : Fragment(), MediaRecorder.OnInfoListener,
    EasyPermissions.PermissionCallbacks, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {
    var IsOpenCV = true

    var shortFileName: String? = null

    /**
     * ImageUploadTimeoutInMilliseconds
     */
    var timeoutBetweenUpload: Long = 0
    var characteristics: CameraCharacteristics? = null

    /**
     * Drive upload flags
     */
    var IsUploadingToGoogleDriveOfVideos = false
    var IsUploadingToGoogleDriveOfImages = false

    /**
     * Night mode
     */
    var IsNightModeEnabled = false
    var IsRecordVideoOnMotion = false
    lateinit var txtZoom: TextView

    var Detection_State = 0

    var IsSaveOnExternal = false

    var IsUseOldMotionDetectionRecordingSystem = false
    var IsSaveOnExternalMediaStore = false

    lateinit var mContext: Context

    var LastExUriFile: Uri? = null
    var mMediaRecorder: MediaRecorder? = null
    var mSharedPreferences: SharedPreferences? = null

    /**
     * Timer
     */
    lateinit var chronometer: Chronometer
    var MediaStoreExternal_RelativePath_Images = ""
    var MediaStoreExternal_RelativePath_Movies = ""

    var detector: MotionDetectionOptimized? = null
    var account: GoogleSignInAccount? = null
    var mDriveServiceHelper: DriveServiceHelper? = null
    var mLastClickTime: Long = 0
    var mPreviewCaptureSession: CameraCaptureSession? = null
    var zoom: Rect? = null
    var zoomLevel = 0f
    var maxExposure = 0
    var resolver: ContentResolver? = null
    lateinit var videoUri: Uri
    var lastVideoFileName: String? = null

    lateinit var mediaPlayer: MediaPlayer

    /**
     * GUI
     */
    lateinit var txtmessage: TextView

    lateinit var txtoverlay: TextView

    /**
     * Audio thread
     */
    var mHandler: Handler? = null
    var mSleepTask: Runnable? = null
    var mPollTask: Runnable? = null
    var mAudioThreadRunning = false
    var dimFloat = 0f

    var mLastToastMeVeryFast: Long = 0

    val handler: Handler = Handler(Looper.getMainLooper())

    fun RotateDimDisplay() {
        // This toggles between full brightness (1) and 0.05. The starting value of 0 makes the
        // first call go to full brightness.
        dimFloat = if (dimFloat < 0.1f) {
            1f
        } else {
            0.05f
        }
        val attributes = activity?.window?.attributes
        attributes?.screenBrightness = dimFloat
        // The attributes are assigned back to the window, because changing screenBrightness alone
        // does not apply.
        attributes?.let { activity?.window?.attributes = it }
    }

    /**
     * Audio
     */
    var mSensor: SoundMeter? = null

    fun RunSchedule(dxDelay: Int) {
        // This is a local Handler, not the field. StopRecording's removeCallbacksAndMessages
        // therefore does not cancel this delayed task. The state-40 check inside run is what stops
        // it from acting late.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {

                // The task does nothing if the detection state has left 40 during the delay.
                if (Detection_State != 40) {
                    return
                }

                if (!IsUseOldMotionDetectionRecordingSystem && IsOpenCV) {
                    // The state is set to 10 before StopRecording runs. Because of this,
                    // StopRecording's state-50 check never deletes the file that was just recorded
                    // through this scheduled path.
                    Detection_State = 10
                    Log.e("motiondetectionTAG", "Detection state changed::3475" + Detection_State)
                    StopRecording()
                    resumeDetection(this@CameraFragment)
                } else {
                    Detection_State = 10
                    Log.e("motiondetectionTAG", "Detection state changed::4012" + Detection_State)
                    StopRecording()
                    startPreview()
                    detector?.IsSetMovement()
                }
            }
        }, dxDelay.toLong())
    }

    var alertsound = "0"

    @SuppressLint("SetTextI18n")
    fun SetGUIText(sometext: String) {
        val activity = activity
        if (activity == null || activity.isFinishing) {
            return
        }
        // The update is posted to the UI thread, so this can be called from any thread. It is
        // skipped once the activity is gone or finishing.
        activity.runOnUiThread {
            txtmessage.text = sometext
        }
    }

    fun SetZoom(mPreviewBuilder: CaptureRequest.Builder, zoominput: Float) {
        if (characteristics == null) {
            return
        }
        val m = characteristics!!.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        if (activity != null) {
            activity?.runOnUiThread {
                // The zoom label is shown only above 1x, with two decimals, for example "X2.50".
                if (zoominput > 1.0f) {
                    txtZoom.visibility = View.VISIBLE
                    txtZoom.text = "X" + String.format("%.2f", zoominput)
                } else {
                    txtZoom.visibility = View.INVISIBLE
                }
            }
        }

        // The crop region is centred on the sensor's active array and shrinks by 1/zoominput on
        // each side. For example, a 4000x3000 array at zoom 2.0 gives zoomFactor 0.5, cropWidth
        // 2000 and cropHeight 1500, so the region is (1000, 750, 3000, 2250). At zoom 1.0 the
        // region is the whole array.
        val zoomFactor = 1.0f / (zoominput)

        // Calculate the new crop region based on the zoom factor
        val cropWidth = m!!.width() - (m.width() * zoomFactor).roundToInt()
        val cropHeight = m.height() - (m.height() * zoomFactor).roundToInt()
        zoom = Rect(
            cropWidth / 2,
            cropHeight / 2,
            m.width() - (cropWidth / 2),
            m.height() - (cropHeight / 2)
        )

        // The chosen zoom is saved under "ZoomPreview". mSharedPreferences must be non-null here.
        mSharedPreferences!!.edit().putFloat("ZoomPreview", zoominput).apply()
        mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom)
    }

    fun SetupBuilder(builder: CaptureRequest.Builder) {
        var afAvailable = false
        builder[CaptureRequest.JPEG_ORIENTATION] = 0
        if (zoom != null) {
            builder[CaptureRequest.SCALER_CROP_REGION] = zoom
        }
        // SetZoom recomputes the crop region and overwrites the one set just above. Both lines
        // send the region that was stored before, and SetZoom then replaces it with one built from
        // zoomLevel.
        SetZoom(builder, zoomLevel)
        if (IsNightModeEnabled) {
            // characteristics must already be set. Both branches dereference it with !!, even
            // though SetZoom returns quietly when it is null.
            val range = characteristics!!.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            if (range != null) {
                maxExposure = range.upper
            }
            builder[CaptureRequest.CONTROL_AE_MODE] = CameraMetadata.CONTROL_AE_MODE_OFF

            builder[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] =
                maxExposure // Set brightness
            // ISO 400 is used when the device reports no sensitivity range. Otherwise the highest
            // supported ISO is used.
            var isoValue = 400
            try {
                val rang = characteristics!!.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                if (rang != null) {
                    isoValue = rang.upper
                }
            } catch (e: java.lang.Exception) {
                Log.e("motiondetectionTAG", e.toString())
            }
            // 500000000 ns is a 0.5 s exposure per frame.
            builder[CaptureRequest.SENSOR_EXPOSURE_TIME] = 500000000L // Set exposure time
            // Huawei and Xiaomi devices keep the sensor's own sensitivity. ISO is not set on them.
            if (!Utils.CheckIfHuawei() && Build.MANUFACTURER.lowercase(Locale.ENGLISH) != "xiaomi") {
                builder[CaptureRequest.SENSOR_SENSITIVITY] = isoValue // Set sensor sensitivity (ISO)
            }
        } else {
            builder[CaptureRequest.CONTROL_MODE] = CameraMetadata.CONTROL_MODE_AUTO
            val minFocusDist =
                characteristics!!.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)

            builder[CaptureRequest.CONTROL_AE_MODE] = CaptureRequest.CONTROL_AE_MODE_ON
            // This is true only when CONTROL_AWB_MODE_AUTO appears among the device's AWB modes.
            afAvailable =
                characteristics!![CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES]?.any { it == CameraMetadata.CONTROL_AWB_MODE_AUTO }
                    ?: false
            if (afAvailable) {
                builder[CaptureRequest.CONTROL_AWB_MODE] = CameraMetadata.CONTROL_AWB_MODE_AUTO
            }
        }
    }

    var mLastAlertTime: Long = 0
    fun SoundAlert() {
        try {
            // Alerts are throttled to one every 1.5 s. The timestamp is updated even when no sound
            // ends up playing.
            if (SystemClock.elapsedRealtime() - mLastAlertTime < 1500) {
                return
            }
            mLastAlertTime = SystemClock.elapsedRealtime()
            // The value "none" disables the alert sound.
            if (alertsound != "none") {
                // The sound plays only in states 10, 20, 40 and 50, and never restarts while it is
                // already playing.
                if ((Detection_State == 20 || Detection_State == 50 || Detection_State == 40 || Detection_State == 10)
                    && !mediaPlayer.isPlaying
                ) {
                    mediaPlayer.start()
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    fun StopAudioSensorThread() {

        SetGUIText("")
        if (mHandler != null) {
            // The sleep and poll tasks are removed so the audio polling loop stops rescheduling
            // itself.
            mHandler!!.removeCallbacks(mSleepTask)
            mHandler!!.removeCallbacks(mPollTask)
        }
        if (mSensor != null) {
            try {
                if (mSensor!!.mRecorder != null) {
                    // The recorder is reset before release. Setting it to null afterwards makes a
                    // repeat call skip this block.
                    mSensor!!.mRecorder.reset()
                    mSensor!!.mRecorder.release()
                    mSensor!!.mRecorder = null
                }
            } catch (ex: Exception) {
                Log.e("motiondetectionTAG", ex.toString())
            }
        }

        mAudioThreadRunning = false
    }

    companion object {
        /**
         * This is stored in the companion object, so the descriptor is shared by every
         * CameraFragment instance.
         */
        var pfd: ParcelFileDescriptor? = null
    }

    fun StopPfd(): Boolean {

        try {
            if (IsSaveOnExternal) {
                val pfd = CameraFragment.pfd
                if (pfd != null) {
                    pfd.close()
                    CameraFragment.pfd = null
                    if (filename != null && filename != "") {
                        UploadVideoToDrive(this.shortFileName)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= 29) {
                    if (contentValues != null) {
                        contentValues!!.clear()
                        // On API 29+, setting IS_PENDING to 0 makes the MediaStore video visible
                        // to other apps once writing has ended.
                        contentValues!!.put(MediaStore.Video.Media.IS_PENDING, 0)
                        resolver!!.update(videoUri, contentValues, null, null)
                    }
                    UploadVideoToDrive(lastVideoFileName)
                } else {
                    UploadVideoToDrive(this.lastVideoFileName)
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
        try {
            // In the IsSaveOnExternal path, pfd is already null here. This close only matters when
            // that branch did not run or threw first.
            if (pfd != null) {
                pfd!!.close()
                pfd = null
            }
        } catch (ee: IOException) {
            Log.e("motiondetectionTAG", "Error stoppfd : $ee")

            if (Build.VERSION.SDK_INT >= 29) {
                contentValues = null
                resolver = null
            }
            // This returns false only when the second close throws IOException. Other failures are
            // logged, and the method still returns true.
            return false
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        } finally {
            // contentValues and resolver are cleared after every stop on API 29+. The IS_PENDING
            // update above therefore runs at most once per recording.
            if (Build.VERSION.SDK_INT >= 29) {
                contentValues = null
                resolver = null
            }
        }
        SetGUIText("")
        return true
    }

    fun StopRecording() {
        // This drops every pending callback and message on the shared main-thread handler, not
        // only those related to recording.
        handler.removeCallbacksAndMessages(null)

        activity?.runOnUiThread {
            chronometer.stop()
            chronometer.visibility = View.INVISIBLE
            txtoverlay.text = ""
        }
        try {
            if (mMediaRecorder != null) {
                // The recorder is stopped before StopPfd closes the descriptor it writes to.
                mMediaRecorder!!.stop()
                mMediaRecorder!!.release()
                mMediaRecorder = null
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }

        // The recording file is deleted only when stopping while in state 50 with record-on-motion
        // enabled.
        if (Detection_State == 50 && IsRecordVideoOnMotion) {
            DeleteFileAfterErrorAndResetMembers()
        }
        try {
            StopPfd()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "StopRecording: mMediaRecorder.stop()$e")
        }
    }

    fun ToastMe(s: String) {
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            Log.e("motiondetectionTAG", s)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    fun ToastMeShort(s: String) {
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
            Log.e("motiondetectionTAG", s)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    fun ToastMeVeryShort(s: String) {
        if (SystemClock.elapsedRealtime() - mLastToastMeVeryFast < 1500) {
            return
        }
        // The timestamp is taken before the activity check. A toast that is dropped still blocks
        // the next one for 1.5 s.
        mLastToastMeVeryFast = SystemClock.elapsedRealtime()
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            // On API 25 only, ToastCompat is used. If the window token is bad, its listener shows
            // the text in txtmessage instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                val toast = ToastCompat.makeText(
                    mContext,
                    s,
                    Toast.LENGTH_SHORT
                ) // android 7.1.1
                val toastBadTokenListener =
                    BadTokenListener { SetGUIText(s) }
                toast.setBadTokenListener(toastBadTokenListener)
                toast.show()
                // cancel the toast after one second
                val handler = Handler()
                // Handler() binds to the calling thread's Looper, so this must be called from a
                // Looper thread. The toast is cut short to one second.
                handler.postDelayed({
                    if (toast != null) {
                        toast.cancel()
                    }
                }, 1000)
            } else {
                val toast = Toast.makeText(mContext, s, Toast.LENGTH_SHORT)
                toast.show()
                val handler = Handler()
                handler.postDelayed({
                    if (toast != null) {
                        toast.cancel()
                    }
                }, 1000)
            }
        } catch (ignored: Exception) {
        }
    }

    var filename: String? = null
    var contentValues: ContentValues? = null
    var file: DocumentFile? = null
    fun UploadImageDrive(shortfilenamex: String) {
        try {
            if (!IsUploadingToGoogleDriveOfImages) {
                return
            }
            if (mDriveServiceHelper == null || account == null) {
                return
            }
            if (SystemClock.elapsedRealtime() - mLastClickTime < timeoutBetweenUpload) {
                Log.e("motiondetectionTAG", "upload TOO FAST")
                return
            }
            // The throttle timestamp is set before the upload is queued. A failed enqueue still
            // delays the next upload by timeoutBetweenUpload ms.
            mLastClickTime = SystemClock.elapsedRealtime()
            val root = Environment.getExternalStorageDirectory().toString()
            var videoDestFileName = shortfilenamex
            if (IsSaveOnExternalMediaStore) {
                if (MediaStoreExternal_RelativePath_Images == "") {
                    val dirs: Array<File> = ContextCompat.getExternalFilesDirs(mContext, null)
                    if (dirs.size > 1) {
                        val paths: ArrayList<File?> = ArrayList()
                        // Each app-specific external dir has the form
                        // <volume>/Android/data/<package>/files. Going up four parents gives the
                        // volume root. Entry 1 is the second storage volume.
                        for (dir in dirs) {
                            paths.add(
                                dir.parentFile!!.parentFile!!
                                    .parentFile!!.parentFile
                            )
                        }
                        // The path is computed once and cached in this field for later calls.
                        MediaStoreExternal_RelativePath_Images =
                            paths[1]!!.absolutePath + File.separator +
                                    Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                    } else {
                        MediaStoreExternal_RelativePath_Images =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_PICTURES +
                                    File.separator + "MDU"
                    }
                }
                videoDestFileName =
                    MediaStoreExternal_RelativePath_Images + File.separator + shortfilenamex
                JobService.enqueueWork(
                    mDriveServiceHelper!!.mContext,
                    mDriveServiceHelper!!.mServiceResultReceiver,
                    mDriveServiceHelper!!.mDriveService,
                    videoDestFileName,
                    mDriveServiceHelper!!.folderID,
                    "action.UPLOAD_DATA"
                )
            } else {
                if (IsSaveOnExternal) {
                    // With IsSaveOnExternal, the bare file name is passed with the URI action
                    // instead of a full path.
                    JobService.enqueueWork(
                        mDriveServiceHelper!!.mContext,
                        mDriveServiceHelper!!.mServiceResultReceiver,
                        mDriveServiceHelper!!.mDriveService,
                        shortfilenamex,
                        mDriveServiceHelper!!.folderID,
                        "action.UPLOAD_DATA_URI"
                    )
                } else {
                    // Below API 29, the bare shortfilenamex is passed unchanged.
                    if (Build.VERSION.SDK_INT >= 29) {
                        videoDestFileName =
                            root + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "MDU" + File.separator + shortfilenamex
                    }
                    JobService.enqueueWork(
                        mDriveServiceHelper!!.mContext,
                        mDriveServiceHelper!!.mServiceResultReceiver,
                        mDriveServiceHelper!!.mDriveService,
                        videoDestFileName,
                        mDriveServiceHelper!!.folderID,
                        "action.UPLOAD_DATA"
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    fun UploadVideoToDrive(doc: String?) {
        try {
            if (!IsUploadingToGoogleDriveOfVideos) {
                return
            }

            if (mDriveServiceHelper == null || account == null) {
                return
            }

            if (IsSaveOnExternalMediaStore) {
                if (MediaStoreExternal_RelativePath_Movies == "") {
                    val dirs: Array<File> = ContextCompat.getExternalFilesDirs(mContext, null)
                    if (dirs.size > 1) {
                        val paths: ArrayList<File?> = ArrayList()
                        for (dir in dirs) {
                            paths.add(
                                dir.parentFile!!.parentFile!!.parentFile!!
                                    .parentFile
                            )
                        }
                        // The path is computed once and cached, in the same way as the images path
                        // in UploadImageDrive.
                        MediaStoreExternal_RelativePath_Movies =
                            paths[1]!!.absolutePath + File.separator +
                                    Environment.DIRECTORY_MOVIES + File.separator + "MDU"
                    } else {
                        MediaStoreExternal_RelativePath_Movies =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_MOVIES +
                                    File.separator + "MDU"
                    }
                }
                val root: String =
                    MediaStoreExternal_RelativePath_Movies + File.separator + doc
                mDriveServiceHelper!!.saveShortFileVideo(root)
            } else {
                if (IsSaveOnExternal) {
                    // This uploads LastExUriFile and ignores doc. Nothing is uploaded when
                    // LastExUriFile is null.
                    if (LastExUriFile != null) {
                        val LastExUriFileString: String = LastExUriFile.toString()
                        try {
                            JobService.enqueueWork(
                                mDriveServiceHelper!!.mContext,
                                mDriveServiceHelper!!.mServiceResultReceiver,
                                mDriveServiceHelper!!.mDriveService,
                                LastExUriFileString,
                                mDriveServiceHelper!!.folderID,
                                "action.UPLOAD_VIDEO_URI"
                            )
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } else {
                    val root = Environment.getExternalStorageDirectory().toString()
                    var destFileName = root + File.separator + "MDU"
                    // Below API 29 the video path is <root>/MDU/<doc>. On 29 and above it is
                    // <root>/Movies/MDU/<doc>.
                    if (Build.VERSION.SDK_INT >= 29) {
                        destFileName =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_MOVIES +
                                    File.separator + "MDU"
                    }
                    destFileName += File.separator + doc

                    mDriveServiceHelper!!.saveShortFileVideo(destFileName)
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    var mLastVibrateTime: Long = 0
    fun VibrateMeInternal() {
        // Vibration is limited to once every 1.5 s.
        if (SystemClock.elapsedRealtime() - mLastVibrateTime < 1500) {
            return
        }
        mLastVibrateTime = SystemClock.elapsedRealtime()

        try {
            val vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // API 26 and above use VibrationEffect. Older versions use the millisecond overload.
            // Both vibrate for 200 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot((200).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate((200).toLong())
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "Cannot Vibratre:$ex")
        }
    }

    fun closePreviewSession() {
        if (mPreviewCaptureSession != null) {
            mPreviewCaptureSession!!.close()
            // The field is set to null so repeat calls do nothing.
            mPreviewCaptureSession = null
        }
    }
}
