/*
 * Full-screen viewer that pages through the saved jpg images. onCreate reads the start index from
 * the intent and picks the storage location from three save flags. onResume then calls
 * ReloadSpaceImageGallery, which lists the images, finishes the activity when there are none and
 * otherwise binds a new SpacePhotoGalleryAdapter. Delete callbacks from the adapter rerun the
 * reload at the reported index, and the adapter's messages are shown as toasts.
 */
package com.selvitro.motiondetectionultimate.SpaceProj;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.selvitro.motiondetectionultimate.FileUtil;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.utils.Utils;

import java.util.ArrayList;

public class SpacePhotoActivity  extends Activity {
    public String TAG = "motiondetectionTAG";

    public SpacePhotoActivity mContext;
    /**
     * Holds the page index used on each resume. A delete callback updates it so the viewer returns
     * to that index later.
     */
    public int position = 0;
    public SpacePhotoGalleryAdapter adapter;
    /**
     * Set in onCreate: 1 default, 2 external, 3 hidden internal, 4 MediaStore.
     */
    public int mFileSaveLocation = 1;//the file save location

    public ArrayList mFiles = null;

    public SharedPreferences mSharedPreferences;

    public boolean IsSaveOnExternal = false;
    public boolean IsSaveOnInternalHidden = false;

    /**
     * Runs on every resume and after each delete, so the file list and adapter are rebuilt from
     * storage each time.
     */
    public final void ReloadSpaceImageGallery(int position){
        mFiles = FileUtil.findImageFilesInDirectory(new String[]{"jpg"}, mContext, mFileSaveLocation);

        // With no images left, for example after the last one is deleted, the viewer closes
        // instead of showing an empty pager.
        if (mFiles == null || mFiles.size() < 1) {
            finish();
        } else {
            MyViewPager viewPager = findViewById(R.id.view_pager);
            adapter = new SpacePhotoGalleryAdapter(this, mFiles, position - 1);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
            adapter.onClickListener = new SpacePhotoGalleryAdapter.OnClickListener() {
                // A deleted photo leaves the list: it is read again and shows the given index
                @Override
                public void onAddDeletedEvent(int position) {
                    // Stored in the field as well, so a later onResume reopens this index rather
                    // than the one from the intent.
                    SpacePhotoActivity.this.position = position;
                    ReloadSpaceImageGallery(position);
                }

                @Override
                public void onPrintNotDeletedEvent(String message) {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPrintAfterDeletedEvent(String message) {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            };
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.CheckIfHuawei();

        setContentView(R.layout.activity_photo_detail);

        getIntent().getStringExtra("FileName");

        position = getIntent().getIntExtra("position", 0);

        if (mContext == null) mContext = this;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false);
        IsSaveOnInternalHidden = mSharedPreferences.getBoolean("checkBoxSaveOnHiddenInternal", false);
        // The checks run in order, so MediaStore wins over hidden internal and hidden internal
        // wins over external. With both the external and hidden flags on, the location is 3.
        if (mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false)) {
            mFileSaveLocation = 4;//MediaStore
        } else if (IsSaveOnInternalHidden) {
            mFileSaveLocation = 3;//Internal hidden
        } else if (IsSaveOnExternal) {
            mFileSaveLocation = 2;//External
        } else {
            mFileSaveLocation = 1;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ReloadSpaceImageGallery(position);
    }
}
