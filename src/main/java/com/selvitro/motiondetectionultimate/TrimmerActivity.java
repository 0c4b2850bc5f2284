/*
 * Trims one video with the BVRTrimmer view. onCreate rebuilds a SquareViewItem from intent extras,
 * then gives the trimmer a 240 maximum duration, this activity as both listener, and the input
 * item, and shows the file size and the video. The trimmer then drives the progress dialog through
 * the callbacks: onTrimStarted shows it, and getResult, cancelAction and onError cancel it.
 * Success and cancel finish the activity; an error only shows a toast and leaves it open.
 */
package com.selvitro.motiondetectionultimate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvitro.BVRTrimmer.BVRTrimmer;
import com.selvitro.BVRTrimmer.interfaces.OnTrimVideoListener;
import com.selvitro.BVRTrimmer.interfaces.OnVideoListener;

import java.io.File;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnVideoListener {
    public BVRTrimmer mVideoTrimmer;
    public ProgressDialog mProgressDialog;
    public SquareViewItem inputItem = null;

    /**
     * Returns RESULT_OK with a fixed literal string parsed as the data Uri and POSITION 0, so the
     * output Uri given to getResult(Uri) is not passed back to the caller.
     */
    public final void getResult() {
        mProgressDialog.cancel();
        Intent mIntent = new Intent();
        Uri result = Uri.parse("Result to be returned....");
        mIntent.setData(result);
        mIntent.putExtra("POSITION", 0);
        // returns to previous activity
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onTrimStarted() {
        mProgressDialog.show();
    }

    @Override
    public void getResult(final Uri uri) {
        runOnUiThread(new ToastRunnable(this, getString(R.string.trimmer_saved)));
        getResult();
    }

    @Override
    public void cancelAction() {
        mProgressDialog.cancel();
        finish();
    }

    @Override
    public void onError(final String message) {
        mProgressDialog.cancel();
        runOnUiThread(new ToastRunnable(this, message));
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        final Intent intent = getIntent();

        inputItem = new SquareViewItem();
        inputItem.AbsolutePath = intent.getStringExtra("sqItem.AbsolutePath");
        inputItem.IsUri = intent.getBooleanExtra("sqItem.IsUri", false);
        // getStringExtra returns null when the sqItem.uri extra is absent, and Uri.parse then
        // throws, so callers must always supply it.
        inputItem.uri = Uri.parse(intent.getStringExtra("sqItem.uri"));
        inputItem.IsExternal = intent.getBooleanExtra("sqItem.IsExternal", false);
        inputItem.FileName = intent.getStringExtra("sqItem.FileName");
        mProgressDialog = new ProgressDialog(TrimmerActivity.this);
        // Not cancelable by the user, so only the trimmer callbacks dismiss it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));

        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {

            // maximum duration of the video
            int maxDuration = 240;
            mVideoTrimmer.setMaxDuration(maxDuration);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnBVRVideoListener(this);
            mVideoTrimmer.setVideoSquareItem(inputItem);

            // show the original file size once, in KB or MB
            if (mVideoTrimmer.mOriginSizeFile == 0L) {
                // File.length returns 0 for a path that does not exist, which then shows as 0 KB.
                mVideoTrimmer.mOriginSizeFile = new File(mVideoTrimmer.inputItem.AbsolutePath).length();
                long fileSizeInKB = mVideoTrimmer.mOriginSizeFile / 1024L;
                if (fileSizeInKB > 1000L) {
                    long fileSizeInMB = fileSizeInKB / 1024L;
                    mVideoTrimmer.mTextSize.setText(String.format("%s %s", fileSizeInMB,
                            mVideoTrimmer.getContext().getString(R.string.megabyte)));
                } else {
                    mVideoTrimmer.mTextSize.setText(String.format("%s %s", fileSizeInKB,
                            mVideoTrimmer.getContext().getString(R.string.kilobyte)));
                }
            }
            // Both the player and the timeline use AbsolutePath parsed as a Uri, not the
            // sqItem.uri extra.
            mVideoTrimmer.mVideoView.setVideoURI(Uri.parse(mVideoTrimmer.inputItem.AbsolutePath));
            mVideoTrimmer.mVideoView.requestFocus();
            mVideoTrimmer.mTimeLineView.setVideo(Uri.parse(mVideoTrimmer.inputItem.AbsolutePath));
            mVideoTrimmer.setVideoInformationVisibility(true);
        }

    }
}
