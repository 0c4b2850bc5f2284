/*
 * Robolectric tests drive ImageGalleryFragment and SpacePhotoActivity through listing,
 * multi-select share and delete, then pinch and double-tap zoom, single share, details and delete
 * in the viewer, using the GalleryTestSupport helpers. Each test dates its pictures differently so
 * the newest-first order it expects is fixed. setUp grants storage and makes AsyncTasks run in
 * place, so loads have finished before the next assertion. Deletes that need the system's consent
 * are answered by MediaConsent, and a pause and resume then makes the screen read its pictures
 * again.
 */
package com.selvitro.motiondetectionultimate;

import static com.selvitro.motiondetectionultimate.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.selvitro.motiondetectionultimate.SpaceProj.SpacePhotoActivity;
import com.selvitro.motiondetectionultimate.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The image gallery lists the pictures, shares and deletes several; the photo
 * viewer opened from it zooms, shares a picture, shows its details and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {
    @Before
    public void setUp() {
        grantStorage();
        // AsyncTask bodies run at once on the calling thread, so the gallery's background loads
        // are done when the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the URI through the same FileProvider authority, so the share extras can be compared
     * by equality.
     */
    static Uri providerUri(File file) {
        return FileProvider.getUriForFile(app(), AUTHORITY, file);
    }

    @Test
    public void listsSharesAndDeletesSeveralPictures() throws Exception {
        // Modification times are added out of order (old 1_000_000, newest 3_000_000, middle
        // 2_000_000), so only a sort by date gives newest, middle, old.
        File old = addMedia(false, "MDU-old", 1_000_000L);
        File newest = addMedia(false, "MDU-new", 3_000_000L);
        File middle = addMedia(false, "MDU-mid", 2_000_000L);
        MediaConsent consent = MediaConsent.install();
        // Gives the share intent a receiving activity, so starting it succeeds.
        addHandler(Intent.ACTION_SEND_MULTIPLE, "image/*");
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        ActivityController<AppCompatActivity> controller = host(fragment);
        assertEquals(List.of(newest.getName(), middle.getName(), old.getName()), names(fragment.mAdapter));

        // A long click on row 0 (newest) starts selection, and a click on row 2 (old) adds to it;
        // the expected stream order is old then newest, not row order.
        album(fragment.recyclerView, 0).performLongClick();
        album(fragment.recyclerView, 2).performClick();
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(List.of(providerUri(old), providerUri(newest)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Lets the work posted by the share finish before a new selection starts.
        idle();
        // Selects newest and middle for deletion, so only old should remain.
        album(fragment.recyclerView, 0).performLongClick();
        album(fragment.recyclerView, 1).performClick();
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive answer alone does not delete; the consent result must come back too.
        consent.accept(controller.get());
        // Back from the system's consent screen the gallery reads the pictures again
        controller.pause().resume();
        idle();
        assertEquals(List.of(old.getName()), names(fragment.mAdapter));
    }

    @Test
    public void photoViewerZoomsSharesShowsDetailsAndDeletes() throws Exception {
        addMedia(false, "MDU-old", 1_000_000L);
        File newest = addMedia(false, "MDU-new", 2_000_000L);
        MediaConsent consent = MediaConsent.install();
        addHandler(Intent.ACTION_SEND, "image/*");
        ImageGalleryFragment gallery = new ImageGalleryFragment();
        ActivityController<AppCompatActivity> host = host(gallery);
        // A click on the newest picture starts the viewer, and that exact intent is replayed to
        // build SpacePhotoActivity.
        album(gallery.recyclerView, 0).performClick();
        Intent open = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<SpacePhotoActivity> controller = Robolectric.buildActivity(SpacePhotoActivity.class, open).setup();
        SpacePhotoActivity viewer = controller.get();
        PhotoView photo = null;
        // The pager also creates neighbouring pages, so the PhotoView on screen is the one whose
        // page starts at the pager's current scroll offset.
        for (PhotoView view : findAll(viewer.getWindow().getDecorView(), PhotoView.class)) {
            if (((View) view.getParent()).getLeft() == ((View) viewer.findViewById(R.id.view_pager)).getScrollX()) photo = view;
        }
        View page = (View) photo.getParent();

        // Pinch out: the picture is drawn twice as big; a double tap shows it whole again
        float[] before = new float[9];
        float[] zoomed = new float[9];
        // Index 0 of the matrix values is the x scale, so a pinch factor of 2 must double it.
        photo.getImageMatrix().getValues(before);
        ScaleGestureDetector detector = photo.mScaleDetector;
        shadowOf(detector).setScaleFactor(2f);
        shadowOf(detector).getListener().onScale(detector);
        photo.getImageMatrix().getValues(zoomed);
        assertEquals(2 * before[0], zoomed[0], 0.01f);
        // The double tap goes straight to the detector's listener with a down event at (10, 10);
        // it should reset the scale to 1.
        shadowOf(photo.mGestureDetector).getOnDoubleTapListener().onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(1f, photo.getScale(), 0.01f);

        page.findViewById(R.id.pagervideo_menu_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(providerUri(newest), share.getParcelableExtra(Intent.EXTRA_STREAM));

        page.findViewById(R.id.pagervideo_menu_info).performClick();
        assertTrue(((TextView) page.findViewById(R.id.txtres)).getText().toString().endsWith("40X30"));

        page.findViewById(R.id.pagervideo_menu_delete).performClick();
        // Deleting from the viewer raises a system IntentSender request with code 9900 rather than
        // the app's own dialog.
        assertEquals(9900, shadowOf(viewer).getLastIntentSenderRequest().requestCode);
        consent.accept(viewer);
        controller.pause().resume();
        // After consent and a resume the pager holds only the older picture.
        assertEquals(1, viewer.adapter.getCount());
    }

    @Test
    public void photoViewerDeletesTheSwipedToPictureShowsTheOneBeforeAndReportsOneThatStays() throws Exception {
        // With this setting the viewer is expected to list the app's own external files directory,
        // where the files below are written.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("checkBoxSaveOnHiddenInternal", true).commit();
        File dir = app().getExternalFilesDir(null);
        // Four entries dated newest first: a, b, c, d; the viewer opens at position 1, which is b.
        Files.write(new File(dir, "MDU-a.jpg").toPath(), new byte[100]).toFile().setLastModified(4_000_000L);
        Files.write(new File(dir, "MDU-b.jpg").toPath(), new byte[100]).toFile().setLastModified(3_000_000L);
        // MDU-c.jpg is a directory holding another directory, so deleting it as a single file
        // fails; its date puts it at index 2.
        Files.createDirectories(new File(dir, "MDU-c.jpg/inside").toPath()).toFile().getParentFile().setLastModified(2_000_000L); // cannot be deleted
        Files.write(new File(dir, "MDU-d.jpg").toPath(), new byte[100]).toFile().setLastModified(1_000_000L);
        Intent open = new Intent(app(), SpacePhotoActivity.class).putExtra("position", 1);
        SpacePhotoActivity viewer = Robolectric.buildActivity(SpacePhotoActivity.class, open).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_pager);

        // Swiped on from the second picture to the last, deleted: the one before it shows
        pager.setCurrentItem(3, false);
        // Gives the page change and the new page's setup a second of main-looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown(pager).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // d, the last item at index 3, is gone, and the pager falls back to index 2, which holds
        // c.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("MDU-c.jpg", ((SquareViewItem) viewer.mFiles.get(2)).FileName);

        shown(pager).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting c fails, so an error toast shows and a, b and c remain.
        assertEquals(app().getString(R.string.spacephoto_error_deletion), ShadowToast.getTextOfLatestToast());
        assertEquals(3, viewer.adapter.getCount());
    }
}
