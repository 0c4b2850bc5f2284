/*
 * Keeps camera setup for the app in default SharedPreferences: a serialized list of cameras,
 * per-camera quality profiles, and done flags for each setup phase. Subclasses supply the
 * device-specific work, such as scanning cameras, opening and closing one, and reloading
 * resolutions and autofocus. ReloadCameraFirstTime drives these hooks in fixed phases, each
 * wrapped by InitCamera and CloseCamera. GetCameraList and GetProfilesForCurrent read back what
 * those phases stored, and rebuild the camera list when it cannot be read. The static helpers
 * classify the device's camera hardware level once and store the result as the choice of camera
 * API.
 */
package com.selvitro.motiondetectionultimate.Camera

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.CamcorderProfile
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.selvitro.motiondetectionultimate.MotionApplication
import com.selvitro.motiondetectionultimate.R

import me.drakeet.support.toast.ToastCompat

/**
 * State shared by all subclasses; the selected camera is held both as a preference string and as
 * its Int, and both are re-read from "listprefCamera" at construction and in each reload phase so
 * they stay in step.
 */
abstract class BVRCameraManager{
    /**
     * Set by the constructor; ToastMe and GetInitProfileForCamera fall back to
     * MotionApplication.context if it is null, and the toast in ReloadCameraFirstTime needs it to
     * be an Activity.
     */
    @JvmField
    var mContext: Context? = null
    @JvmField
    var mSharedPreferences: SharedPreferences? = null
    /**
     * Chooses the "_API2" or "_API1" suffix in GetCurrentKeyForCameraAndAPI, so stored selections
     * are kept apart per camera API.
     */
    @JvmField
    var IsCamera2: Boolean = false
    /**
     * The Int copy comes from toInt, which throws NumberFormatException if the stored value is not
     * a number.
     */
    @JvmField
    var strCameraID = "0"
    @JvmField
    var camID = 0


    /**
     * Reads the selected camera ID, default "0", so camID is usable before any profile lookup; the
     * getString result is forced non-null.
     */
    constructor(context: Context)
    {
        mContext = context
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        strCameraID = mSharedPreferences!!.getString("listprefCamera", "0")!!
        camID = strCameraID.toInt()
    }

    /**
     * Returns the cached camera list and builds it on first use. A missing or empty cache runs the
     * full ReloadCameraFirstTime(true) and then reads again. Any failure, such as an unreadable
     * cache or a failed cast, falls back to a full reload followed by a fresh scan. If the reload
     * throws, a bare scan is tried, and null is returned only when that also throws.
     */
    fun GetCameraList(): Array<CameraItem>? {
        try {
            if (mSharedPreferences == null)
                mSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mContext!!)
            var arr = mSharedPreferences!!.getString("CameraIdsListKey","")
            if(arr==null || arr == "")
            {
                ReloadCameraFirstTime(true)
                arr = mSharedPreferences!!.getString("CameraIdsListKey","")
            }

            // The unchecked cast relies on the cache having been written by ReloadCameraList as an
            // Array<CameraItem>; anything else throws into the catch below.
            return deserialize(arr!!) as Array<CameraItem>
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", e.toString())
            try {
                ReloadCameraFirstTime(true)
                return GetCameraListFirstTime()
            } catch (rebuildError: Exception) {
                try {
                    return GetCameraListFirstTime()
                } catch (scanError: Exception) {
                    Log.e("motiondetectionTAG", scanError.toString())
                    Log.e("motiondetectionTAG", rebuildError.toString())
                    return null
                }
            }
        }
    }
    /**
     * Builds a preference key that is specific to one camera and one API. For example, profileType
     * "SelectedCameraProfilesPictureMotionListKey" with strCameraID "1" and IsCamera2 true gives
     * "SelectedCameraProfilesPictureMotionListKey_ID1_API2".
     */
    fun GetCurrentKeyForCameraAndAPI(profileType: String):String {

        if( IsCamera2){
            return profileType + "_ID" + strCameraID + "_API2"
        }
        else{
            return profileType + "_ID" + strCameraID + "_API1"
        }

    }

    /**
     * Picks a default video quality for camID by checking CamcorderProfile levels in a fixed order
     * and returning the first level the device has, with its frame size. Non-legacy hardware tries
     * 1080P, then 2160P, then 720P down to CIF. Legacy hardware starts at 720P and goes through
     * 480P, QCIF, QVGA and CIF, and only then tries 1080P and 2160P.
     */
    fun GetInitProfileForCamera(): CameraQualityItem? {

        // IsLegacy needs a Context; the application context stands in when none was set.
        if (mContext == null) mContext = MotionApplication.context
        if (!IsLegacy(mContext)) {
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_1080P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_1080P)
                // Key is the CamcorderProfile constant and the description is its decimal string;
                // frame height is passed before width.
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_1080P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_2160P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_2160P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_2160P,
                    CamcorderProfile.QUALITY_2160P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_720P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_720P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_720P,
                    CamcorderProfile.QUALITY_720P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_480P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_480P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_480P,
                    CamcorderProfile.QUALITY_480P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_QCIF))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_QCIF)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_QCIF,
                    CamcorderProfile.QUALITY_QCIF.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_QVGA))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_QVGA)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_QVGA,
                    CamcorderProfile.QUALITY_QVGA.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_CIF))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_CIF)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_CIF,
                    CamcorderProfile.QUALITY_CIF.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }


        } else {
            // Legacy order: the lower levels are tried before 1080P and 2160P.
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_720P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_720P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_720P,
                    CamcorderProfile.QUALITY_720P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_480P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_480P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_480P,
                    CamcorderProfile.QUALITY_480P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_QCIF))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_QCIF)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_QCIF,
                    CamcorderProfile.QUALITY_QCIF.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_QVGA))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_QVGA)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_QVGA,
                    CamcorderProfile.QUALITY_QVGA.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_CIF))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_CIF)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_CIF,
                    CamcorderProfile.QUALITY_CIF.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_1080P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_1080P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_1080P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
            if (CamcorderProfile.hasProfile(camID, CamcorderProfile.QUALITY_2160P))
            {
                val cpCam = CamcorderProfile.get(camID, CamcorderProfile.QUALITY_2160P)
                return CameraQualityItem(
                    CamcorderProfile.QUALITY_2160P,
                    CamcorderProfile.QUALITY_2160P.toString(),
                    cpCam.videoFrameHeight,
                    cpCam.videoFrameWidth
                )
            }
        }
        // Reached only when camID has none of the seven checked levels.
        return null
    }

    /**
     * Reads the serialized quality list stored under "CameraProfilesListKey". Unset preferences,
     * or a missing, undecodable or wrongly typed value, throw inside the try; the error is logged
     * and null is returned.
     */
    fun GetProfilesForCurrent(): Array<CameraQualityItem>? {
        try {
            val camArrString = mSharedPreferences!!.getString("CameraProfilesListKey","")
            return deserialize(camArrString!!) as Array<CameraQualityItem>
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "BVRCamaeraManager::GetProfiles::"+e.toString())
        }
        return null
    }

    /**
     * Runs up to three setup phases: video resolution with autofocus, still-picture resolution,
     * and picture-motion parameters, each between InitCamera and CloseCamera. A phase is skipped
     * when its done flag is set and verbose is false; passing true forces every phase to run
     * again. A skipped phase counts as success, so the result is false only if a phase that ran
     * failed. Done flags are written only on success, so a failed phase runs again on the next
     * call.
     */
    fun ReloadCameraFirstTime(verbose: Boolean):Boolean {
        var bResolutionReloaded:Boolean
        var bPictureResolutionReloaded:Boolean
        var bAutofocusReloaded:Boolean
        var bCameraProfilePictureMotion:Boolean
        //reloading the cameras first time based on API type
        if (mSharedPreferences!!.getBoolean("ReloadedCameraListMultiCamera3", false)&& !verbose) {
            bAutofocusReloaded = true
            bResolutionReloaded = true
        } else {
            // Rescans and caches the camera list; if no cameras are found a toast is shown, but
            // the phase still goes on.
            if (!ReloadCameraList())
            {
                try {
                    // The string lookup needs mContext to be an Activity; otherwise the cast
                    // throws and only a log entry remains.
                    ToastMe((mContext as Activity?)!!.getString(R.string.bvr_camera_restart_no_cameras_found))
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
            }
            // Re-read after the rescan so camID follows the stored selection before InitCamera
            // runs.
            strCameraID = mSharedPreferences!!.getString("listprefCamera", "0")!!
            camID = strCameraID.toInt()
            InitCamera()
            bResolutionReloaded = ReloadResolutionForCamera()
            bAutofocusReloaded = ReloadAutofocusForCamera()
            // The done flag and InitProfile are stored only when both reloads succeed.
            if (bAutofocusReloaded && bResolutionReloaded) {
                mSharedPreferences!!.edit().putBoolean("ReloadedCameraListMultiCamera3", true).commit()
                val initProfile:String
                // Stores the default video level as its decimal string, trying 1080P, 2160P, 720P,
                // 480P, QVGA, then QCIF, and using 720P when none match. This order tries QVGA
                // before QCIF and skips CIF, unlike GetInitProfileForCamera. The cast makes this
                // path work only when the instance is a BVRCamera2APIManager; any other subclass
                // throws ClassCastException out of this method.
                if (CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_1080P
                    )
                ) {
                    initProfile = CamcorderProfile.QUALITY_1080P.toString()
                }
                else if(CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_2160P
                    ))
                {
                    initProfile = CamcorderProfile.QUALITY_2160P.toString()
                }
                else if(CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_720P
                    ))
                {
                    initProfile = CamcorderProfile.QUALITY_720P.toString()
                }else if(CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_480P
                    ))
                {
                    initProfile = CamcorderProfile.QUALITY_480P.toString()
                }else if(CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_QVGA
                    ))
                {
                    initProfile = CamcorderProfile.QUALITY_QVGA.toString()
                }else if(CamcorderProfile.hasProfile(
                        (this as BVRCamera2APIManager).camID,
                        CamcorderProfile.QUALITY_QCIF
                    ))
                {
                    initProfile = CamcorderProfile.QUALITY_QCIF.toString()
                }
                else{
                    initProfile = CamcorderProfile.QUALITY_720P.toString()
                }
                mSharedPreferences!!
                    .edit()
                    .putString("InitProfile", initProfile)
                    .commit()
            }
            CloseCamera() // reloading for video quality

        }

        //reloading the cameras first time for picture resolution based on API type
        if (mSharedPreferences!!.getBoolean("ReloadedCameraListMultiCamera3Picture", false)&& !verbose) {
            bPictureResolutionReloaded = true
        } else {
            InitCamera()
            strCameraID = mSharedPreferences!!.getString("listprefCamera", "0")!!
            camID = strCameraID.toInt()
            bPictureResolutionReloaded = if(ReloadPictureResolutionForCamera()) true else false

            // Only a successful reload marks this phase done.
            if (bPictureResolutionReloaded) {
               mSharedPreferences!!
                    .edit()
                    .putBoolean("ReloadedCameraListMultiCamera3Picture", true)
                    .commit()
            }

            CloseCamera() //reloading for picture quality
        }

        //reloading the cameras first time for motion picture resolution based on API type
        if (mSharedPreferences!!.getBoolean("ReloadedCameraListMultiCamera3PictureMotion", false)&& !verbose) {
            bCameraProfilePictureMotion = true
        } else {
            InitCamera()
            strCameraID = mSharedPreferences!!.getString("listprefCamera", "0")!!
            camID = strCameraID.toInt()

            // This phase needs a BVRCamera2APIManager whose characteristicsCamera2 is non-null; if
            // it is null, the !! throws and the catch below makes the phase fail.
            val camera2Manager = this as BVRCamera2APIManager
            // Any exception in this block turns the phase result into false instead of
            // propagating. That includes the !! on a null initial profile below.
            bCameraProfilePictureMotion = try {
                var ret = camera2Manager.PopulatePictureMotionCamera2APIParams(
                    camera2Manager.characteristicsCamera2!!
                )
                var keyTemp = camera2Manager.GetCurrentKeyForCameraAndAPI("SelectedCameraProfilesPictureMotionListKey")
                var profile: CameraPictureQualityItem?

                if(!camera2Manager.mSharedPreferences!!.contains(keyTemp))
                {
                    profile =  camera2Manager.GetInitProfilePictureMotionForCamera()
                    if(profile!=null)
                        camera2Manager.mSharedPreferences!!.edit().putString(keyTemp,profile.Key.toString()).commit()
                    val profileDescription = profile!!.Description
                }
                ret
            } catch (ex: Exception) {
                false
            }

            if (bCameraProfilePictureMotion) {
                mSharedPreferences!!
                    .edit()
                    .putBoolean("ReloadedCameraListMultiCamera3PictureMotion", true)
                    .commit()
        }

            CloseCamera() //reloading for motion picture quality
        }

        // Written only once; an existing value is left as it is. Legacy hardware gets true, and
        // other hardware gets false.
        if(!mSharedPreferences!!.contains("chkmotionusetheoldsystem"))
        {
            var bIsLegacy = IsLegacy(mContext)
            if(bIsLegacy)
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem",true).commit();
            else
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem",false).commit();
        }

        return bResolutionReloaded && bAutofocusReloaded && bPictureResolutionReloaded && bCameraProfilePictureMotion
    }

    /**
     * Scans cameras through the subclass, caches the array as a Base64 serialized string under
     * "CameraIdsListKey", and returns whether at least one camera was found. The cache is written
     * even for an empty array. A scan or serialization failure is logged and gives false, and
     * nothing is written.
     */
    fun ReloadCameraList():Boolean {
        try {
            val cams =GetCameraListFirstTime()
            mSharedPreferences!!.edit()
                .putString("CameraIdsListKey", serialize(cams))
                .commit()

            val numOfCam = cams.size
            return if (numOfCam == 0) false else true
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", e.toString())
        }
        return false

    }

    /**
     * ReloadCameraFirstTime calls InitCamera before each phase and CloseCamera after it. The three
     * Reload methods return whether they succeeded, and that decides whether a phase's done flag
     * is written. GetCameraListFirstTime supplies the freshly scanned list that ReloadCameraList
     * caches.
     */
    abstract fun InitCamera()
    abstract fun GetCameraListFirstTime():Array<CameraItem>

    abstract fun CloseCamera()

    abstract fun ReloadResolutionForCamera():Boolean

    abstract fun ReloadAutofocusForCamera():Boolean

    abstract fun ReloadPictureResolutionForCamera():Boolean

    /**
     * Shows a long toast, falling back to the application context. Any exception while showing is
     * logged rather than thrown, so setup code can call this without guarding.
     */
    fun ToastMe(message: String) {
        try {
            if (mContext == null) mContext = MotionApplication.context

            // On API 25, ToastCompat is used with a bad-token listener, so a failed show is logged
            // instead of thrown.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                val toast = ToastCompat.makeText(mContext!!, message, Toast.LENGTH_LONG)
                toast.setBadTokenListener { Log.e("failed toast", message) }
                toast.show()
            } else {
                Toast.makeText(mContext!!, message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {

            Log.e("motiondetectionTAG", "CameraFragement::"+e.toString())
        }
    }


    companion object {

        // the camera item arrays are kept in a preference String: Java serialization in Base64
        @JvmStatic
        fun serialize(obj: Any): String {
            val bytes = java.io.ByteArrayOutputStream()
            // use closes the ObjectOutputStream, which flushes its buffered data before the bytes
            // are read; the object must be Java-serializable or writeObject throws.
            java.io.ObjectOutputStream(bytes).use { it.writeObject(obj) }
            // NO_WRAP keeps the encoded string on a single line, as deserialize expects with the
            // same flag.
            return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP)
        }

        @JvmStatic
        fun deserialize(str: String): Any? {
            val bytes = android.util.Base64.decode(str, android.util.Base64.NO_WRAP)
            return java.io.ObjectInputStream(java.io.ByteArrayInputStream(bytes)).use { it.readObject() }
        }

        @JvmStatic
        fun IsLegacy(context: Context?): Boolean {
            var legacySystem = true
            try
            {
                val manager: CameraManager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val camList = manager.cameraIdList
                if (camList != null) {
                    if (camList.size >= 1) {
                        val characteristicsBack: CameraCharacteristics? =
                            manager.getCameraCharacteristics(camList[0])
                        val backSupportLevel = if(characteristicsBack!=null)
                            // Characteristics without the level key make the !! throw, which ends
                            // in true through the catch.
                            characteristicsBack.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
                        else
                            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        if (camList.size >= 2) {
                            val characteristicsFront: CameraCharacteristics? =
                                manager.getCameraCharacteristics(camList[1])
                            val frontSupportLevel = if(characteristicsFront!=null)
                                characteristicsFront.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
                            else
                                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                            legacySystem = frontSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY || backSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        } else {
                            legacySystem = backSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY || backSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                        }
                    }
                }
                return legacySystem

            } catch (ex: CameraAccessException) {
                Log.e("motiondetectionTAG", "BVRMAnager:IsLegacy" + ex.toString())
                return true
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", "BVRManager::IsLegacy"+e.toString())
                return true
            }
            catch (ex: AssertionError) {
                Log.e(
                    "motiondetectionTAG",
                    "AssertionError::BVRManager::IsLegacy" + ex.toString()
                )
                return true
            }
        }

        @JvmStatic
        fun CheckIfLegacy(context: Context?) {
            var context: Context? = context
            if (context == null)
                // The application context stands in for a null argument.
                context = MotionApplication.context
            val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)
            if (!prefs.contains("IsLegacy")) {
                var bIsLegacy = IsLegacy(context)
                val editor = prefs.edit()
                editor.putBoolean("IsLegacy", bIsLegacy)
                //saving whether to use camera 2 api or not
                if (bIsLegacy) {
                    editor.putBoolean("chkcamera2", false)
                } else { //bIsLegacy is false
                    // check valid HardwareLevel
                    var bSupported = false
                    try {
                        var backSupported = false
                        val manager: CameraManager =
                            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        val camList: Array<String>? = manager.getCameraIdList()
                        if (camList != null)
                        {
                            if (camList.size >= 1) {
                                val characteristicsBack: CameraCharacteristics? =
                                    manager.getCameraCharacteristics(camList[0])
                                val backSupportLevel = if(characteristicsBack!=null)
                                    characteristicsBack.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
                                else
                                    CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                                // Only FULL and LEVEL_3 count as supported here; LIMITED does not.
                                backSupported =
                                    backSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || backSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3

                                // the front camera is only queried when the back one is not supported
                                if (backSupported || camList.size < 2) {
                                    bSupported = backSupported
                                } else {
                                    val characteristicsFront: CameraCharacteristics? =
                                        manager.getCameraCharacteristics(camList[1])
                                    val frontSupportLevel = if (characteristicsFront != null)
                                        characteristicsFront.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
                                    else
                                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                                    var frontSupported =
                                        frontSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || frontSupportLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3
                                    bSupported = backSupported || frontSupported
                                }
                            } else {
                                bSupported = true
                            }
                        } else {
                            bSupported = true
                        }
                    } catch (ex: Exception) {
                        Log.e("motiondetectionTAG", "BVRCameraManager::" + ex.toString())
                        bSupported = false
                    }

                    // "chkallowsnapshot" is set to false in both outcomes; only "chkcamera2"
                    // depends on the check.
                    if (bSupported) {
                        editor.putBoolean("chkcamera2", true)
                        editor.putBoolean("chkallowsnapshot", false)
                    } else {
                        editor.putBoolean("chkcamera2", false)
                        editor.putBoolean("chkallowsnapshot", false)
                    }
                }
                // All keys are written together in one synchronous commit.
                editor.commit()
            } else {
                prefs.getBoolean("IsLegacy", true)
            }
        }
    }

}
