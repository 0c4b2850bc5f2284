package com.selvitro.motiondetectionultimate

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import com.selvitro.motiondetectionultimate.Camera.CameraAutofocusItem
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Intrinsics
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    var mTextureView: TextureView? = null
    var mPreviewSize: Size? = null
    var mMediaRecorder: MediaRecorder? = null
    lateinit var mStillImageButton: ImageButton
    lateinit var mSharedPreferences: SharedPreferences

    var mBackgroundHandlerThread: HandlerThread? = null
    var mBackgroundHandler: Handler? = null
    var mImageReader: ImageReader? = null
    var mCameraDevice: CameraDevice? = null
    var mPreviewCaptureSession: CameraCaptureSession? = null
    var mRecordCaptureSession: CameraCaptureSession? = null

    val mCameraOpenCloseLock = ReentrantLock(true)
    var detector: MotionDetectionOptimized? = null
    lateinit var chronometer: Chronometer

    var LastExUriFile: Uri? = null
    var file: DocumentFile? = null

    lateinit var txtoverlay: TextView
    lateinit var imgprocessed: ImageView
    var motionPixelThreashold = 25
    var motiondetectionalgo = 0

    lateinit var mainMenu: Menu

    var mContext: Context? = null
    var Ex_DIRECTORY: String? = null
    var mediaPlayer: MediaPlayer? = null
    var Detection_State = 0
    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the host context when onAttach has not set one.
        if (mContext==null) {
            mContext=context
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext!!)
        setHasOptionsMenu(true)
        // Fresh flags on every onCreate, so processing state never carries over from an earlier
        // instance.
        IsLoading = AtomicBoolean(false)
        mProcessing = AtomicBoolean(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        // The preview menu is only shown when "chkisopencv" is false; with its default of true the
        // menu stays empty.
        if (!mSharedPreferences.getBoolean("chkisopencv", true)) inflater.inflate(
            R.menu.previewmenu,
            menu
        )
        mainMenu = menu
    }

    fun configureTransform(
        viewWidth: Int, viewHeight: Int
    ) {
        val activity = activity
        // Any of these being unset makes this a no-op, so it must run again once the preview size
        // and the view are ready.
        if (null == mTextureView || null == mPreviewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the preview size is in sensor orientation, and in
        // these rotations it lies across the view.
        val bufferRect = RectF(
            0f, 0f, mPreviewSize!!.height.toFloat(),
            mPreviewSize!!.width.toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // For ROTATION_0 and ROTATION_180 the matrix stays identity, so the buffer is shown
        // untransformed.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger ratio makes the buffer cover the whole view, with overflow cropped. For
            // example, a 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280) =
            // 1.5.
            val scale = Math.max(
                viewHeight.toFloat() / mPreviewSize!!.height,
                viewWidth.toFloat() / mPreviewSize!!.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by 90*(1-2) = -90 or
            // 90*(3-2) = 90 degrees about the view centre.
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
        }
        mTextureView!!.setTransform(matrix)
    }

    @Throws(IOException::class)
    fun createExternalImageFileName(): DocumentFile? {
        val timeStamp: String = SimpleDateFormat("yyyyMM-dd HH:mm:ss:SSS", Locale.US).format(
            Date()
        )
        var imageFileName = String.format("img_%s", timeStamp)
        val ver = Build.VERSION.SDK_INT
        // Above API 29 the name carries a "kimg_" prefix instead of "img_".
        if (ver > 29) {
            imageFileName = String.format("kimg_%s", timeStamp)
        }
        // With no saved tree folder this returns null, and the caller gets no file rather than an
        // exception.
        val dirLast = mSharedPreferences.getString("UriDir", "")
        if (dirLast != null) {
            if (dirLast == "") {
                return null
            } else {
                val uriTree = Uri.parse(dirLast) ?: return null
                // Either !! here throws if the tree cannot be opened or the file cannot be
                // created.
                val lastExTreeUri = DocumentFile.fromTreeUri(mContext!!, uriTree)!!
                val file = lastExTreeUri.createFile("image/jpeg", "$imageFileName.jpg")
                // Keeps the last created file's uri so later steps can reach the image just
                // written.
                LastExUriFile = file!!.uri
                return file
            }
        }
        return null
    }

    @Throws(IOException::class)
    fun createImageFileName(): File {
        val timeStamp: String =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(Date())
        val imageFileName = String.format("img_%s", timeStamp)
        // The directory path is used as given, with no check that it exists.
        return File("$Ex_DIRECTORY/$imageFileName.jpg")
    }

    fun createImageFileNameQ(): String {
        val timeStamp: String = SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss-SSS"
        ).format(Date())
        val imageFileName = String.format("img_%s", timeStamp)
        // Only a bare file name with no directory; the caller decides where it is stored.
        return "$imageFileName.jpg"
    }

    val dateStamp: String
        get() {
            val timeStamp: String = SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss"
            ).format(Date())
            // Has only one-second resolution, so two calls within the same second return equal
            // stamps.
            return String.format("MDU-%s", timeStamp)
        }

    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap? {
        val width = bm.width
        val height = bm.height
        // Separate x and y factors, so the aspect ratio is not kept. For example, 640x480 to
        // 320x120 scales by 0.5 and 0.25.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height,
            matrix, false
        )
        // The filter flag is false, so scaling uses nearest-neighbour sampling.
        return resizedBitmap
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mContext==null) {
            mContext=context
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext!!)
        return inflater.inflate(R.layout.camera_video, container, false)
    }

    override fun onPause() {
        // Zeroing the state first stops detection before the camera is torn down.
        Detection_State = 0
        Log.e(TAG, "Detection state changed::2485$Detection_State")
        super.onPause()
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    chronometer.stop()
                    chronometer.visibility = View.INVISIBLE
                    txtoverlay.text = ""
                    imgprocessed.setImageBitmap(null)
                }
            })
        }
        // Recording stops before the device and recorder below are closed, so the recorder is
        // never left writing to a closed session.
        StopRecording()
        if (activity != null) {
            activity!!.runOnUiThread(ClearUiRunnable(this))
        }
        mStillImageButton.setBackgroundResource(R.drawable.button_bg_round)
        try {
            try {
                // The lock keeps teardown from overlapping a camera open or close running on
                // another thread.
                mCameraOpenCloseLock.lock()
                // The session closes before the device that owns it.
                if (null != mPreviewCaptureSession) {
                    mPreviewCaptureSession!!.close()
                    mPreviewCaptureSession = null
                }
                if (null != mCameraDevice) {
                    mCameraDevice!!.close()
                    mCameraDevice = null
                }
                if (null != mImageReader) {
                    mImageReader!!.close()
                    mImageReader = null
                }
                if (null != mMediaRecorder) {
                    mMediaRecorder!!.release()
                    mMediaRecorder = null
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        } finally {
            // Unlocks only if lock() succeeded, so a failure inside the try cannot cause an unlock
            // of a lock this thread does not hold.
            if (mCameraOpenCloseLock.isHeldByCurrentThread) {
                mCameraOpenCloseLock.unlock()
            }
        }
        if (null != mBackgroundHandlerThread) {
            try {
                // quit() drops pending messages, so work queued on the background handler after
                // this point never runs.
                mBackgroundHandlerThread!!.quit()
                mBackgroundHandlerThread = null
                mBackgroundHandler = null
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        StopAudioSensorThread()
        if (mCameraOpenCloseLock.isHeldByCurrentThread) {
            mCameraOpenCloseLock.unlock()
        }
        if (detector != null) {
            // The detector is dropped on pause and has to be rebuilt through InitDetector before
            // detection resumes.
            detector = null
        }
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
        }
    }

    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        // 800 is MediaRecorder's max-duration-reached info code.
        if (what == 800) {
            Detection_State = 10
            Log.e(TAG, "Detection state changed::3454$Detection_State")
            // The preview restarts before the recording stops, so the view keeps showing frames
            // after the limit is hit.
            startPreview()
            StopRecording()
            if (mRecordCaptureSession != null) {
                mRecordCaptureSession!!.close()
                mRecordCaptureSession = null
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no context once detached; later uses of mContext!! throw
        // until onAttach runs again.
        mContext = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity ?: return true
        when (item.itemId) {
            R.id.previewmenu_algo -> {
                val builder = AlertDialog.Builder(this.activity!!)
                val arrayAlgo = resources
                    .getStringArray(R.array.listMotionAlgorithmOptions)
                builder.setTitle("Algorithm\r\nSeconfd")
                builder.setSingleChoiceItems(
                    arrayAlgo, motiondetectionalgo
                ) { di, newgetpos ->
                    val selectedalgo = arrayAlgo[newgetpos]
                    motiondetectionalgo = newgetpos
                    // Stores the chosen index as a string; InitDetector then rebuilds the detector
                    // so the choice takes effect at once.
                    mSharedPreferences.edit()
                        .putString("settings_motion_algorithm", newgetpos.toString()).commit()
                    InitDetector()
                    if (di != null) {
                        try {
                            di.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
            R.id.previewmenu_autofocus_motion -> {
                try {
                    val prefs = androidx.preference.PreferenceManager
                        .getDefaultSharedPreferences(mContext!!)
                    val i = prefs.getString("listprefCamera", "0")!!.toInt()
                    val autofocus_reference = mSharedPreferences
                        .getString("listprefMotiondetectionAutoFocusMode", "continuous-picture")
                    var items: Array<CameraAutofocusItem>?
                    try {
                        // Any failure leaves items null, and items!! below then throws into the
                        // outer catch, so no dialog is shown.
                        items = Intrinsics.deserialize(prefs.getString("CameraAutofocusListKey", "")) as Array<CameraAutofocusItem>
                    } catch (e: Exception) {
                        Log.e(TAG, "BVRCamaeraManager::GetAutofocus::" + e.toString())
                        items = null
                    }
                    val listNameItem: MutableList<CharSequence> = ArrayList()
                    for (k in items!!.indices) {
                        listNameItem.add(items[k]!!.Key.toString())
                    }
                    val itemsNamesList = listNameItem.toTypedArray()
                    val listDespItem: MutableList<CharSequence> = ArrayList()
                    for (k in items.indices) {
                        listDespItem.add(items[k]!!.Description)
                    }
                    val despNamesList = listDespItem.toTypedArray()
                    // Map the stored focus mode name to the camera2 autofocus mode used as list key
                    val autofocusMode: String
                    // "infinity", "fixed" and unknown values all map to continuous-video; only
                    // "noautofocus" maps to AF off.
                    when (autofocus_reference!!) {
                        "continuous-video" -> {
                            autofocusMode =
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO.toString()
                        }
                        "continuous-picture" -> {
                            autofocusMode =
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE.toString()
                        }
                        "auto" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_AUTO
                                .toString()
                        }
                        "infinity" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                        "fixed" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                        "noautofocus" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_OFF
                                .toString()
                        }
                        else -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                    }
                    var selectedItemIndex = 0
                    var inc = 0
                    Log.e(TAG, "TEST  autofocus snapshot reference:$autofocus_reference")
                    // Without a match, index 0 is preselected; with several matches, the last one
                    // wins.
                    for (item_value in itemsNamesList) {
                        if (autofocusMode == item_value) {
                            Log.e(TAG, "Auto:Selecetd:$item_value")
                            selectedItemIndex = inc
                        }
                        inc++
                    }
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Auto focus Image capture")
                    builder.setSingleChoiceItems(despNamesList, selectedItemIndex) { di, newgetpos ->
                        val selectedItemstring = itemsNamesList[newgetpos] as String
                        mSharedPreferences.edit()
                            .putString("listprefMotiondetectionAutoFocusMode", selectedItemstring).commit()
                        InitDetector()
                        if (di != null) {
                            try {
                                if ((di as Dialog?)!!.isShowing) {
                                    di.dismiss()
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, e.toString())
                            }
                        }
                    }
                    val alert = builder.create()
                    alert.show()
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
            R.id.previewmenu_threshold -> {
                val builder = AlertDialog.Builder(activity)
                val arraythreshold = resources
                    .getStringArray(R.array.listMotionPixelThresholdOptions)
                var selectedThreshold = 0
                if (arraythreshold != null) {
                    val currentthreshod =
                        mSharedPreferences.getString("listMotionPixelThreashold", "25")!!.toInt()
                    // A stored "0" means the first entry was picked, so that entry is preselected.
                    if (currentthreshod == 0) {
                        selectedThreshold = 0
                    } else {
                        var inc = 0
                        var index = 0
                        for (item in arraythreshold) {
                            // Matches against the in-memory threshold, not the stored one; with no
                            // match, index 0 is preselected.
                            if (motionPixelThreashold.toString() == item) {
                                index = inc
                            }
                            inc++
                        }
                        selectedThreshold = index
                    }
                }
                builder.setTitle("Threshold")
                builder.setSingleChoiceItems(
                    arraythreshold, selectedThreshold
                ) { di, newgetpos ->
                    val selectedthresold = arraythreshold[newgetpos]
                    // The first entry is stored as "0", but the in-memory threshold drops back to
                    // 25.
                    if (newgetpos != 0) {
                        motionPixelThreashold = selectedthresold.toInt()
                        mSharedPreferences.edit()
                            .putString("listMotionPixelThreashold", selectedthresold).commit()
                    } else {
                        motionPixelThreashold = 25
                        mSharedPreferences.edit().putString("listMotionPixelThreashold", "0")
                            .commit()
                    }
                    InitDetector()
                    if (di != null) {
                        try {
                            di.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
            R.id.previewmenu_timeout_betweencapture -> {
                val currenttTimeoutString =
                    mSharedPreferences.getString("listMotionTimeout", "1000")
                // A non-numeric stored value throws NumberFormatException here, and nothing in
                // this branch catches it.
                val currentTimeout = currenttTimeoutString!!.toInt()
                val builder = AlertDialog.Builder(activity)
                val arrayTimeout = resources
                    .getStringArray(R.array.listMotionTimeoutOptions)
                var currentIndex = 0
                if (arrayTimeout != null) {
                    val currenttTimeout =
                        mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                    var inc = 0
                    var index = 0
                    // With no matching entry, the first timeout is preselected.
                    for (item in arrayTimeout) {
                        if (currentTimeout.toString() == item) {
                            index = inc
                        }
                        inc++
                    }
                    currentIndex = index
                }
                builder.setTitle("Timeout between images")
                builder.setSingleChoiceItems(
                    arrayTimeout, currentIndex
                ) { di, newgetpos ->
                    val selectedTimeout = arrayTimeout[newgetpos]
                    mSharedPreferences.edit()
                        .putString("listMotionTimeout", selectedTimeout).commit()
                    InitDetector()
                    if (di != null) {
                        try {
                            if ((di as Dialog?)!!.isShowing) {
                                di.dismiss()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "public void onClick::" + e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // The settings dialog is shown only for permanent denials, where the system will not
        // prompt again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Double taps within 500 ms of the last handled one are consumed without effect;
        // elapsedRealtime is monotonic, so wall-clock changes do not matter.
        if (SystemClock.elapsedRealtime() - mLastDoubleTap < 500) {
            return true
        }
        mLastDoubleTap = SystemClock.elapsedRealtime()
        RotateDimDisplay()
        return true
    }

    companion object {
        const val TAG = "motiondetectionTAG"
        @JvmField
        var ORIENTATIONS: SparseIntArray? = null
    }

    var mProcessing: AtomicBoolean? = null
    var IsLoading: AtomicBoolean? = null
    var mLastDoubleTap: Long = 0
}
