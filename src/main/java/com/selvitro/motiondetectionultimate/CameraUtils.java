/*
 * Reports whether either camera id "0" or "1" runs at the LEGACY camera2 hardware level. Missing
 * characteristics count as LEGACY, and any exception makes the answer false.
 */
package com.selvitro.motiondetectionultimate;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class CameraUtils {
    public static boolean IsLegacy(Context context) {
        try {
            CameraManager cM = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            cM.getCameraIdList();

            // Camera "0" is taken as the back camera and "1" as the front camera.
            CameraCharacteristics cC = cM.getCameraCharacteristics("0");

            int backSupport = cC == null
                    ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    : cC.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            cC = cM.getCameraCharacteristics("1");

            int frontSupport = cC == null
                    ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    : cC.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            if (backSupport == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ||
                    frontSupport == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                return true;
            else
                return false;
        } catch (Exception e) {
            // An id the device lacks, such as "1" on a phone with one camera, makes
            // getCameraCharacteristics throw. The result is then false even when camera "0" is
            // LEGACY.
            return false;
        }
    }
}
