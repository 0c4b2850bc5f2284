/*
 * Drives the settings screens the way a user would, under Robolectric. setUp registers a back and
 * a front camera with output sizes, registers a camcorder profile for the back one, grants CAMERA
 * and shows SettingsFragment in a bare AppCompatActivity. The helpers shown, open, pref, choose
 * and back idle the main looper or pop the back stack, so every lookup reads the screen currently
 * displayed. Tests change values, then check on-screen summaries, visibility and enabled state,
 * and the stored default SharedPreferences. One test also reads the stored values back through
 * CameraFixture.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.selvitro.motiondetectionultimate.Settings.AboutPreferencesFragment;
import com.selvitro.motiondetectionultimate.Settings.AudioSensorFragment;
import com.selvitro.motiondetectionultimate.Settings.DrivePreferencesFragment;
import com.selvitro.motiondetectionultimate.Settings.MotionPreferencesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Rebuilt for every test by setUp, so the fragment back stack starts empty each time.
     */
    AppCompatActivity activity;
    /**
     * This is the default preference store. Tests read it to see what the screens saved, and write
     * it directly to set up a state before a screen is rebuilt.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric grants no runtime permissions by default, so CAMERA is granted before any
        // screen is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The back camera gets output sizes for three formats and a list of autofocus modes. The
        // resolution entries checked in the first test come from cameras set up like this.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1920, 1080)).addOutputSize(35, new Size(640, 480))
                .addOutputSize(0x22, new Size(1920, 1080)).build());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        // The front camera gets only 1280x720 sizes and no autofocus modes.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1280, 720)).addOutputSize(0x22, new Size(1280, 720)).build());
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // The ids "0" and "1" are the values listprefCamera stores. The tests expect "0" to show
        // as "Main" and "1" as "Selfie".
        shadowOf(cameras).addCamera("0", back);
        shadowOf(cameras).addCamera("1", front);
        // The same profile is registered for camera 0 under both QUALITY_HIGH and QUALITY_1080P.
        // Camera 1 has no profile.
        CamcorderProfile hd = ShadowCamcorderProfile.createProfile(0, 0, 2, 2, 30, 8000000, 2, 1920, 1080, 3, 96000, 2);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, hd);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, hd);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume before a fragment is added.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // commitNow runs the transaction synchronously, so pref can find root keys as soon as
        // setUp returns. android.R.id.content is the activity's own content frame.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitNow();
    }

    PreferenceFragmentCompat shown() {
        // Idling first lets posted work finish, such as a fragment transaction started by a click
        // or an update after a value change. The cast then throws if the content frame holds a
        // non-preference fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Clicking a preference that names a fragment replaces the displayed screen. The caller gets
     * that new screen once the looper has run the transaction.
     */
    PreferenceFragmentCompat open(String key) {
        shown().findPreference(key).performClick();
        return shown();
    }

    <T extends Preference> T pref(String key) {
        // The target type is taken from the caller. For example, ListPreference list = pref(key)
        // throws ClassCastException at the assignment if the key belongs to another kind of
        // preference, and any caller gets NullPointerException if the key is absent.
        return shown().findPreference(key);
    }

    void choose(String key, String value) {
        ListPreference list = pref(key);
        // setValue stores the value directly without going through callChangeListener, unlike a
        // tap in the list dialog. Idling afterwards lets any work posted in response run before
        // the caller asserts.
        list.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void back() {
        // Pops the sub-screen synchronously so the next open call finds the root keys again. This
        // assumes open put the sub-screen on the back stack.
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void eachScreenOpensFromTheRoot_andKeepsWhatIsChanged() {
        assertEquals("Main", pref("listprefCamera").getSummary());
        // With the cameras registered in setUp, the resolution list must have at least one entry.
        assertTrue(((ListPreference) pref("listprefResolutions")).getEntries().length > 0);

        assertTrue(open("prefMotiongroup") instanceof MotionPreferencesFragment);
        choose("settings_motion_algorithm", "3");
        choose("listMotionPixelThreashold", "40");
        // The summary for stored value "3" must be the fourth entry label, not the raw value.
        assertEquals(((ListPreference) pref("settings_motion_algorithm")).getEntries()[3], pref("settings_motion_algorithm").getSummary());
        back();
        assertTrue(open("prefAudioSensorgroup") instanceof AudioSensorFragment);
        choose("settings_audio_sensor_threshold", "6");
        // Unlike the algorithm list, this summary is the raw stored value "6".
        assertEquals("6", pref("settings_audio_sensor_threshold").getSummary());
        back();
        assertTrue(open("prefDrivegroup") instanceof DrivePreferencesFragment);
        choose("settings_drive_image_timeout", "5000");
        // Stored value "5000" must show as the text "5 seconds".
        assertEquals("5 seconds", pref("settings_drive_image_timeout").getSummary());
        back();
        assertTrue(open("prefAboutgroup") instanceof AboutPreferencesFragment);
        assertEquals("1.0", pref("pref_version_number").getSummary());
        pref("permission_privacy_declaration").performClick();
        // getNextStartedActivity returns the intent Robolectric recorded when the click started an
        // activity.
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the camera screen reads them
        CameraFragment camera = new CameraFixture().getFragment();
        // Each value chosen as a string above must come back as a number: "3" as 3, "40" as 40 and
        // "5000" as 5000. The audio threshold stays a string in the fragment's preferences.
        assertEquals(3, camera.getMotiondetectionalgo());
        assertEquals(40, camera.getMotionPixelThreashold());
        assertEquals(5000, camera.getTimeoutBetweenUpload());
        assertEquals("6", camera.getMSharedPreferences().getString("settings_audio_sensor_threshold", "0"));
    }

    @Test
    public void resetRestoresTheDefaults() {
        choose("listprefOrientation", "270");
        ((SwitchPreferenceCompat) pref("checkBoxNightVision")).performClick();
        // These two values are written straight into storage rather than through a screen, and
        // commit() makes them visible at once. This checks that the reset also covers keys it did
        // not see change on screen.
        prefs.edit().putString("settings_motion_algorithm", "5").putInt("ZoomPreviewMax", 3).commit();
        assertEquals("Night vision enabled", pref("checkBoxNightVision").getSummary());
        // The reset button starts hidden and is shown only after chkReset is switched on.
        assertFalse(pref("btnReset").isVisible());
        ((SwitchPreferenceCompat) pref("chkReset")).performClick();
        assertTrue(pref("btnReset").isVisible());

        pref("btnReset").performClick();
        // After the reset, orientation is back to "90", the algorithm to "0", ZoomPreviewMax to 8
        // and the camera to "0". chkReset is unchecked and the button hidden again.
        assertEquals("90", prefs.getString("listprefOrientation", null));
        assertFalse(prefs.getBoolean("checkBoxNightVision", false));
        assertEquals("0", prefs.getString("settings_motion_algorithm", null));
        assertEquals(8, prefs.getInt("ZoomPreviewMax", 0));
        assertEquals("0", prefs.getString("listprefCamera", null));
        assertFalse(((SwitchPreferenceCompat) pref("chkReset")).isChecked());
        assertFalse(pref("btnReset").isVisible());
        assertEquals("Disabled", pref("checkBoxNightVision").getSummary());
    }

    @Test
    public void cameraListThatCannotBeMade_resetsOnce_andTheScreenOpens() {
        // a camera whose id is not a number: the camera list cannot be built
        CameraCharacteristics usb = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(usb).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_EXTERNAL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("usb", usb);
        // Removing CameraIdsListKey makes the rebuilt screen derive the camera list again.
        // Orientation "270" makes the reset that the test expects visible.
        prefs.edit().remove("CameraIdsListKey").putString("listprefOrientation", "270").commit();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitNow();
        // The stored orientation returning to "90" shows that the reset ran. The next line shows
        // that the screen still built.
        assertEquals("90", prefs.getString("listprefOrientation", null));
        assertNotNull(pref("listprefCamera"));
    }

    @Test
    public void sdCardFolder_isPickedOnceExplained_andCancellingTurnsTheSwitchOff() {
        ((SwitchPreferenceCompat) pref("checkBoxSaveOnExternalMediaStore")).performClick();
        ((SwitchPreferenceCompat) pref("checkBoxSaveOnExternal")).performClick();
        // the explanation comes first, once
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the folder picker launch that was posted by the dialog click actually start.
        shown();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ADCIM");
        // Delivering RESULT_OK with a tree URI stands in for the user picking a folder. The URI
        // must then be stored as text under UriDir.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString("UriDir", ""));
        // The MediaStore switch turned on at the start of the test must be off once an SD card
        // folder is picked.
        assertFalse(prefs.getBoolean("checkBoxSaveOnExternalMediaStore", true));
        shown();
        assertTrue(pref("application_reselectdirectory").isVisible());

        // the folder button opens the picker again; cancelling it turns saving on the SD card off
        pref("application_reselectdirectory").performClick();
        // A cancelled picker with no data must turn the SD card switch off, both in storage and on
        // screen, and hide the folder button.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("checkBoxSaveOnExternal", true));
        assertFalse(((SwitchPreferenceCompat) pref("checkBoxSaveOnExternal")).isChecked());
        assertFalse(pref("application_reselectdirectory").isVisible());
    }

    @Test
    public void cameraChoice_setsOrientationAndKeepsAutofocusPerCamera() {
        choose("listprefAutoFocusMode", "auto");
        // The autofocus choice is stored under a key ending in the camera id, here
        // AFSelectedProfile0 for camera "0".
        assertEquals("auto", prefs.getString("AFSelectedProfile0", null));
        choose("listprefCamera", "1");
        assertEquals("Selfie", pref("listprefCamera").getSummary());
        // Picking camera "1" must set orientation "270", and its autofocus list must show
        // "continuous-video".
        assertEquals("270", prefs.getString("listprefOrientation", null));
        assertEquals("continuous-video", ((ListPreference) pref("listprefAutoFocusMode")).getValue());
        choose("listprefCamera", "0");
        assertEquals("90", prefs.getString("listprefOrientation", null));
        // Switching back to camera "0" sets orientation "90" and restores "auto" from
        // AFSelectedProfile0.
        assertEquals("auto", ((ListPreference) pref("listprefAutoFocusMode")).getValue());
    }

    @Test
    public void typedSensitivity_isKeptOnlyFrom1To20000() {
        open("prefMotiongroup");
        EditTextPreference typed = pref("sensetivity_number");
        typed.setText("20000");
        // An accepted typed value is stored as an int under the seek bar's key, and the seek bar
        // shows it.
        assertEquals(20000, prefs.getInt("settings_motionsensetive2", 0));
        assertEquals(20000, ((SeekBarPreference) pref("settings_motionsensetive2")).getValue());
        // "0" and "20001" fall just outside 1 to 20000, and "abc" is not a number. Each must raise
        // the same toast and leave the stored 20000 unchanged.
        for (String wrong : new String[]{"0", "20001", "abc"}) {
            typed.setText(wrong);
            assertEquals("Value must be between 0 and 20,000", ShadowToast.getTextOfLatestToast());
            assertEquals(20000, prefs.getInt("settings_motionsensetive2", 0));
        }
    }

    @Test
    public void withoutThePurchase_premiumSwitchesAreLocked() {
        // IsEx is written before the fragment is rebuilt, so the new screens read it as false.
        prefs.edit().putBoolean("IsEx", false).commit();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitNow();
        assertEquals("Available on premium (remove ads)", pref("checkBoxSaveOnExternalMediaStore").getSummary());
        assertFalse(pref("application_reselectdirectory").isVisible());
        assertFalse(pref("checkBoxSaveOnExternalMediaStore").isEnabled());
        assertFalse(pref("checkBoxSaveOnExternal").isEnabled());
        open("prefMotiongroup");
        assertFalse(pref("chkmotionrecordvideo").isEnabled());
        assertFalse(pref("chkopencvfacedetectionenabled").isEnabled());
        back();
        open("prefDrivegroup");
        assertFalse(pref("checkBoxBackupGoogleDriveVideos").isEnabled());
        // On the Drive screen only the video backup switch is locked; the image backup switch
        // stays enabled.
        assertTrue(pref("checkBoxBackupGoogleDriveImages").isEnabled());
    }
}
