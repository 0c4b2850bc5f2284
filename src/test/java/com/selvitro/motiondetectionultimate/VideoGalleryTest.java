/*
 * Drives the gallery fragments inside a Robolectric host activity, seeding recordings with
 * GalleryTestSupport helpers and checking the adapter's names, the grid's span count and what is
 * left afterwards. The first test takes one fragment through ordering, a pinch, a pause and
 * resume, a two-item selection and a delete that must go through the request MediaConsent records.
 * The second checks that GalleryNormalFragment lists the same recordings with its fab shown. The
 * third answers the import dialogs and the folder picker, then checks that the old files end up as
 * MediaStore video rows.
 */
package com.selvitro.motiondetectionultimate;

import static com.selvitro.motiondetectionultimate.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.selvitro.motiondetectionultimate.zoomablerecycler.GridItemViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The video gallery lists the recordings, zooms its grid with a pinch and deletes the
 * selected ones; the drawer's normal gallery item opens the same screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {
    @Before
    public void setUp() {
        grantStorage();
        // Any AsyncTask started during a test runs its background work at once on the calling
        // thread, so lists are filled before the assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listsNewestFirstPinchChangesColumnsAndSelectedFilesAreDeleted() throws Exception {
        // The recordings are added out of time order (1, 3, then 2 million), so the expected
        // newest-first list cannot come from insertion order alone.
        File old = addMedia(true, "MDU-old", 1_000_000L);
        File newest = addMedia(true, "MDU-new", 3_000_000L);
        File middle = addMedia(true, "MDU-mid", 2_000_000L);
        MediaConsent consent = MediaConsent.install();
        GalleryFragment fragment = new GalleryFragment();
        ActivityController<AppCompatActivity> controller = host(fragment);

        assertEquals(List.of(newest.getName(), middle.getName(), old.getName()), names(fragment.mAdapter));
        // Two columns: each cell shows its name, inside the cell
        GridItemViewHolder first = (GridItemViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(0);
        assertTrue(first.txt_name.getText().toString().startsWith("new"));
        // The name must really be laid out, with a height above zero, not merely set on a hidden
        // view.
        assertTrue(first.txt_name.isShown() && first.txt_name.getHeight() > 0);
        // The name's bottom edge must lie within the cell's own height, so it is not drawn past
        // the cell.
        assertTrue(first.txt_name.getBottom() <= first.lyt_parent.getHeight());

        // Spreading two fingers: fewer, bigger columns, kept for the next visit
        ScaleGestureDetector detector = fragment.recyclerView.scaleGestureDetector;
        ScaleGestureDetector.OnScaleGestureListener pinch = shadowOf(detector).getListener();
        // A factor above 1 is a spread; here it takes the grid from two columns to one.
        shadowOf(detector).setScaleFactor(1.5f);
        assertTrue(pinch.onScaleBegin(detector));
        pinch.onScale(detector);
        pinch.onScaleEnd(detector);
        assertEquals(1, ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).getSpanCount());
        controller.pause().resume();
        idle();
        assertEquals(1, fragment.layoutManager.getSpanCount());

        // Once the pinch has settled, a long press selects, a tap adds to the selection, delete
        // asks and the system trashes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Positions 0 and 1 are the newest and middle recordings, since a single column does not
        // change adapter order.
        album(fragment.recyclerView, 0).performLongClick();
        idle();
        album(fragment.recyclerView, 1).performClick();
        // The action mode title counts the selected items: one from the long press plus one from
        // the tap.
        assertEquals("2", fragment.actionMode.getTitle());
        // The delete item is passed straight to the action mode callback instead of being clicked
        // in a real menu.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("create_trash_request", consent.method);
        consent.accept(controller.get());

        // Only the unselected oldest recording remains once the trash request is accepted.
        assertEquals(List.of(old.getName()), names(fragment.mAdapter));
    }

    @Test
    public void normalGalleryItemOpensTheVideoGallery() throws Exception {
        File video = addMedia(true, "MDU-one", 1_000_000L);
        GalleryNormalFragment fragment = new GalleryNormalFragment();
        host(fragment);
        assertEquals(List.of(video.getName()), names(fragment.mAdapter));
        assertEquals(View.VISIBLE, fragment.fab.getVisibility());
    }

    @Test
    public void importMovesOldFilesIntoMediaStore() throws Exception {
        File first = plainFile("Movies/MDU", "MDU-old1.mp4", 3000);
        File second = plainFile("Movies/MDU", "MDU-old2.mp4", 5000);
        // The .nomedia path is a folder holding a file, not an empty marker file.
        plainFile("Movies/MDU/.nomedia", "kept", 1); // a .nomedia that cannot be deleted directly
        GalleryFragment fragment = new GalleryFragment();
        ActivityController<AppCompatActivity> controller = host(fragment);

        fragment.fabImport.performClick();
        // Two confirmations come before the folder picker opens.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(StorageDocuments.pickTree("Movies/MDU")));
        idle();
        // Once a folder is granted, the import button is hidden.
        assertEquals(View.GONE, fragment.fabImport.getVisibility());

        runImport();
        assertEquals("Files imported, REFRESH the gallery", ShadowToast.getTextOfLatestToast());
        assertFalse(first.exists() || second.exists());
        List<Long> sizes = new ArrayList<>();
        // Each video row's DATA path is read and the file's size is taken, because the imported
        // files may carry new names but keep their 3000 and 5000 bytes.
        try (Cursor c = app().getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) sizes.add(new File(c.getString(0)).length());
        }
        // Rows come back in no fixed order, so the sizes are sorted before comparing.
        Collections.sort(sizes);
        assertEquals(List.of(3000L, 5000L), sizes);
    }
}
