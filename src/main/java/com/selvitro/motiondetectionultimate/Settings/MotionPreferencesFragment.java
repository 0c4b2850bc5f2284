/*
 * Shows the motion-detection settings screen and keeps each preference's summary in line with its
 * stored value. onCreatePreferences loads the settings_motion XML and the default
 * SharedPreferences, then calls UpdateSummary. Between onResume and onPause the fragment listens
 * for preference changes. Its handler either plays a preview of the chosen alert sound or copies a
 * typed sensitivity number into the seek bar's key, then refreshes the summaries. The flag
 * IsReferenceChangedUpdating is set while a change is handled, so nested change callbacks and
 * summary refreshes return at once.
 */
package com.selvitro.motiondetectionultimate.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.selvitro.motiondetectionultimate.R;

/**
 * Receives change callbacks only while resumed, so a change made while paused gets no sound
 * preview, no sensitivity copy and no summary refresh from the handler.
 */
public final class MotionPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Both fields are set only in onCreatePreferences, so UpdateSummary and the change handler
	 * must not run before it.
	 */
	public Context mContext;
	public SharedPreferences mSharedPreferences;

	/**
	 * Guards against re-entrant summary updates while a preference change is being handled
	 */
	public boolean IsReferenceChangedUpdating = false;

	/**
	 * Shows the out-of-range message as a long toast, and logs it, only while the activity is
	 * attached and not finishing. A failure while building the toast is logged instead of thrown.
	 */
	public final void ToastMe(String s) {
		try {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				Toast.makeText(getContext(), "Value must be between 0 and 20,000", Toast.LENGTH_LONG).show();
				Log.e("motiondetectionTAG", "Value must be between 0 and 20,000");
			}
		} catch (Exception e) {
			Log.e("motiondetectionTAG", e.toString());
		}
	}

	/**
	 * Switch summaries are chosen from the boolean in mSharedPreferences, and list summaries come
	 * from the list's current entry label. Every key looked up here must exist in the loaded XML,
	 * because each result is used without a null check. The method returns at once while a change
	 * is being handled.
	 */
	public final void UpdateSummary() {
		if (IsReferenceChangedUpdating) return;
		SwitchPreferenceCompat chkmotionrecordvideo = findPreference("chkmotionrecordvideo");
		Boolean chkBoxchkmotionrecordvideo = mSharedPreferences.getBoolean("chkmotionrecordvideo", false);
		chkmotionrecordvideo.setSummary(chkBoxchkmotionrecordvideo ? getString(R.string.settings_motion_record_video_on_motion) : getString(R.string.general_disabled_text));
		// IsEx defaults to true, so with no stored value the switch stays usable. When it is
		// false, the switch is disabled and its summary is replaced with the premium text.
		boolean IsEx = mSharedPreferences.getBoolean("IsEx", true);
		if (!IsEx) {
			chkmotionrecordvideo.setEnabled(false);
			chkmotionrecordvideo.setSummary(getString(R.string.available_on_premium_title));
		}

		SwitchPreferenceCompat chkmotionsaveimages = findPreference("chkmotionsaveimages");
		Boolean chkBoxchkmotionsaveimages = mSharedPreferences.getBoolean("chkmotionsaveimages", true);
		chkmotionsaveimages.setSummary(chkBoxchkmotionsaveimages ? "Save omages on detection" : getString(R.string.general_disabled_text));

		SwitchPreferenceCompat chkmotionbypassacc = findPreference("chkmotionbypassacc");
		Boolean chkBoxchkmotionbypassacc = mSharedPreferences.getBoolean("chkmotionbypassacc", false);
		chkmotionbypassacc.setSummary(chkBoxchkmotionbypassacc ? "Reset detection when device moves" : getString(R.string.general_disabled_text));

		SwitchPreferenceCompat chkmotionvibrate = findPreference("chkmotionvibrate");
		Boolean chkBoxchkmotionvibrate = mSharedPreferences.getBoolean("chkmotionvibrate", false);
		chkmotionvibrate.setSummary(chkBoxchkmotionvibrate ? "Vibrate on motion detection" : getString(R.string.general_disabled_text));

		SwitchPreferenceCompat chkmotionmaxresolutionimage = findPreference("chkmotionmaxresolutionimage");
		Boolean chkBoxchkmotionmaxresolutionimage = mSharedPreferences.getBoolean("chkmotionmaxresolutionimage", false);
		chkmotionmaxresolutionimage.setSummary(chkBoxchkmotionmaxresolutionimage ? "Maximum resolution" : getString(R.string.general_disabled_text));

		SwitchPreferenceCompat chkmotiondrawonimage = findPreference("chkmotiondrawonimage");
		Boolean chkBoxchkmotiondrawonimage = mSharedPreferences.getBoolean("chkmotiondrawonimage", false);
		chkmotiondrawonimage.setSummary(chkBoxchkmotiondrawonimage ? "Save motion on images" : getString(R.string.general_disabled_text));

		ListPreference settings_motion_algorithm = findPreference("settings_motion_algorithm");
		CharSequence algorithmEntry = settings_motion_algorithm.getEntry();
		// getEntry is null when the stored value matches none of the list's values, for example
		// before anything is chosen. The summary is then cleared rather than left stale.
		if (algorithmEntry != null) {
			settings_motion_algorithm.setSummary(algorithmEntry);
		} else settings_motion_algorithm.setSummary("");

		ListPreference listprefMaxtime = findPreference("listprefMaxtime");
		CharSequence maxTimeEntry = listprefMaxtime.getEntry();
		if (maxTimeEntry != null) {
			listprefMaxtime.setSummary(maxTimeEntry);
		} else listprefMaxtime.setSummary("");

		ListPreference settings_motion_algorithm2 = findPreference("settings_motion_algorithm");
		settings_motion_algorithm2.setVisible(true);
		settings_motion_algorithm2.setSummary(settings_motion_algorithm2.getEntry());

		SeekBarPreference seekBarPreference = findPreference("settings_motionsensetive2");
		// Pushes the stored sensitivity into the seek bar, with 15000 as the default, so a number
		// the change handler copied from sensetivity_number shows up here.
		seekBarPreference.setValue(mSharedPreferences.getInt("settings_motionsensetive2", 15000));

		ListPreference listSoundRef = findPreference("settings_alertsounds");
		CharSequence alertSoundEntry = listSoundRef.getEntry();
		if (alertSoundEntry != null) {
			listSoundRef.setSummary(alertSoundEntry);
		} else listSoundRef.setSummary("");

		ListPreference connectedobjects = findPreference("settings_connectedobjects");
		CharSequence connectedobjectsSelect = connectedobjects.getEntry();
		if (connectedobjectsSelect != null) {
			connectedobjects.setSummary(connectedobjectsSelect);
		} else connectedobjects.setSummary("");

		ListPreference listOpenCVfaceDetectionfaceSize = findPreference("listOpenCVfaceDetectionfaceSize");
		listOpenCVfaceDetectionfaceSize.setSummary(listOpenCVfaceDetectionfaceSize.getEntry());

		//settings_motionspeed motion speed
		ListPreference settings_motionspeed = findPreference("settings_motionspeed");
		settings_motionspeed.setSummary(settings_motionspeed.getEntry());

		//fast recovery
		ListPreference settings_motion_fastrecovery = findPreference("settings_motion_fastrecovery");
		settings_motion_fastrecovery.setSummary(settings_motion_fastrecovery.getEntry());

		//threshold
		ListPreference listMotionPixelThreashold = findPreference("listMotionPixelThreashold");
		listMotionPixelThreashold.setSummary(listMotionPixelThreashold.getEntry());

		//isopencv
		SwitchPreferenceCompat chkisopencv = findPreference("chkisopencv");
		Boolean chkBoxchkisopencv = mSharedPreferences.getBoolean("chkisopencv", true);
		chkisopencv.setSummary(chkBoxchkisopencv ? "Enabled" : "Disabled");

		//chkopencvdonotflipoverlay
		SwitchPreferenceCompat chkopencvdonotflipoverlay = findPreference("chkopencvdonotflipoverlay");
		Boolean chkBoxchkopencvdonotflipoverlay = mSharedPreferences.getBoolean("chkopencvdonotflipoverlay", true);
		chkopencvdonotflipoverlay.setSummary(chkBoxchkopencvdonotflipoverlay ? "Normal" : "Flip overlay");

		//chkopencvrectangles
		SwitchPreferenceCompat chkopencvrectangles = findPreference("chkopencvrectangles");
		Boolean chkBoxchkopencvrectangles = mSharedPreferences.getBoolean("chkopencvrectangles", true);
		chkopencvrectangles.setSummary(chkBoxchkopencvrectangles ? "Rectangles" : "Contours");

		//listOpenCVSnapshotTimeout
		ListPreference listOpenCVSnapshotTimeout = findPreference("listOpenCVSnapshotTimeout");
		CharSequence selectedlistOpenCVSnapshotTimeout = listOpenCVSnapshotTimeout.getEntry();
		if (selectedlistOpenCVSnapshotTimeout != null) {
			listOpenCVSnapshotTimeout.setSummary(selectedlistOpenCVSnapshotTimeout);
		} else listOpenCVSnapshotTimeout.setSummary("");

		//chkmotionusetheoldsystem
		SwitchPreferenceCompat chkmotionusetheoldsystem = findPreference("chkmotionusetheoldsystem");
		Boolean chkBoxchkmotionusetheoldsystem = mSharedPreferences.getBoolean("chkmotionusetheoldsystem", true);
		chkmotionusetheoldsystem.setSummary(chkBoxchkmotionusetheoldsystem ? "Stable video recording. starts 1 second after detection" : "default: fast video recording");

		//listOpenCVAlgorithm
		ListPreference listOpenCVAlgorithm = findPreference("listOpenCVAlgorithm");
		CharSequence selectedlistOpenCVAlgorithm = listOpenCVAlgorithm.getEntry();
		if (selectedlistOpenCVAlgorithm != null) {
			listOpenCVAlgorithm.setSummary(selectedlistOpenCVAlgorithm);
		} else listOpenCVAlgorithm.setSummary("");

		//listOpenCVDialationRep
		ListPreference listOpenCVDialationRep = findPreference("listOpenCVDialationRep");
		CharSequence selectedlistOpenCVDialationRep = listOpenCVDialationRep.getEntry();
		if (selectedlistOpenCVDialationRep != null) {
			listOpenCVDialationRep.setSummary(selectedlistOpenCVDialationRep);
		} else listOpenCVDialationRep.setSummary("");

		//chkopencvfacedetectionenabled
		SwitchPreferenceCompat chkopencvfacedetectionenabled = findPreference("chkopencvfacedetectionenabled");
		Boolean IschkopencvfacedetectionenabledChecked = mSharedPreferences.getBoolean("chkopencvfacedetectionenabled", false);
		chkopencvfacedetectionenabled.setSummary(IschkopencvfacedetectionenabledChecked ? "Face detection" : "Motion detection");
		// Face detection is gated by the same IsEx value as video recording above.
		if (!IsEx) {
			chkopencvfacedetectionenabled.setEnabled(false);
			chkopencvfacedetectionenabled.setSummary(getString(R.string.available_on_premium_title));
		}
	}

	@Override
	public final void onCreatePreferences(Bundle bundle, String rootKey) {
		// Must come first: every findPreference call in UpdateSummary depends on this screen being
		// inflated.
		setPreferencesFromResource(R.xml.settings_motion, rootKey);

		mContext = getContext();
		// Assigned before UpdateSummary, which reads every switch value through this field.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		UpdateSummary();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the listener is attached only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//Debounce (only on change and update the summary)
		if (IsReferenceChangedUpdating) return;
		// Any listener call made while this is set returns immediately, for example one caused by
		// the commit below. UpdateSummary is skipped in the same way.
		IsReferenceChangedUpdating = true;

		// The list value is used as the name of a raw resource. "none" skips playback.
		if (key.equals("settings_alertsounds")) {
			ListPreference listSoundRef = findPreference("settings_alertsounds");
			listSoundRef.getEntry();
			String mValtmp = listSoundRef.getValue();
			try {
				if (!mValtmp.equals("none")) {
					// Any failure in resolving or playing the sound, such as a name with no
					// matching raw resource, is logged and skipped, so the flag is still cleared
					// below.
					int mResourceId = getResources().getIdentifier(mValtmp, "raw", mContext.getPackageName());
					MediaPlayer mp = MediaPlayer.create(getContext(), mResourceId);
					// the player is released once the preview has played
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();
				}
			} catch (Exception e) {
				Log.e("motiondetectionTAG", e.toString());
			}
		} else if (key.equals("sensetivity_number")) {
			Preference connectionPref = findPreference(key);
			if (connectionPref instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) connectionPref;
				String strEnabled = editTextPreference.getText();
				// Blank or whitespace-only text is not parsed; only the summary is cleared.
				if (strEnabled.trim().length() > 0) {
					try {
						int mVal = Integer.parseInt(editTextPreference.getText());
						// Accepts 1 to 20000. "500" is committed as the seek bar's int, "0" or
						// "20001" shows the message, and "abc" fails in parseInt and reaches the
						// catch.
						if (mVal > 0 && mVal < 20001)
							mSharedPreferences.edit().putInt("settings_motionsensetive2", Integer.parseInt(editTextPreference.getText())).commit();
						else {
							ToastMe("Value must be between 0 and 20,000");
						}
					} catch (Exception e) {
						Log.e("motiondetectionTAG", e.toString());
						ToastMe("Value must be between 0 and 20,000");
					}
				} else connectionPref.setSummary("");
			}
		}

		// Cleared before the refresh, because UpdateSummary returns early while the flag is set.
		IsReferenceChangedUpdating = false;
		UpdateSummary();
	}
}
