/*
 * Backs the audio-sensor settings screen loaded from settings_audiosensor. UpdateSummary refreshes
 * the summaries of the threshold list and two switches. It runs on each onResume and on every
 * shared-preference change while the fragment is resumed. UpdateSummary reads mSharedPreferences,
 * which is first assigned in onResume, so it must not be called earlier.
 */
package com.selvitro.motiondetectionultimate.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.selvitro.motiondetectionultimate.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class AudioSensorFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public SharedPreferences mSharedPreferences;
    public Context mContext;

    public AudioSensorFragment() throws GeneralSecurityException, IOException {}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_audiosensor, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The context is cached once and kept across later resumes.
        if (mContext == null)
            mContext = getContext();

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        UpdateSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        UpdateSummary();
    }

    public void UpdateSummary() {
        ListPreference audioSensorThreshold = findPreference("settings_audio_sensor_threshold");
        audioSensorThreshold.setVisible(true);
        // getEntry gives the label of the stored value; it is null when nothing is stored or the
        // value matches no entry, and the summary is then cleared.
        CharSequence current = audioSensorThreshold.getEntry();
        if (null == current)
            audioSensorThreshold.setSummary("");
        else
            audioSensorThreshold.setSummary(current);

        SwitchPreferenceCompat videoOnDetection = findPreference("chkaudiosensorvideoondetection");
        // An absent key counts as true, so a fresh install shows "Record Videos on detection".
        videoOnDetection.setSummary(mSharedPreferences.getBoolean("chkaudiosensorvideoondetection", true) ? "Record Videos on detection" : "Capture Images on detection");

        SwitchPreferenceCompat audioSensorActive = findPreference("chkaudiosensorActive");
        // An absent key counts as false, so the sensor reads "Disabled" until switched on.
        audioSensorActive.setSummary(mSharedPreferences.getBoolean("chkaudiosensorActive", false) ? "Actiavted on loud noise" : "Disabled");
    }
}
