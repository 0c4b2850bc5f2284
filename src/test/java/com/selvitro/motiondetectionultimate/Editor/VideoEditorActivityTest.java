/*
 * Robolectric tests of the video editor, each driven the way a user would. A test puts an MP4, or
 * three bytes that are not one, into the MediaStore video collection under Movies/MDU. It opens
 * the editor with the extras the viewer sends, taps a filter row and presses Apply, then polls
 * until the activity finishes or a toast appears. Successful runs then read the published result
 * back. `output()` demands exactly one published row named KVR-2…, so each test must reach its
 * result through `start`, `choose` and `apply` in that order.
 */
package com.selvitro.motiondetectionultimate.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.TestMp4;
import com.selvitro.videoeditor.filter.GlWatermarkFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Input insert and output query use this one primary-volume collection, so they see the same
     * rows.
     */
    private final Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    // A recording in Movies/MDU, opened as the video viewer opens the editor (request 3002).
    private VideoEditorActivity start(byte[] content, String location) throws Exception {
        ContentValues values = new ContentValues();
        // The name KVR-in.mp4 falls outside `output()`'s `LIKE 'KVR-2%'` filter, so the input
        // never counts as a result.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "KVR-in.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/MDU");
        Uri input = resolver.insert(videos, values);
        try (OutputStream out = resolver.openOutputStream(input)) {
            out.write(content);
        }
        // The same content Uri is passed as both `AbsolutePath` and `uri`, with `IsUri` true.
        // `Location` is the text the watermark test expects to see on the mark's second line.
        Intent intent = new Intent(context, VideoEditorActivity.class)
                .putExtra("POSITION", 0)
                .putExtra("sqItem.AbsolutePath", input.toString())
                .putExtra("sqItem.IsUri", true)
                .putExtra("sqItem.FileName", "KVR-in.mp4")
                .putExtra("sqItem.uri", input.toString())
                .putExtra("sqItem.IsExternal", false)
                .putExtra("sqItem.Location", location);
        // `setup()` runs create, start and resume, so views and the adapter exist before `choose`
        // looks them up.
        return Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
    }

    // Scrolls the filter row into view and taps it.
    private static void choose(VideoEditorActivity activity, String filter) {
        RecyclerView list = activity.findViewById(R.id.recycle_item_list);
        videoeditor_arrayadapter adapter = (videoeditor_arrayadapter) list.getAdapter();
        int position = 0;
        while (!adapter.itemList.get(position).name.equals(filter)) position++;
        list.scrollToPosition(position);
        // Scrolling alone binds nothing; idling the main looper lets layout run, so the holder
        // lookup below is not null.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_item).performClick();
    }

    private static void apply(VideoEditorActivity activity) throws InterruptedException {
        activity.btnApply.performClick();
        // Waits at most 250 × 20 ms = 5 s. It stops early on either outcome: the editor finishing
        // on success or any toast on failure.
        for (int i = 0; i < 250 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            // Each pass runs the main-thread work that delivers the background result.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The outputs the editor published in Movies/MDU, read back.
    private Movie output() throws Exception {
        // Only published rows (`IS_PENDING=0`) in Movies/MDU or its subfolders are matched.
        try (Cursor cursor = resolver.query(videos, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? AND " + MediaStore.MediaColumns.IS_PENDING + "=0 AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE 'KVR-2%'", new String[]{"Movies/MDU%"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The `_ID` appended to the collection Uri gives the row's content Uri.
            return TestMp4.read(resolver.openInputStream(Uri.withAppendedPath(videos, cursor.getString(0))));
        }
    }

    @Test
    public void filterAppliedIsSavedIntoMoviesMdu() throws Exception {
        VideoEditorActivity activity = start(TestMp4.make(2), "");
        choose(activity, "Black&\nWhite");
        assertEquals(View.GONE, activity.seekbar.getVisibility());
        apply(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Two tracks here, against the single video track a speed change leaves, show this filter
        // keeps the sound.
        assertEquals(2, output().getTracks().size());
    }

    @Test
    public void unreadableInputToastsTheFailure() throws Exception {
        // Three bytes cannot be parsed as an MP4. The editor must toast, stay open and re-enable
        // Apply so the user can try again.
        VideoEditorActivity activity = start(new byte[]{1, 2, 3}, "");
        choose(activity, "Sepia");
        apply(activity);

        assertEquals("Applying Filter failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.btnApply.isEnabled());
    }

    @Test
    public void speedChoiceMutesTheSound() throws Exception {
        VideoEditorActivity activity = start(TestMp4.make(2), "");
        choose(activity, "Faster\nSlower");
        assertEquals(View.VISIBLE, activity.radFasterGroup.getVisibility());
        ((RadioButton) activity.findViewById(R.id.radfaster2)).setChecked(true);
        apply(activity);

        Movie output = output();
        assertEquals(1, output.getTracks().size());
        // "vide" is the MP4 handler type of a video track, so the track left is the picture.
        assertEquals("vide", output.getTracks().get(0).getHandler());
    }

    // Paint's font metrics are native: under Robolectric's legacy graphics they are 0, so give the text a height.
    @Implements(Paint.class)
    public static class FontPaint extends ShadowPaint {
        @Implementation
        protected float ascent() {
            // With ascent at -40 each text line is 40 pixels high, which the height check in
            // `watermarkText` is built on.
            return -40f;
        }
    }

    // Both writes the file name, then the location on a second line; Location with none known composes nothing and says it failed.
    @Test
    @Config(shadows = FontPaint.class)
    public void watermarkText() throws Exception {
        VideoEditorActivity activity = start(TestMp4.make(1), "Lat:1.5 Long:2.5");
        choose(activity, "Water\nMark");
        ((RadioButton) activity.findViewById(R.id.radBoth)).setChecked(true);
        apply(activity);
        // After Apply the chosen filter stays in `selectedfilter`, and its `bitmap` is the
        // rendered mark.
        Bitmap mark = ((GlWatermarkFilter) activity.selectedfilter).bitmap;
        // The width matches the file name measured by a default `Paint` within half a pixel.
        assertEquals(new Paint().measureText("KVR-in.mp4"), mark.getWidth(), 0.5);
        assertEquals(2 * 2 * 40, mark.getHeight()); // two lines, the height taken twice as the editor sizes it
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = start(TestMp4.make(1), "");
        choose(activity, "Water\nMark");
        ((RadioButton) activity.findViewById(R.id.radGPS)).setChecked(true);
        // Clicked without `apply`'s polling: the checks right after it show the GPS-only case
        // fails at once, leaving no filter chosen.
        activity.btnApply.performClick();
        assertNull(activity.selectedfilter);
        assertTrue(activity.btnApply.isEnabled());
        assertEquals("Applying Filter failed", ShadowToast.getTextOfLatestToast());
    }
}
