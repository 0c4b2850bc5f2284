/*
 * Turns a device's Camera2 data into stored choices: a labelled camera list with a default camera
 * id, and lists of video qualities, JPEG picture qualities, motion-picture sizes and autofocus
 * modes. Each list is built from CameraCharacteristics stream sizes and CamcorderProfile data,
 * serialized, and written to SharedPreferences under a fixed key. A default selection is written
 * only when none is stored yet. InitCamera must run first, because it loads manager and
 * characteristicsCamera2 for strCameraID, and the Reload methods read both with !!. CloseCamera
 * drops them again, and GetSelfieCameraId replaces the cached characteristics with those of the id
 * it checks.
 */
package com.selvitro.motiondetectionultimate.Camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.preference.PreferenceManager
import com.selvitro.motiondetectionultimate.MotionApplication

/**
 * The Context!! means a null context throws as soon as the object is constructed, before any
 * camera work begins.
 */
class BVRCamera2APIManager(context: Context?) : BVRCameraManager(context!!) {
    /**
     * Characteristics of the current camera. InitCamera loads them for strCameraID, and
     * GetSelfieCameraId overwrites them for whatever id it tests. Several methods read this field
     * with !!, so it must be loaded before ReloadPictureResolutionForCamera,
     * ReloadResolutionForCamera or GetCamera2APISupportedAutoFocus run.
     */
    var characteristicsCamera2: CameraCharacteristics? = null
    /**
     * Camera service handle. Several methods create it lazily and CloseCamera sets it to null.
     * ReloadAutofocusForCamera reads it with !!, so that method depends on an earlier InitCamera,
     * GetSelfieCameraId or GetCameraListFirstTime call.
     */
    var manager: CameraManager? = null

    init {
        // IsCamera2 is an inherited flag, and this subclass marks itself with it at construction.
        IsCamera2 = true
    }

    /**
     * Linear scan that stops at the first equal element; an empty array yields false. It gives the
     * same result as CheckIsExists, and ReloadAutofocusForCamera is the caller that uses this one.
     */
    fun ArrayContains(arr: IntArray, number: Int): Boolean {
        var found = false
        var i = 0
        while (i < arr.size) {
            if (arr[i] == number) {
                found = true
                break
            }
            i++
        }
        return found
    }

    /**
     * Returns true on the first equal element and false for an empty array. Both
     * ChooseBestFocusMode variants rely on it.
     */
    fun CheckIsExists(searchArray: IntArray, number: Int): Boolean {
        for (defaultValue in searchArray) {
            if (defaultValue == number) return true
        }
        return false
    }

    /**
     * Offers one exact width-by-height size as an extra video quality entry under the given key.
     * Candidates are the MediaRecorder output sizes, or SurfaceTexture sizes when the first list
     * is null. The result is null when neither list exists or no size matches. Example: 1600, 1200
     * and key 2005 with 1600x1200 listed yields description "Beta 1600x1200", height 1200, width
     * 1600.
     */
    fun CheckSpecific(id: Int, characteristics: CameraCharacteristics, width: Int, height: Int, _key: Int): CameraQualityItem? {
        var best: Size? = null
        val map_configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // map_configs!! throws when the characteristics carry no stream configuration map.
        var output_sizes = map_configs!!.getOutputSizes(MediaRecorder::class.java)
        if (output_sizes == null) output_sizes = map_configs.getOutputSizes(SurfaceTexture::class.java)
        if (output_sizes == null) return null
        var camcorder_profile: CamcorderProfile? = null
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) camcorder_profile =
            CamcorderProfile.get(id, CamcorderProfile.QUALITY_1080P)
        // This check runs after the 1080P check, so when a camera has both profiles QUALITY_HIGH
        // is the one kept.
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) camcorder_profile =
            CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
        for (size in output_sizes) {
            // Both dimensions must match, so a size listed as 1200x1600 does not satisfy a request
            // for 1600x1200.
            if (height == size.height && width == size.width) {
                best = size
                break
            }
        }
        return if (best != null) {
            val _description = "Beta " + width + "x" + height
            // fails when the camera has no camcorder profile
            camcorder_profile!!.videoFrameRate
            // The constructor takes height before width, and the same order is used at every
            // construction site in this class.
            CameraQualityItem(
                _key,
                _description,
                best.height,
                best.width
            )
        } else null
    }

    /**
     * Sets CONTROL_AF_MODE to the first available mode in the order continuous picture, continuous
     * video, auto, off. If the camera reports none of these, the builder keeps whatever AF mode it
     * already had. A null characteristics object or a missing mode list throws at the !!.
     */
    fun ChooseBestFocusMode(builder: CaptureRequest.Builder, characteristicsCamera2: CameraCharacteristics?) {
        val aviable = characteristicsCamera2!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        if (CheckIsExists(aviable!!, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE))   //Аутофокусировка смартфона камеры постоянно работает*
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_AUTO))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_OFF))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
    }

    /**
     * Same search as ChooseBestFocusMode with a video-first order: continuous video, auto,
     * continuous picture, then off. It has the same throwing behaviour on null characteristics or
     * a missing mode list.
     */
    fun ChooseBestFocusMode2(builder: CaptureRequest.Builder, characteristicsCamera2: CameraCharacteristics?) {
        val aviable = characteristicsCamera2!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        if (CheckIsExists(aviable!!, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_AUTO))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE))   //Аутофокусировка смартфона камеры постоянно работает*
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        else if (CheckIsExists(aviable, CaptureRequest.CONTROL_AF_MODE_OFF))
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
    }

    /**
     * Only drops the two cached references; no device handle is involved here. Afterwards, code
     * that reads characteristicsCamera2!! or manager!! throws until InitCamera runs again.
     */
    override fun CloseCamera() {
        manager = null
        characteristicsCamera2 = null
    }

    /**
     * Picks a small frame size for the given format. It tries 640x480, 720x480, 800x600, 1280x720
     * and 1920x1080 in that order, so the smallest listed candidate wins. If none of them is
     * listed it returns the first reported size, and it returns 640x480 when the format has no
     * sizes at all.
     */
    fun GetBestImageSizeCameraForMotion(characteristics: CameraCharacteristics, format: Int): Size {
        val output_sizes =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(format)
                ?: return Size(640, 480)
        // run only scopes the block; each return inside it leaves the whole method.
        run {
            if (SearchSize(640, 480, output_sizes)) return Size(640, 480)
            if (SearchSize(720, 480, output_sizes)) return Size(720, 480)
            if (SearchSize(800, 600, output_sizes)) return Size(800, 600)
            if (SearchSize(1280, 720, output_sizes)) return Size(1280, 720)
            // output_sizes[0] is simply the first size in the order the camera reports them, so
            // the fallback may be any resolution.
            return if (SearchSize(1920, 1080, output_sizes)) Size(1920, 1080) else Size(
                output_sizes[0].width,
                output_sizes[0].height
            )
        }
    }

    /**
     * Finds the largest-area size whose height/width ratio lies within 0.1 of
     * height_ratio/width_ratio. It skips the size equal to default_profile, so the result never
     * repeats the highest entry. Example: for 4:3 the target is 0.75; 720x480 gives 0.667, a
     * difference of 0.083, so it qualifies. For 16:9 the target is 0.5625, and the same size
     * misses by 0.104. The result is null when no size qualifies.
     */
    fun GetBestVideoSizeCamera2APIForRatio(id: Int, characteristics: CameraCharacteristics, width_ratio: Int, height_ratio: Int, _key: Int,
                                           default_profile: CameraQualityItem): CameraQualityItem? {
        // The ratio is height over width, so arguments 16 and 9 give 0.5625, which matches
        // landscape sizes such as 1920x1080 exactly.
        val target_ratio = height_ratio.toDouble() / width_ratio.toDouble()
        var best: Size? = null
        val map_configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        var output_sizes = map_configs!!.getOutputSizes(MediaRecorder::class.java)
        if (output_sizes == null) {
            Log.e("motiondetectionTAG", "MediaRecorder.class is NULL")
            output_sizes = map_configs.getOutputSizes(SurfaceTexture::class.java)
        }
        if (output_sizes == null) return null
        var i = 1
        while (i < output_sizes.size) {
            Log.e("motiondetectionTAG", "GetBestVideoSizeCamera2APIForRatio::Params:" + output_sizes[i].width + " h:" + output_sizes[i].height)
            i++
        }
        var camcorder_profile: CamcorderProfile? = null
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) camcorder_profile =
            CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
        for (size in output_sizes) {
            // PopulateCamera2APIParams passes its highest entry here, so that exact size is
            // excluded from every ratio search.
            if (default_profile.Height == size.height && default_profile.Width == size.width) continue
            val size_ratio = size.height.toDouble() / size.width
            if (Math.abs(size_ratio - target_ratio) < 0.1) {
                // The strict greater-than keeps the earlier size when two candidates have the same
                // area.
                if (best == null) best = size else if (size.width * size.height > best.width * best.height) best = size
            }
        }
        return if (best != null) {
            // Example: arguments 4 and 3 with best size 1440x1080 give "Beta 4:3(1440x1080)".
            val _description = "Beta " + width_ratio + ":" + height_ratio + "(" + best.width + "x" + best.height + ")"
            // fails when the camera has no camcorder profile
            camcorder_profile!!.videoFrameRate
            CameraQualityItem(
                _key,
                _description,
                best.height,
                best.width
            )
        } else null
    }

    /**
     * Returns the largest-area size as the entry keyed 2001, with description "Highest Beta(W x
     * H)". Ties keep the earlier size. The item carries only the key and the description, and an
     * empty array throws at output_sizes[0].
     */
    fun GetBetaPictureSizeCamera2API(output_sizes: Array<Size>): CameraPictureQualityItem {
        var index_perfect: Size
        val index_perfect_height: Int
        val index_perfect_width: Int
        index_perfect = output_sizes[0]
        for (i in 1 until output_sizes.size) {
            if (output_sizes[i].width * output_sizes[i].height > index_perfect.width * index_perfect.height)
                index_perfect = output_sizes[i]
        }
        val Description = "Highest Beta(" + index_perfect.width + " x " + index_perfect.height + ")"
        index_perfect_height = index_perfect.height
        index_perfect_width = index_perfect.width
        return CameraPictureQualityItem(
            2001,
            Description
        )
    }

    fun GetCamera2APISupportedAutoFocus(): Array<CameraAutofocusItem>? {
        return try {
            // characteristicsCamera2!! throws when nothing is loaded; the catch below then logs
            // the error and the method returns null.
            val afAvailableModes = characteristicsCamera2!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            val final_sizes: ArrayList<CameraAutofocusItem> = ArrayList()
            // The string keys equal the numeric values of the CameraMetadata CONTROL_AF_MODE
            // constants, from off as 0 through EDOF as 5. This lets a stored selection be compared
            // with the mode integers the camera reports.
            val afAvailableModes2 = HashMap<String, String>()
            afAvailableModes2["3"] = "Continuous video"
            afAvailableModes2["4"] = "Continuous picture"
            afAvailableModes2["5"] = "EOF"
            afAvailableModes2["1"] = "Auto"
            afAvailableModes2["0"] = "Off"
            afAvailableModes2["2"] = "Macro"
            // A list with a single mode, or none at all, collapses to one "Off" entry, whatever
            // that single mode is.
            if (afAvailableModes != null && afAvailableModes.size > 1) {
                for (i in afAvailableModes.indices) {
                    // Each reported mode becomes one entry, in the order the camera lists them.
                    // Values outside the six known constants add nothing.
                    when (afAvailableModes[i]) {
                        CameraMetadata.CONTROL_AF_MODE_OFF -> final_sizes.add(
                            CameraAutofocusItem(
                                "0",
                                afAvailableModes2["0"]
                            )
                        )
                        CameraMetadata.CONTROL_AF_MODE_AUTO -> final_sizes.add(
                            CameraAutofocusItem(
                                "1",
                                afAvailableModes2["1"]
                            )
                        )
                        CameraMetadata.CONTROL_AF_MODE_MACRO -> final_sizes.add(
                            CameraAutofocusItem(
                                "2",
                                afAvailableModes2["2"]
                            )
                        )
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> final_sizes.add(
                            CameraAutofocusItem(
                                "3",
                                afAvailableModes2["3"]
                            )
                        )
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> final_sizes.add(
                            CameraAutofocusItem(
                                "4",
                                afAvailableModes2["4"]
                            )
                        )
                        CameraMetadata.CONTROL_AF_MODE_EDOF -> final_sizes.add(
                            CameraAutofocusItem(
                                "5",
                                afAvailableModes2["5"]
                            )
                        )
                        else -> afAvailableModes[i].toString()
                    }
                }
            } else final_sizes.add(CameraAutofocusItem("0", afAvailableModes2["0"]))
            final_sizes.toTypedArray()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "BVRCamera2APIManager:GetCamera2APISupportedAutoFocus:$e")
            null
        }
    }

    /**
     * Builds the labelled camera list and, as a side effect, writes a default camera id under
     * "listprefCamera". Labels depend on visiting order. The first back camera is "Main" and later
     * ones are "Main Wide"; the first front camera is "Selfie" and later ones are "Selfie Wide".
     * External cameras are "External", "External 1", and so on, and any other facing is "Other".
     * Each CameraItem uses id.toInt(), so camera ids are expected to be numeric strings.
     */
    override fun GetCameraListFirstTime(): Array<CameraItem> {
        val camera_list = ArrayList<CameraItem>()
        // Inherited context and preferences are filled lazily; the application-wide context is
        // used when none was supplied.
        if (mContext == null) mContext = MotionApplication.context
        if (mSharedPreferences == null) mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext!!)
        if (manager == null) manager = mContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val camera_ids = manager!!.cameraIdList
            var main_added = false
            var selfie_added = false
            // set once a back camera has been stored as the default camera
            var camera_profile_set = false
            var selfie_found = false
            var external_count = 0
            var camera_index = 0
            val camera_count = camera_ids.size
            // Ids are visited in the order cameraIdList returns them, and that order decides both
            // the labels and the stored default.
            while (camera_index < camera_count) {
                val id = camera_ids[camera_index]
                val characteristics = manager!!.getCameraCharacteristics(id)
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                    // The two branches differ only in the API 28+ label "Main Wide ", which
                    // carries a trailing space.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (!main_added) {
                            camera_list.add(CameraItem(id.toInt(), "Main"))
                            main_added = true
                        } else {
                            camera_list.add(CameraItem(id.toInt(), "Main Wide "))
                        }
                    } else {
                        if (!main_added) {
                            camera_list.add(CameraItem(id.toInt(), "Main"))
                            main_added = true
                        } else {
                            camera_list.add(CameraItem(id.toInt(), "Main Wide"))
                        }
                    }
                    // The first back camera is latched as the default, and no later camera of any
                    // facing overwrites it.
                    if (!camera_profile_set) {
                        camera_profile_set = true
                        mSharedPreferences!!.edit().putString("listprefCamera", id).commit()
                    }
                } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28+ a front camera writes its id only while no back camera has
                        // been seen, and it does not latch. A later back camera therefore replaces
                        // it: ids "1" front then "0" back leave "0" stored. On older API levels
                        // front cameras never write the default.
                        if (!camera_profile_set) {
                            mSharedPreferences!!.edit().putString("listprefCamera", id).commit()
                        }
                        if (selfie_added) {
                            camera_list.add(CameraItem(id.toInt(), "Selfie Wide"))
                        } else {
                            camera_list.add(CameraItem(id.toInt(), "Selfie"))
                            selfie_added = true
                        }
                    } else {
                        if (selfie_added) {
                            camera_list.add(CameraItem(id.toInt(), "Selfie Wide"))
                        } else {
                            camera_list.add(CameraItem(id.toInt(), "Selfie"))
                            selfie_added = true
                        }
                    }
                    selfie_found = true
                } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_EXTERNAL) {
                    // An external camera writes its id only before any back or front camera has
                    // been seen, so a device whose only camera is external "2" stores "2". A later
                    // back camera, or on API 28+ a later front camera, still overwrites it.
                    if (!camera_profile_set && !selfie_found) {
                        mSharedPreferences!!.edit().putString("listprefCamera", id).commit()
                    }
                    if (external_count == 0) {
                        camera_list.add(CameraItem(id.toInt(), "External"))
                    } else {
                        camera_list.add(CameraItem(id.toInt(), "External $external_count"))
                    }
                    external_count++
                } else camera_list.add(CameraItem(id.toInt(), "Other"))
                camera_index++
            }
        } catch (e: CameraAccessException) {
            // Only CameraAccessException is caught. The cameras added before the failure are still
            // returned, and a NumberFormatException from toInt propagates to the caller.
            Log.e("motiondetectionTAG", "" + e)
        }
        return camera_list.toTypedArray()
    }

    /**
     * Picks the default picture selection for strCameraID: the largest JPEG size, returned as the
     * 2001 entry. The result is null when the characteristics cannot be read. A missing JPEG size
     * list throws at output_sizes!!.
     */
    fun GetInitProfilePictureForCamera(): CameraPictureQualityItem? {
        // A fresh CameraManager is fetched instead of the cached field, so this works even after
        // CloseCamera.
        val manager = mContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics: CameraCharacteristics?
        characteristics = try {
            manager.getCameraCharacteristics(strCameraID)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "" + ex)
            return null
        }
        val profiles = HashMap<Int, String?>()
        profiles[CamcorderProfile.QUALITY_HIGH] = "Highest"
        profiles[CamcorderProfile.QUALITY_2160P] = "4K UHD(3840 x 2160)"
        profiles[CamcorderProfile.QUALITY_QVGA] = "QVGA(320 x 240)"
        profiles[CamcorderProfile.QUALITY_1080P] = "Full HD(1920 x 1080)"
        profiles[CamcorderProfile.QUALITY_720P] = "HD(1280 x 720)"
        profiles[CamcorderProfile.QUALITY_480P] = "480p(720 x 480)"
        profiles[CamcorderProfile.QUALITY_CIF] = "cif(352 x 288)"
        profiles[CamcorderProfile.QUALITY_QCIF] = "qcif(176 x 144)"
        profiles[2001] = "Beta"
        val final_sizes = ArrayList<CameraPictureQualityItem?>()
        val map_configs = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val output_sizes = map_configs!!.getOutputSizes(ImageFormat.JPEG)
        return GetBetaPictureSizeCamera2API(output_sizes!!)
    }

    /**
     * The default motion-picture selection uses YUV_420_888 sizes. 640x480 (QUALITY_VGA) is
     * preferred over 720x480 (QUALITY_480P), and the result is null when neither is listed.
     */
    fun GetInitProfilePictureMotionForCamera(): CameraPictureQualityItem? {
        // As in GetInitProfilePictureForCamera, a fresh CameraManager is used, so the cached field
        // does not need to be set.
        val manager = mContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics: CameraCharacteristics?
        characteristics = try {
            manager.getCameraCharacteristics(strCameraID)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "" + ex)
            return null
        }
        val profiles = HashMap<Int, String?>()
        profiles[CamcorderProfile.QUALITY_480P] = "480p(720 x 480)"
        profiles[CamcorderProfile.QUALITY_VGA] = "480p(640 x 480)"
        val final_sizes = ArrayList<CameraPictureQualityItem?>()
        val map_configs = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // SearchSize takes a non-null array, so a camera that reports no YUV_420_888 sizes makes
        // the call below throw instead of returning false.
        val output_sizes = map_configs!!.getOutputSizes(ImageFormat.YUV_420_888)
        if (SearchSize(640, 480, output_sizes)) return CameraPictureQualityItem(
            CamcorderProfile.QUALITY_VGA,
            profiles[CamcorderProfile.QUALITY_VGA]
        )
        return if (SearchSize(720, 480, output_sizes)) CameraPictureQualityItem(
            CamcorderProfile.QUALITY_480P,
            profiles[CamcorderProfile.QUALITY_480P]
        ) else null
    }

    /**
     * Prefers large JPEG sizes in the order 1920x1080, 1280x720, 640x480, 720x480, 800x600. It
     * falls back to the first reported size, and returns 640x480 when there are no JPEG sizes. The
     * format is always JPEG; no format argument is taken.
     */
    fun GetLaregerImageSizeCameraForFormat(characteristics: CameraCharacteristics): Size {
        val output_sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(ImageFormat.JPEG)
        return if (output_sizes == null) Size(640, 480) else {
            if (SearchSize(1920, 1080, output_sizes)) return Size(1920, 1080)
            if (SearchSize(1280, 720, output_sizes)) return Size(1280, 720)
            if (SearchSize(640, 480, output_sizes)) return Size(640, 480)
            if (SearchSize(720, 480, output_sizes)) return Size(720, 480)
            if (SearchSize(800, 600, output_sizes)) return Size(800, 600)
            Size(output_sizes[0].width, output_sizes[0].height)
        }
    }

    /**
     * Returns true when the given camera id faces front. It also stores that camera's
     * characteristics in characteristicsCamera2, replacing what InitCamera loaded. Checking a
     * different id therefore changes what later Reload calls read. Any exception gives false.
     */
    fun GetSelfieCameraId(id: Int): Boolean {
        return try {
            if (manager == null) manager = mContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            characteristicsCamera2 = manager!!.getCameraCharacteristics(id.toString())
            characteristicsCamera2!!.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT
        } catch (ex: CameraAccessException) {
            Log.e("motiondetectionTAG", "" + ex)
            false
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "" + ex)
            false
        }
    }

    /**
     * Loads manager and characteristicsCamera2 for strCameraID; the Reload methods depend on this.
     * Exceptions are swallowed, so characteristicsCamera2 keeps its previous value, possibly null.
     * The failure only shows when a later !! read throws.
     */
    override fun InitCamera() {
        try {
            manager = mContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            characteristicsCamera2 = manager!!.getCameraCharacteristics(strCameraID)
        } catch (e: CameraAccessException) {
            e.toString()
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Builds the video quality list for camera id and stores it serialized under
     * "CameraProfilesListKey". The list holds, in order: the entry for the size QUALITY_HIGH
     * resolves to, the remaining standard CamcorderProfile qualities, the largest stream size as
     * 2001, and the best 4:3, 16:9 and 1:1 sizes as 2002 to 2004. Exact 1600x1200, 2560x1920 and
     * 2560x1440 sizes follow as 2005 to 2007. It returns true once stored, and failures surface as
     * exceptions.
     */
    fun PopulateCamera2APIParams(characteristics: CameraCharacteristics, id: Int): Boolean {
        val final_sizes: ArrayList<CameraQualityItem>
        // Labels are keyed by CamcorderProfile quality constants, plus this class's own keys 2001
        // to 2007.
        val profiles = HashMap<Int, String>()
        profiles[CamcorderProfile.QUALITY_HIGH] = "Highest"
        profiles[CamcorderProfile.QUALITY_2160P] = "4K UHD(3840 x 2160)"
        profiles[CamcorderProfile.QUALITY_QVGA] = "QVGA(320 x 240)"
        profiles[CamcorderProfile.QUALITY_1080P] = "Full HD(1920 x 1080)"
        profiles[CamcorderProfile.QUALITY_720P] = "HD(1280 x 720)"
        profiles[CamcorderProfile.QUALITY_480P] = "480p(720 x 480)"
        profiles[CamcorderProfile.QUALITY_CIF] = "cif(352 x 288)"
        profiles[CamcorderProfile.QUALITY_QCIF] = "qcif(176 x 144)"
        profiles[2001] = "Beta"
        profiles[2002] = "Beta4on3"
        profiles[2003] = "Beta16on9"
        profiles[2004] = "Beta1on1"
        profiles[2005] = "Beta1600"
        profiles[2006] = "Beta2560x1920"
        profiles[2007] = "Beta2560x1440"
        // These flags record which standard quality has already come from QUALITY_HIGH, so the
        // second pass does not add it twice.
        var uhd_profile_added = false
        var full_hd_profile_added = false
        var hd_profile_added = false
        var _480P_profile_add = false
        var cif_profile_added = false
        var qvga_profile_added = false
        var qcif_profile_added = false
        final_sizes = ArrayList()
        // QUALITY_HIGH's frame size is mapped to the matching named quality, so its entry uses
        // that quality's key and label. Example: a QUALITY_HIGH of 1920x1080 adds key
        // QUALITY_1080P labelled "Full HD(1920 x 1080)" and sets full_hd_profile_added.
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) {
            val list = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
            val width = list.videoFrameWidth
            val height = list.videoFrameHeight
            if (height == 2160 && width == 3840) {
                // The dedicated profile's dimensions are preferred when that profile exists;
                // otherwise QUALITY_HIGH's own frame size is used under the same key. The same
                // pattern repeats for each standard size below.
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_2160P)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_2160P)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_2160P,
                            profiles[CamcorderProfile.QUALITY_2160P],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_2160P,
                            profiles[CamcorderProfile.QUALITY_2160P],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                uhd_profile_added = true
            } else if (height == 1080 && width == 1920) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_1080P)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_1080P,
                            profiles[CamcorderProfile.QUALITY_1080P],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_1080P,
                            profiles[CamcorderProfile.QUALITY_1080P],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                full_hd_profile_added = true
            } else if (height == 720 && width == 1280) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_720P)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_720P,
                            profiles[CamcorderProfile.QUALITY_720P],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_720P,
                            profiles[CamcorderProfile.QUALITY_720P],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                hd_profile_added = true
            } else if (height == 480 && width == 720) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_480P)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_480P,
                            profiles[CamcorderProfile.QUALITY_480P],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_480P,
                            profiles[CamcorderProfile.QUALITY_480P],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                _480P_profile_add = true
            } else if (height == 288 && width == 352) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_CIF)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_CIF)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_CIF,
                            profiles[CamcorderProfile.QUALITY_CIF],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_CIF,
                            profiles[CamcorderProfile.QUALITY_CIF],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                cif_profile_added = true
            } else if (height == 240 && width == 320) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QVGA)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QVGA)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_QVGA,
                            profiles[CamcorderProfile.QUALITY_QVGA],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_QVGA,
                            profiles[CamcorderProfile.QUALITY_QVGA],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                qvga_profile_added = true
            } else if (height == 144 && width == 176) {
                if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QCIF)) {
                    val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QCIF)
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_QCIF,
                            profiles[CamcorderProfile.QUALITY_QCIF],
                            profile.videoFrameHeight,
                            profile.videoFrameWidth
                        )
                    )
                } else {
                    final_sizes.add(
                        CameraQualityItem(
                            CamcorderProfile.QUALITY_QCIF,
                            profiles[CamcorderProfile.QUALITY_QCIF],
                            list.videoFrameHeight,
                            list.videoFrameWidth
                        )
                    )
                }
                qcif_profile_added = true
            } else {
                // A QUALITY_HIGH size that matches no standard quality keeps the QUALITY_HIGH key,
                // with its size in the label, for example "Highest (2560 x 1440)".
                val _description = "Highest (" + list.videoFrameWidth + " x " + list.videoFrameHeight + ")"
                final_sizes.add(
                    CameraQualityItem(
                        CamcorderProfile.QUALITY_HIGH,
                        _description,
                        list.videoFrameHeight,
                        list.videoFrameWidth
                    )
                )
            }
        }
        val map_configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val output_sizes = map_configs!!.getOutputSizes(MediaRecorder::class.java)
                ?: map_configs.getOutputSizes(SurfaceTexture::class.java)

        // Second pass: every standard quality the device supports and that was not added above, in
        // the order 2160P, 1080P, 720P, 480P, CIF, QVGA, QCIF.
        if (!uhd_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_2160P)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_2160P)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_2160P,
                    profiles[CamcorderProfile.QUALITY_2160P],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!full_hd_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_1080P)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_1080P,
                    profiles[CamcorderProfile.QUALITY_1080P],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!hd_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_720P)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_720P,
                    profiles[CamcorderProfile.QUALITY_720P],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!_480P_profile_add && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_480P)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_480P,
                    profiles[CamcorderProfile.QUALITY_480P],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!cif_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_CIF)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_CIF)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_CIF,
                    profiles[CamcorderProfile.QUALITY_CIF],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!qvga_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QVGA)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QVGA)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_QVGA,
                    profiles[CamcorderProfile.QUALITY_QVGA],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        if (!qcif_profile_added && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QCIF)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QCIF)
            final_sizes.add(
                CameraQualityItem(
                    CamcorderProfile.QUALITY_QCIF,
                    profiles[CamcorderProfile.QUALITY_QCIF],
                    default.videoFrameHeight,
                    default.videoFrameWidth
                )
            )
        }
        val map_configs_BETA = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // The same size source as CheckSpecific: MediaRecorder sizes, then SurfaceTexture sizes.
        var output_sizes_BETA = map_configs_BETA!!.getOutputSizes(MediaRecorder::class.java)
        if (output_sizes_BETA == null) output_sizes_BETA = map_configs_BETA.getOutputSizes(SurfaceTexture::class.java)
        var camcorder_profile: CamcorderProfile? = null
        val highest_item: CameraQualityItem
        // With no stream sizes, the highest entry falls back to QUALITY_HIGH labelled "Highest".
        // If that profile is missing too, the else branch runs and output_sizes_BETA!! throws.
        if (output_sizes_BETA == null && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) {
            val default = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
            highest_item = CameraQualityItem(
                CamcorderProfile.QUALITY_HIGH, "Highest", default.videoFrameHeight, default.videoFrameWidth
            )
        } else {
            var best_size = output_sizes_BETA!![0]
            Log.e("motiondetectionTAG", "GetBestVideoSizeCamera2API::Params:" + best_size.width + " h:" + best_size.height)
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) camcorder_profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
            // The largest area wins, and ties keep the earlier size.
            for (i in 1 until output_sizes_BETA.size) {
                Log.e("motiondetectionTAG", "GetBestVideoSizeCamera2API::Params:" + output_sizes_BETA[i].width + " h:" + output_sizes_BETA[i].height)
                if (output_sizes_BETA[i].width * output_sizes_BETA[i].height > best_size.width * best_size.height) best_size = output_sizes_BETA[i]
            }
            val _description = "Highest Beta(" + best_size.width + " x " + best_size.height + ")"
            // fails when the camera has no camcorder profile
            camcorder_profile!!.videoFrameRate
            highest_item = CameraQualityItem(
                2001, _description, best_size.height, best_size.width
            )
        }
        // highest_item is always added, then passed to every ratio search so that none of them
        // repeats its size.
        final_sizes.add(highest_item)
        val best_4on3 = GetBestVideoSizeCamera2APIForRatio(id, characteristics, 4, 3, 2002, highest_item)
        if (best_4on3 != null) final_sizes.add(best_4on3)
        val best_16on9 = GetBestVideoSizeCamera2APIForRatio(id, characteristics, 16, 9, 2003, highest_item)
        if (best_16on9 != null) final_sizes.add(best_16on9)
        val best_1on1 = GetBestVideoSizeCamera2APIForRatio(id, characteristics, 1, 1, 2004, highest_item)
        if (best_1on1 != null) final_sizes.add(best_1on1)
        // Each CheckSpecific call adds an entry only when that exact size is listed.
        val size1600_1200 = CheckSpecific(id, characteristics, 1600, 1200, 2005)
        if (size1600_1200 != null) final_sizes.add(size1600_1200)
        val size2560_1920 = CheckSpecific(id, characteristics, 2560, 1920, 2006)
        if (size2560_1920 != null) final_sizes.add(size2560_1920)
        val size2560_1440 = CheckSpecific(id, characteristics, 2560, 1440, 2007)
        if (size2560_1440 != null) final_sizes.add(size2560_1440)
        val camera_profiles = final_sizes.toTypedArray()
        return if (camera_profiles != null) {
            // commit writes synchronously, so the stored list is in place when this method
            // returns.
            mSharedPreferences!!.edit().putString("CameraProfilesListKey", serialize(camera_profiles)).commit()
            true
        } else false
    }

    /**
     * Builds the picture list from JPEG sizes. Each standard entry is added only when that exact
     * size is listed, from 3840x2160 down to 640x480. CamcorderProfile quality constants serve
     * only as keys, and 640x480 uses QUALITY_VGA. The list is stored under
     * "CameraProfilesPictureListKey".
     */
    fun PopulatePictureCamera2APIParams(characteristics: CameraCharacteristics): Boolean {
        val final_sizes: ArrayList<CameraPictureQualityItem>
        val profiles = HashMap<Int, String>()
        profiles[CamcorderProfile.QUALITY_HIGH] = "Highest"
        profiles[CamcorderProfile.QUALITY_2160P] = "4K UHD(3840 x 2160)"
        profiles[CamcorderProfile.QUALITY_QVGA] = "QVGA(320 x 240)"
        profiles[CamcorderProfile.QUALITY_1080P] = "Full HD(1920 x 1080)"
        profiles[CamcorderProfile.QUALITY_720P] = "HD(1280 x 720)"
        profiles[CamcorderProfile.QUALITY_480P] = "480p(720 x 480)"
        profiles[CamcorderProfile.QUALITY_VGA] = "480p(640 x 480)"
        profiles[CamcorderProfile.QUALITY_CIF] = "cif(352 x 288)"
        profiles[CamcorderProfile.QUALITY_QCIF] = "qcif(176 x 144)"
        profiles[2001] = "Beta"
        final_sizes = ArrayList()
        val map_configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // SearchSize takes a non-null array, so a camera without JPEG sizes throws on the first
        // check below.
        val output_sizes = map_configs!!.getOutputSizes(ImageFormat.JPEG)
        if (SearchSize(3840, 2160, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_2160P,
                profiles[CamcorderProfile.QUALITY_2160P]
            )
        )
        if (SearchSize(1920, 1080, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_1080P,
                profiles[CamcorderProfile.QUALITY_1080P]
            )
        )
        if (SearchSize(1280, 720, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_720P,
                profiles[CamcorderProfile.QUALITY_720P]
            )
        )
        if (SearchSize(720, 480, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_480P,
                profiles[CamcorderProfile.QUALITY_480P]
            )
        )
        if (SearchSize(640, 480, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_VGA,
                profiles[CamcorderProfile.QUALITY_VGA]
            )
        )
        // The largest JPEG size is always appended last, keyed 2001. Example: JPEG sizes
        // 4000x3000, 1920x1080 and 640x480 store 1080P, VGA and "Highest Beta(4000 x 3000)".
        final_sizes.add(GetBetaPictureSizeCamera2API(output_sizes))
        val camera_profiles = final_sizes.toTypedArray()
        return if (camera_profiles != null) {
            mSharedPreferences!!.edit().putString("CameraProfilesPictureListKey", serialize(camera_profiles)).commit()
            true
        } else false
    }

    /**
     * Builds the motion-picture list from YUV_420_888 sizes: 720x480 first, then 640x480, each
     * only if that exact size is listed. The list can be empty, and it is stored under
     * "CameraProfilesPictureMotionListKey". The default chosen in
     * GetInitProfilePictureMotionForCamera prefers 640x480 instead.
     */
    fun PopulatePictureMotionCamera2APIParams(characteristics: CameraCharacteristics): Boolean {
        val final_sizes: ArrayList<CameraPictureQualityItem>
        val profiles = HashMap<Int, String>()
        profiles[CamcorderProfile.QUALITY_480P] = "480p(720 x 480)"
        profiles[CamcorderProfile.QUALITY_VGA] = "480p(640 x 480)"
        profiles[CamcorderProfile.QUALITY_QVGA] = "QVGA(320 x 240)"
        final_sizes = ArrayList()
        val map_configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val output_sizes = map_configs!!.getOutputSizes(ImageFormat.YUV_420_888)
        if (SearchSize(720, 480, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_480P,
                profiles[CamcorderProfile.QUALITY_480P]
            )
        )
        if (SearchSize(640, 480, output_sizes)) final_sizes.add(
            CameraPictureQualityItem(
                CamcorderProfile.QUALITY_VGA,
                profiles[CamcorderProfile.QUALITY_VGA]
            )
        )
        val camera_profiles = final_sizes.toTypedArray()
        return if (camera_profiles != null) {
            mSharedPreferences!!.edit().putString("CameraProfilesPictureMotionListKey", serialize(camera_profiles)).commit()
            true
        } else false
    }

    /**
     * Stores the supported autofocus list and, only for keys that are absent, writes default
     * selections for video and image focus. Existing selections are never overwritten. The result
     * is true exactly when the supported list could be built; any exception gives false.
     */
    override fun ReloadAutofocusForCamera(): Boolean {
        return try {
            val params = GetCamera2APISupportedAutoFocus()
            // The list is written only when it was built; otherwise the previously stored list
            // stays.
            if (params != null) mSharedPreferences!!.edit().putString("CameraAutofocusListKey", serialize(params)).commit()
            var result = false
            var Key = GetCurrentKeyForCameraAndAPI("SelectedCameraAutofocusListKey")
            if (!mSharedPreferences!!.contains(Key)) {
                var BestValue: String? = null
                // manager!! and getCameraCharacteristics sit outside the inner try, so a missing
                // manager or an access failure reaches the outer catch and the method returns
                // false.
                val characteristics = manager!!.getCameraCharacteristics(strCameraID)
                try {
                    val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    if (modes != null) {
                        // Video default order: continuous video "3", auto "1", continuous picture
                        // "4", otherwise "0". This matches ChooseBestFocusMode2's priority, except
                        // that "0" is chosen even when off is not listed.
                        if (ArrayContains(modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) BestValue = "3" else if (ArrayContains(
                                modes, CameraMetadata.CONTROL_AF_MODE_AUTO
                            )
                        ) BestValue = "1" else if (ArrayContains(
                                modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                            )
                        ) BestValue = "4" else BestValue = "0"
                    } else BestValue = "0"
                } catch (ex: Exception) {
                    Log.e("motiondetectionTAG", "" + ex)
                    BestValue = null
                }
                // SharedPreferences treats putString with a null value as a removal, so after a
                // failed lookup the key stays absent and the default is computed again on the next
                // call.
                mSharedPreferences!!.edit().putString(Key, BestValue).commit()
            }
            Key = GetCurrentKeyForCameraAndAPI("SelectedCameraAutofocusImagesListKey")
            if (!mSharedPreferences!!.contains(Key)) {
                // The image default starts at continuous picture "4" and keeps it when that mode
                // is listed. Otherwise it falls back to auto "1", then continuous video "3", then
                // "0".
                var BestValue: String? = "4"
                val characteristics = manager!!.getCameraCharacteristics(strCameraID)
                try {
                    val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    if (modes != null) {
                        if (!ArrayContains(modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                            if (ArrayContains(modes, CameraMetadata.CONTROL_AF_MODE_AUTO)) BestValue = "1"
                            else if (ArrayContains(modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) BestValue = "3"
                            else BestValue = "0"
                        }
                    } else BestValue = "0"
                } catch (ex: Exception) {
                    Log.e("motiondetectionTAG", "" + ex)
                    BestValue = null
                }
                mSharedPreferences!!.edit().putString(Key, BestValue).commit()
            }
            // The result reflects only the supported list; the two default writes do not affect
            // it.
            if (params != null) result = true
            result
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "BVRCameraAPI2::$ex")
            false
        }
    }

    /**
     * Rebuilds the JPEG picture list from the cached characteristics. If no picture selection is
     * stored, it stores the key of GetInitProfilePictureForCamera's item, which is "2001". On an
     * exception it returns false, and the list may already have been written by then.
     */
    override fun ReloadPictureResolutionForCamera(): Boolean {
        return try {
            val result = PopulatePictureCamera2APIParams(characteristicsCamera2!!)
            val Key = GetCurrentKeyForCameraAndAPI("SelectedCameraProfilesPictureListKey")
            if (!mSharedPreferences!!.contains(Key)) {
                val profile_item = GetInitProfilePictureForCamera()
                if (profile_item != null) mSharedPreferences!!.edit().putString(Key, profile_item.Key.toString()).commit()
                // When the initial item is null this line throws, so the method returns false even
                // though the list was already saved.
                val d = profile_item!!.Description
            }
            result
        } catch (ex: Exception) {
            ex.toString()
            false
        }
    }

    /**
     * Stream sizes come from characteristicsCamera2, but CamcorderProfile data comes from camID,
     * so both are expected to describe the same camera. If no video selection is stored, the key
     * of the inherited GetInitProfileForCamera item is stored as a string. Exceptions give false.
     */
    override fun ReloadResolutionForCamera(): Boolean {
        return try {
            val result = PopulateCamera2APIParams(characteristicsCamera2!!, camID)
            val Key = GetCurrentKeyForCameraAndAPI("SelectedCameraProfilesListKey")
            if (!mSharedPreferences!!.contains(Key)) {
                val profile_item = GetInitProfileForCamera()
                if (profile_item != null) mSharedPreferences!!.edit().putString(Key, profile_item.Key.toString()).commit()
                val d = profile_item!!.Description
            }
            result
        } catch (ex: Exception) {
            ex.toString()
            false
        }
    }

    /**
     * Both width and height must match, so 480x640 does not match a request for 640x480. An empty
     * array gives false.
     */
    fun SearchSize(width: Int, height: Int, output_sizes: Array<Size>): Boolean {
        var i = 0
        while (i < output_sizes.size) {
            if (output_sizes[i].width == width && output_sizes[i].height == height) return true
            i++
        }
        return false
    }
}
