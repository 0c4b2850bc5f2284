package com.selvitro.motiondetectionultimate

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.CamcorderProfile
import android.media.ImageReader
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.Camera.BVRCameraManager
import com.selvitro.motiondetectionultimate.Camera.CameraQualityItem
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Intrinsics
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class CameraFragment : Fragment(),
    MediaRecorder.OnInfoListener,
    EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    var IsLoading: AtomicBoolean? = null
    var cameraHeight = 0
    var cameraWidth = 0
    var characteristics: CameraCharacteristics? = null
    var detector: MotionDetectionOptimized? = null
    var imgprocessed: ImageView? = null
    var mBackgroundHandler: Handler? = null
    var mContext: Context? = null
    var mImageReader: ImageReader? = null
    var mImageSize: Size? = null
    var mMediaRecorder: MediaRecorder? = null
    var mPreviewSize: Size? = null
    var mSharedPreferences: SharedPreferences? = null
    var mVideoSize: Size? = null
    var maximumZoomLevel = 0f
    var shortFileName: String? = null
    var txtoverlay: TextView? = null
    var IsOpenCV = true
    var mImageMotionDetectionOpenCVSize = Size(640, 480)
    var SaveMotionBMP = false
    var motionPixelThreashold = 25
    var motionSensetivityOpenCV = 7000
    var motiondetectionalgo = 0
    var IsSaveOnExternal = false
    var IsSaveOnExternalMediaStore = false
    var motionSensetivityFromSeek = 15000
    var IsMotionSaveMaxResImages = false

    /**
     * This is a fair lock, so waiting threads acquire it in arrival order.
     */
    val mCameraOpenCloseLock = ReentrantLock(true)
    var LastExUriFile: Uri? = null
    var profileQualityItem: CameraQualityItem? = null
    var mgr: BVRCamera2APIManager? = null

    // MediaStore.init
    var contentValues: ContentValues? = null
    var resolver: ContentResolver? = null
    var videoUri: Uri? = null

    // end
    var lastVideoFileName: String? = null
    var file: DocumentFile? = null
    var filename: String? = null
    var Ex_DIRECTORY: String? = null

    companion object {
        const val REQUEST_VIDEO_PERMISSIONS_CODE = 1990

        @JvmField
        var pfd: ParcelFileDescriptor? = null
    }

    fun CheckIsFirstTimeLoaded() {
        // This block runs only once per install, guarded by the ReloadedCameraList flag. It
        // reloads cameras and resolutions and resets the four SelectedProfile entries to "5".
        if (!mSharedPreferences!!.getBoolean("ReloadedCameraList", false)) {
            if (mgr == null) {
                mgr = BVRCamera2APIManager(mContext)
            }
            mgr!!.ReloadCameraList()

            //to set the resolution list as well
            mgr!!.ReloadResolutionForCamera()
            mSharedPreferences!!.edit().putBoolean("ReloadedCameraList", true).commit()
            mSharedPreferences!!.edit().putString("SelectedProfile0", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile1", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile2", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile3", "5").commit()
            mgr!!.ReloadAutofocusForCamera()
        }
        // This flag is separate from the first one, so the legacy check still runs once on
        // installs that already set ReloadedCameraList.
        if (!mSharedPreferences!!.getBoolean("ReloadedCameraListMultiCamera4Picture", false)) {
            mSharedPreferences!!.edit().putBoolean("ReloadedCameraListMultiCamera4Picture", true).commit()
            // Legacy-level cameras default chkmotionusetheoldsystem to true, and all others
            // default it to false.
            if (CameraUtils.IsLegacy(mContext!!)) {
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem", true).commit()
            } else {
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem", false).commit()
            }
        }
    }

    /**
     * This returns silently when the fragment is detached. The views are cleared on the UI thread.
     */
    fun ClearOverlayImage() {
        val activity = activity
        if (activity == null) {
            return
        }
        activity.runOnUiThread {
            if (imgprocessed != null) {
                imgprocessed!!.setImageBitmap(null)
            }
            if (txtoverlay != null) {
                txtoverlay!!.text = ""
            }
        }
    }

    /**
     * acquireLatestImage discards older queued images and returns the newest, which is closed at
     * once. This empties the reader queue.
     */
    fun ClearQueue(reader: ImageReader?) {
        try {
            if (reader != null) {
                val mImage = reader.acquireLatestImage()
                mImage?.close()
            }
            // IsLoading is reset even when reader is null. If IsLoading itself is null, the
            // exception is only logged.
            IsLoading!!.set(false)
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "ClearQueue::$e")
        }
    }

    fun CreateVideoFile()  {
        lastVideoFileName = getDateStamp() + ".mp4"
        if (IsSaveOnExternal) {
            var file: DocumentFile? = null
            val mTreeUri: Uri?
            val sUriDir = mSharedPreferences!!.getString("UriDir", "")
            // An empty UriDir leaves file null, so recording goes to the Ex_DIRECTORY path branch
            // below.
            if (!sUriDir.equals("")) {
                mTreeUri = Uri.parse(sUriDir)

                //If the save location has been selected before, create a date-stamped file for it.
                if (mTreeUri == null) {
                    // This clears the external-save preference so the user has to pick the
                    // directory again.
                    mSharedPreferences!!.edit().putBoolean("checkBoxSaveOnExternal", false).commit()
                    ToastMe(resources.getString(R.string.reselect_external_directory))
                } else {
                    val pickedDir = DocumentFile.fromTreeUri(mContext!!, mTreeUri)
                    shortFileName = getDateStamp() + ".mp4"
                    file = pickedDir!!.createFile("video/mp4", shortFileName!!)
                    LastExUriFile = file!!.uri
                }
            }
            this.file = file
            if (file != null) {
                filename = file.uri.toString()
                try {
                    pfd = mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                mMediaRecorder!!.setOutputFile(pfd!!.fileDescriptor)
            } else {
                val mydir = File(Ex_DIRECTORY)
                if (!mydir.exists()) {
                    mydir.mkdirs()
                }
                filename = mydir.path + "/" + getDateStamp() + ".mp4"
                mMediaRecorder!!.setOutputFile(filename) // Sets output directory for recorded files
            }
        } else {
            //  INTERNAL STORAGE VERSION
            if (Build.VERSION.SDK_INT >= 29 ) {
                // This must stay in step with GetFullVideoFileName, which builds the matching
                // Movies/MDU path for SDK 29 and above.
                val RelativePath : String= Environment.DIRECTORY_MOVIES + File.separator + "MDU"
                contentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, lastVideoFileName)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, RelativePath)
                    // IS_PENDING 1 keeps the new entry hidden from other apps until the flag is
                    // cleared.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }

                resolver = mContext!!.contentResolver
                try {
                    val collection :Uri =
                        if (!IsSaveOnExternalMediaStore)
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else {
                        try {
                            val volumeNames: MutableSet<String> =
                                MediaStore.getExternalVolumeNames(mContext!!)
                            val volumeIterator = volumeNames.iterator()
                            // This picks the second volume name the set yields, falling back to
                            // the first when only one exists. Any exception, including an empty
                            // set, falls back to the primary volume.
                            val firstVolumeName = volumeIterator.next()
                            val targetVolumeName = if (volumeIterator.hasNext())
                                volumeIterator.next()
                            else
                                firstVolumeName // Fallback
                            MediaStore.Video.Media.getContentUri(targetVolumeName)

                        }
                        catch( e : Exception)
                        {
                            Log.e("motiondetectionTAG", e.toString())
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        }

                    }

                    // A null insert is turned into an IOException so it shares the cleanup below.
                    videoUri = resolver!!.insert(collection, contentValues) ?: throw IOException("Failed to create new MediaStore record.")


                    // The descriptor is stored in the shared companion field, not in this
                    // instance.
                    pfd = mContext!!.contentResolver.openFileDescriptor(videoUri!!, "w")
                    mMediaRecorder!!.setOutputFile(pfd!!.fileDescriptor)
                }catch (e: Exception){
                    Log.e("motiondetectionTAG", e.toString())
                    // Don't forget to delete any pending entry on failure
                    if (videoUri != null) {
                        resolver!!.delete(videoUri!!, null, null)
                    }

                }

            }
            else
            {
                // Before SDK 29, the file is written by plain path under the top-level MDU folder.
                val file2 = File(Environment.getExternalStorageDirectory().toString() + File.separator + "MDU")
                if (!file2.exists()) {
                    file2.mkdirs()
                }
                val file = File(file2, lastVideoFileName)
                mMediaRecorder!!.setOutputFile(file.path) // Sets output directory for recorded files
            }
        }
    }


    fun DeleteFileAfterErrorAndResetMembers() {
        //delete the video file if exist
        try {
            // With no recorded name, only the SAF document and its descriptor are released, and
            // only when saving externally.
            if (lastVideoFileName == null || lastVideoFileName!!.equals("")) {
                if (IsSaveOnExternal && file != null) {
                    file!!.delete()
                    file = null
                }
                if (IsSaveOnExternal && pfd != null) {
                    pfd!!.close()
                    pfd = null
                }
            } else {
                val vname = GetFullVideoFileName(lastVideoFileName)
                val myfileobj = File(vname)
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    // The row id is taken from videoUri and rebuilt against the primary volume
                    // collection. This happens even if the row was inserted on another volume.
                    var videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val id = videoUri!!.lastPathSegment
                    val contentUri = ContentUris.withAppendedId(
                        videoCollection,
                        java.lang.Long.parseLong(id)
                    )
                    mContext!!.contentResolver.delete(contentUri, null, null)
                } else if (myfileobj.exists()) {
                    myfileobj.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    /* this is only to get to the full path */
    fun GetFullVideoFileName(relativefilename: String?): String {
        // For SAF saves, this returns the document URI string rather than a file path.
        if (IsSaveOnExternal && LastExUriFile != null) {
            return LastExUriFile.toString()
        }
        var dir = Environment.getExternalStorageDirectory().toString() + File.separator + "MDU"
        // For example, with "a.mp4" this gives <external>/Movies/MDU/a.mp4 on SDK 29 and above,
        // and <external>/MDU/a.mp4 below it.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            dir =
                Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_MOVIES + File.separator +"MDU"
        }
        return dir + File.separator + relativefilename
    }

    /**
     * EasyPermissions calls this method again once every permission in the request code has been
     * granted, so the whole open sequence reruns from the start.
     */
    @AfterPermissionGranted(REQUEST_VIDEO_PERMISSIONS_CODE)
    private fun openCameraWithPermission() {

        val isAddGPS = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean("checkBoxAddLocation", false)

        val perms = java.util.ArrayList<String>()
        perms.add(Manifest.permission.CAMERA)
        perms.add(Manifest.permission.RECORD_AUDIO)
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissions = perms.toTypedArray()
        if (EasyPermissions.hasPermissions(mContext!!, *permissions)) {
            // Already have permission, do the thing
            val width = cameraWidth
            val height = cameraHeight
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            // The lock is taken just before openCamera below. While it is still held, any further
            // call returns here instead of opening the camera a second time.
            if (mCameraOpenCloseLock.isLocked) {
                Log.e("motiondetectionTAG", "mCameraOpenCloseLock.isLocked()")
                return
            }

            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val profileFromRef = mSharedPreferences!!.getString("listprefCamera", "0")
                // The same preference value is used twice. As an Int it keys the CamcorderProfile
                // lookups, and as the original String it is the CameraManager id. A non-numeric
                // value throws here and ends in the "Cannot access the camera" toast.
                val cameraId = profileFromRef!!.toInt()
                // These two calls must run before profileQualityItem and mgr are dereferenced
                // below.
                CheckIsFirstTimeLoaded()
                InitCamera()

                // Choose the sizes for camera preview and video recording
                characteristics = manager.getCameraCharacteristics(profileFromRef)

                // The !! turns a missing max-zoom entry into an exception, which lands in the
                // catch below.
                maximumZoomLevel = characteristics!!.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!!

                val sensorOrientation =
                    characteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)

                mImageSize = mgr!!.GetBestImageSizeCameraForMotion(characteristics!!, ImageFormat.YUV_420_888)

                //VIDEO
                mVideoSize = Size(
                    profileQualityItem!!.Width,
                    profileQualityItem!!.Height
                )

                //If opencv initiated
                if (IsOpenCV) {
                    //to use the highest supported resolution
                    if (IsMotionSaveMaxResImages) {
                        mImageMotionDetectionOpenCVSize = mgr!!.GetLaregerImageSizeCameraForFormat(characteristics!!)
                    }
                    else {
                        mImageMotionDetectionOpenCVSize = mgr!!.GetBestImageSizeCameraForMotion(characteristics!!, ImageFormat.JPEG)
                    }

                    // The reader holds at most 2 images. Frames that are not closed stall delivery
                    // of new ones.
                    mImageReader = ImageReader.newInstance(
                        mImageMotionDetectionOpenCVSize.width,
                        mImageMotionDetectionOpenCVSize.height,
                        ImageFormat.JPEG,
                        2
                    )
                    mImageReader!!.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                    //preview is the image sent to the display!!
                    val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                        SurfaceTexture::class.java
                    )
                    mPreviewSize = chooseOptimalSizePreview(previewsizes, cameraWidth, cameraHeight, mVideoSize!!)
                } else {
                    //MOtion from java
                    if (IsMotionSaveMaxResImages) {
                        // pick the best camcorder profile this camera supports
                        var quality = CamcorderProfile.QUALITY_2160P
                        // This tries 2160P, then 1080P, then 720P, then 480P, QVGA, QCIF and CIF
                        // in that order. If none of the last four exist, quality stays at 720P.
                        if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
                            quality = CamcorderProfile.QUALITY_1080P
                            if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                                quality = CamcorderProfile.QUALITY_720P
                                if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                                    if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                                        quality = CamcorderProfile.QUALITY_480P
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                                        quality = CamcorderProfile.QUALITY_QVGA
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
                                        quality = CamcorderProfile.QUALITY_QCIF
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
                                        quality = CamcorderProfile.QUALITY_CIF
                                    }
                                }
                            }
                        }
                        val profile = CamcorderProfile.get(cameraId, quality)
                        val width = profile.videoFrameWidth
                        val height = profile.videoFrameHeight
                        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
                        //preview is the image sent to the display!!
                        val mImageSizeForPreview = Size(
                            profile.videoFrameWidth,
                            profile.videoFrameHeight
                        )
                        val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                            SurfaceTexture::class.java
                        )
                        mPreviewSize = chooseOptimalSize(previewsizes, cameraWidth, cameraHeight, mImageSizeForPreview)
                    } else {
                        //SHORTCUT METHOD
                        mImageReader = ImageReader.newInstance(
                            mImageSize!!.width,
                            mImageSize!!.height,
                            ImageFormat.YUV_420_888,
                            2
                        )
                        //preview is the image sent to the display!!
                        val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                            SurfaceTexture::class.java
                        )
                        mPreviewSize = chooseOptimalSize(previewsizes, cameraWidth, cameraHeight, mImageSize!!)
                    }
                    mImageReader!!.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                }
                // We fit the aspect ratio of TextureView first
                val orientation = resources.configuration.orientation
                // This uses the view size captured at the start of the method, not values re-read
                // after the sizes above were chosen.
                configureTransform(width, height)

                // A new recorder is created on every open. CreateVideoFile later sets its output
                // on this instance.
                mMediaRecorder = MediaRecorder()

                // Preparing the camera.
                if (ContextCompat.checkSelfPermission(
                        mContext!!, Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The lock is acquired only on the path that actually calls openCamera. If
                    // openCamera throws, the lock stays held and the catch below does not release
                    // it.
                    mCameraOpenCloseLock.lock()
                    manager.openCamera(profileFromRef, mCameraDeviceStateCallback, mBackgroundHandler)
                }
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
                ToastMeShort("Cannot access the camera")
            }
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Camera, Audio and External Permissions are required to record videos from the camera",
                REQUEST_VIDEO_PERMISSIONS_CODE,
                *permissions
            )
        }
    }

    fun InitCamera() {  //This make safe profile quality
        val profileFromRef = mSharedPreferences!!.getString("listprefResolutions", "5")
        var cameraresolution: Int
        try {
            // A non-numeric preference falls back to profile key 5.
            cameraresolution = profileFromRef!!.toInt()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "$e  profileFromRef:$profileFromRef")
            cameraresolution = 5
        }
        if (mgr == null) {
            mgr = BVRCamera2APIManager(mContext)
        }
        val manager: BVRCameraManager = mgr!!
        // look up the saved quality item for the selected profile, falling back to a default one
        var item: CameraQualityItem? = null
        try {
            // The profile list is read from the manager's preferences. A missing list produces a
            // default item built from camera 0's profile, whichever camera is selected.
            val items = Intrinsics.deserialize(
                manager.mSharedPreferences.getString("CameraProfilesListKey", "")
            ) as Array<CameraQualityItem>?
            if (items == null) {
                val profile = CamcorderProfile.get(0, 4)
                item = CameraQualityItem(
                    4,
                    "Highest possible (" + profile.videoFrameWidth + " x " + profile.videoFrameHeight + ")",
                    profile.videoFrameHeight,
                    profile.videoFrameWidth
                )
            } else {
                // The first item whose Key matches wins. With no match, item stays null and the
                // default below is used.
                for (candidate in items) {
                    if (candidate.Key == cameraresolution) {
                        item = candidate
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "BVRCamaeraManager::GetQualityItemByProfileID::$e")
        }
        // This covers both a failed deserialize and an unmatched key, so profileQualityItem is
        // never null afterwards.
        if (item == null) {
            val profile = CamcorderProfile.get(0, 4)
            item = CameraQualityItem(
                4,
                "Highest possible (" + profile.videoFrameWidth + " x " + profile.videoFrameHeight + ")",
                profile.videoFrameHeight,
                profile.videoFrameWidth
            )
        }
        profileQualityItem = item
    }

    fun InitDetector() {
        // Integer arithmetic rescales the seek value so 15000 maps to 3000. For example, 7500
        // gives 3000 * 7500 / 15000 = 1500. The multiply runs first, so truncation only happens in
        // the final division.
        motionSensetivityOpenCV = 3000 * motionSensetivityFromSeek / 15000
        // Each algorithm index n from 0 to 9 selects detector mode n + 1. Any other index falls
        // back to mode 1, the same as index 0.
        when (motiondetectionalgo) {
            0 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                1,
                motionPixelThreashold,
                SaveMotionBMP
            )
            1 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                2,
                motionPixelThreashold,
                SaveMotionBMP
            )
            2 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                3,
                motionPixelThreashold,
                SaveMotionBMP
            )
            3 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                4,
                motionPixelThreashold,
                SaveMotionBMP
            )
            4 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                5,
                motionPixelThreashold,
                SaveMotionBMP
            )
            5 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                6,
                motionPixelThreashold,
                SaveMotionBMP
            )
            6 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                7,
                motionPixelThreashold,
                SaveMotionBMP
            )
            7 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                8,
                motionPixelThreashold,
                SaveMotionBMP
            )
            8 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                9,
                motionPixelThreashold,
                SaveMotionBMP
            )
            9 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                10,
                motionPixelThreashold,
                SaveMotionBMP
            )
            else -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                1,
                motionPixelThreashold,
                SaveMotionBMP
            )
        }
    }

    /**
     * The result is true only when MANUAL_SENSOR appears among the capabilities. characteristics
     * must already be set by openCameraWithPermission, or the !! throws.
     */
    fun IsManuaelEnabled(): Boolean{
            var Isfound:Boolean = false
            for (i in characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!!.indices) {
                if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {}
                else if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) { }
                else if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    Isfound = true
                }
                else
                {val tmp = characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i]} //leave for debug
            }
        // A false result also switches off the night vision preference and shows a toast. Callers
        // therefore change saved settings just by asking.
        if (!Isfound)
        {
            ToastMeShort("Cannot use night mode on this camera")
            mSharedPreferences!!.edit().putBoolean("checkBoxNightVision", false).commit()
        }

        return Isfound
    }





}
