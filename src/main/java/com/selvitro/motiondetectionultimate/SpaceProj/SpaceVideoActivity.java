package com.selvitro.motiondetectionultimate.SpaceProj;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.selvitro.motiondetectionultimate.FileUtil;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;

import java.util.ArrayList;

/**
 * Pages through the videos of the video gallery, starting at the one tapped there.
 */
public class SpaceVideoActivity extends Activity {
    public String TAG = "motiondetectionTAG";

    public SpaceVideoActivity mContext;
    public SpaceVideoGalleryAdapter adapter;
    public MyViewPager viewPager;
    public int mFileSaveLocation = 1;//the file save location

    public ArrayList<SquareViewItem> mFiles = null;

    public SharedPreferences mSharedPreferences;

    /**
     * Lists the videos as GalleryFragment.RestartAdapter does, so positions match the gallery's,
     * and closes the activity when none are left.
     */
    public final void ReloadSpaceVideoGallery(int position) {
        String txtExtention = mSharedPreferences.getString("txtextention", "mp4");
        if (txtExtention.equals("mp4")) {
            mFiles = FileUtil.findVideoFilesInDirectory(new String[]{"mp4"}, mContext, mFileSaveLocation);
        } else {
            mFiles = FileUtil.findVideoFilesInDirectory(new String[]{"mp4", txtExtention}, mContext, mFileSaveLocation);
        }

        if (mFiles == null || mFiles.size() < 1) {
            finish();
            return;
        }
        adapter = new SpaceVideoGalleryAdapter(this, mFiles, position);
        // The editor draws with OpenGL ES 2
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        adapter.supportsEs2 = activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        adapter.onClickListener = new SpaceVideoGalleryAdapter.OnClickListener() {
            @Override
            public void onPositionChanged(int position, boolean isDeleted) {
                if (isDeleted) {
                    ReloadSpaceVideoGallery(position);
                }
            }

            @Override
            public void onClick(int position) {
            }

            @Override
            public void onToast(String message) {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        };
        viewPager.setAdapter(adapter);
        // A position past the end shows the last video
        viewPager.setCurrentItem(position);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        viewPager = findViewById(R.id.view_pager);

        if (mContext == null) mContext = this;

        // The save location is chosen as GalleryFragment.onResume chooses it
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false)) {
            mFileSaveLocation = 4;
        } else if (mSharedPreferences.getBoolean("checkBoxSaveOnHiddenInternal", false)) {
            mFileSaveLocation = 3;
        } else if (mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false)) {
            mFileSaveLocation = 2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mSharedPreferences.getBoolean("checkBoxHideFromGallery", false)) {
            mFileSaveLocation = 5;
        } else {
            mFileSaveLocation = 1;
        }

        ReloadSpaceVideoGallery(getIntent().getIntExtra("POSITION", 0));
    }

    /**
     * Trimming (3001), editing (3002), playing (3003) and the system's delete request (9900) may
     * all change the files, so the list is read again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3001 || requestCode == 3002 || requestCode == 3003 || requestCode == 9900) {
            ReloadSpaceVideoGallery(viewPager.getCurrentItem());
        }
    }
}
