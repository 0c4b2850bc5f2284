/*
 * Runs TrimmerActivity under Robolectric with the extras the video viewer passes, then fakes the
 * player becoming ready so the trimmer sets itself up from the given length. Tests move the start
 * and end seek bars and press save, then either poll until the activity finishes or until a toast
 * appears. They then check the result code, a new MediaStore entry, a toast, or the size and
 * length shown.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The primary external video collection is used both to insert the input and to query for the
     * trimmed output.
     */
    private final Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    // As the video viewer starts it (request 3001), then the player reports the video ready.
    private TrimmerActivity start(String path, Uri uri, boolean isUri, int durationMs) {
        // Both a path and a uri string are passed. The first test passes the content uri as the
        // path with IsUri true; the others pass a file path with IsUri false.
        Intent intent = new Intent(context, TrimmerActivity.class)
                .putExtra("POSITION", 0)
                .putExtra("sqItem.AbsolutePath", path)
                .putExtra("sqItem.IsUri", isUri)
                .putExtra("sqItem.FileName", "KVR-in.mp4")
                .putExtra("sqItem.uri", uri.toString())
                .putExtra("sqItem.IsExternal", false);
        TrimmerActivity activity = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
        // Robolectric's VideoView never prepares by itself. The test sets the length in ms and
        // calls the registered listener directly, passing no MediaPlayer.
        ShadowVideoView player = shadowOf(activity.mVideoTrimmer.mVideoView);
        player.setDuration(durationMs);
        player.getOnPreparedListener().onPrepared(null);
        return activity;
    }

    private static void await(Activity activity) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, which is about 5 s, running main-looper work each
        // time. It returns even if the activity never finished, leaving the later assertions to
        // fail.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void trimSavesTheChosenPartIntoMoviesMdu() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "KVR-in.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/MDU");
        Uri input = resolver.insert(videos, values);
        try (OutputStream out = resolver.openOutputStream(input)) {
            // A 3 s video: 30 video and 30 sound samples, with key frames at 0, 1 and 2 s.
            out.write(TestMp4.make(3));
        }
        TrimmerActivity activity = start(input.toString(), input, true, 3000);
        // Keeping 1000 to 2500 ms should leave 1.5 s in every track.
        activity.mVideoTrimmer.mSeekBarStart.setProgress(1000);
        activity.mVideoTrimmer.mSeekBarEnd.setProgress(2500);
        activity.mVideoTrimmer.mBtnSave.performClick();
        await(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only finished rows count, meaning IS_PENDING is 0, whose name starts with "KVR-2" and
        // which sit under Movies/MDU. The input, named KVR-in.mp4, cannot match.
        try (Cursor cursor = resolver.query(videos, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? AND " + MediaStore.MediaColumns.IS_PENDING + "=0 AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE 'KVR-2%'", new String[]{"Movies/MDU%"}, null)) {
            assertTrue(cursor.moveToFirst());
            // The row id appended to the collection URI gives the content URI of the trimmed
            // video.
            Movie trimmed = TestMp4.read(resolver.openInputStream(Uri.withAppendedPath(videos, cursor.getString(0))));
            assertEquals(2, trimmed.getTracks().size());
            for (Track track : trimmed.getTracks()) {
                assertEquals(1.5, TestMp4.seconds(track), 0.001);
            }
        }
    }

    @Test
    public void missingInputToastsTheFailure() throws Exception {
        // This file is never created, so the save has no input to read.
        File missing = new File(context.getCacheDir(), "gone.mp4");
        TrimmerActivity activity = start(missing.getPath(), Uri.fromFile(missing), false, 3000);
        activity.mVideoTrimmer.mBtnSave.performClick();
        // Waits up to 100 × 20 ms for any toast to appear.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.trimmer_failed), ShadowToast.getTextOfLatestToast());
        // On failure the activity must stay open instead of finishing.
        assertFalse(activity.isFinishing());
    }

    // The size shows in KB up to 1000 KB, then in MB; the kept part is at most 240 s long.
    @Test
    public void sizeTextAndMaximumLength() throws Exception {
        File file = new File(context.getCacheDir(), "long.mp4");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 1000 × 1024 bytes is exactly 1000 KB, the largest size still shown in KB.
            raf.setLength(1000 * 1024);
        }
        TrimmerActivity activity = start(file.getPath(), Uri.fromFile(file), false, 600000);
        assertEquals("1000 " + context.getString(R.string.kilobyte), activity.mVideoTrimmer.mTextSize.getText().toString());
        // With a 600000 ms video, the end starts at the 240000 ms limit rather than at the video's
        // end.
        assertEquals(240000, activity.mVideoTrimmer.mSeekBarEnd.getProgress());
        activity.mVideoTrimmer.mSeekBarStart.setProgress(300000);
        // Moving the start to 300000 pushes the end to 300000 + 240000 = 540000, so the kept part
        // stays at the limit.
        assertEquals(540000, activity.mVideoTrimmer.mSeekBarEnd.getProgress());

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(5000000);
        }
        activity = start(file.getPath(), Uri.fromFile(file), false, 600000);
        // 5000000 bytes is about 4882 KB, past 1000, so it shows in MB: 5000000 / 1024 / 1024 ≈
        // 4.77, shown as "4" because it is cut down, not rounded.
        assertEquals("4 " + context.getString(R.string.megabyte), activity.mVideoTrimmer.mTextSize.getText().toString());
    }
}
