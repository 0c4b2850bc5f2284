/*
 * Robolectric tests of the gallery fragment and the video and photo viewers, run against real
 * files in the emulated external storage and fake providers. The settings in default shared
 * preferences decide which folders are listed. The tests cover empty states, an import with no
 * picked folder, the pinch limits on grid columns, and deletion through the app's own dialog, the
 * MediaStore consent request or a picked document tree. `setUp` grants storage and makes
 * AsyncTasks run inline, so loading happens during the calls. Helpers from `GalleryTestSupport`
 * create files, host the fragment and press dialog buttons.
 */
package com.selvitro.motiondetectionultimate;

import static com.selvitro.motiondetectionultimate.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ScaleGestureDetector;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.selvitro.motiondetectionultimate.SpaceProj.SpacePhotoActivity;
import com.selvitro.motiondetectionultimate.SpaceProj.SpaceVideoActivity;
import com.selvitro.motiondetectionultimate.SpaceProj.SpaceVideoGalleryAdapter;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomItemAnimator;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The rules under the galleries and viewers: where the videos are looked for, empty folders, the
 * import without a picked folder, the pinch limits, and deletions that are refused or fail.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {
    /**
     * Written with `commit()` throughout, so each value is stored before the fragment or viewer
     * reads it.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clears `FileProvider`'s cached roots and grants write-storage and coarse-location
        // permissions.
        grantStorage();
        // A task's background step runs on the calling thread. Results posted to the main looper
        // still need `idle()`.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    static Set<String> names(GalleryFragment fragment) {
        // Compared as a set, since these checks ignore listing order.
        return new HashSet<>(GalleryTestSupport.names(fragment.mAdapter));
    }

    static SpaceVideoActivity viewer(int position) {
        Intent intent = new Intent(app(), SpaceVideoActivity.class).putExtra("POSITION", position);
        // `setup()` brings the viewer to resumed. A viewer with nothing to show finishes, as
        // `emptyFoldersAndAnImportWithoutPickedFolder` checks.
        return Robolectric.buildActivity(SpaceVideoActivity.class, intent).setup().get();
    }

    @Test
    public void locationsFollowTheSettings() throws Exception {
        // A file in the app-specific external folder, the only place listed when the
        // hidden-internal setting is on.
        File own = new File(app().getExternalFilesDir(null), "MDU-own.mp4");
        new java.io.FileOutputStream(own).write(new byte[100]);
        plainFile("Movies/MDU", "MDU-movies.mp4", 100);
        plainFile("MDU", "MDU-root.mp4", 100);
        plainFile("Download/MDU", "MDU-download.mp4", 100);
        // A dot-named file and a zero-byte file in a listed folder, both expected to be left out
        // below.
        plainFile("Movies/MDU", ".MDU-hidden.mp4", 100);
        plainFile("Movies/MDU", "MDU-empty.mp4", 0);

        // App-private storage lists only its own folder
        prefs.edit().putBoolean("checkBoxSaveOnHiddenInternal", true).commit();
        GalleryFragment fragment = new GalleryFragment();
        ActivityController<AppCompatActivity> controller = host(fragment);
        assertEquals(Set.of("MDU-own.mp4"), names(fragment));
        assertTrue(fragment.mFiles.get(0).IsInternalHidden);

        // External storage without a picked folder is switched off; the MDU folders are listed,
        // dot files and empty files left out
        prefs.edit().putBoolean("checkBoxSaveOnHiddenInternal", false).putBoolean("checkBoxSaveOnExternal", true).commit();
        // A pause and resume makes the fragment read the settings again, as the assertions after
        // it show.
        controller.pause().resume();
        idle();
        // With no `UriDir` saved, the fragment turns external saving off itself.
        assertFalse(prefs.getBoolean("checkBoxSaveOnExternal", true));
        assertEquals(Set.of("MDU-movies.mp4", "MDU-root.mp4", "MDU-download.mp4"), names(fragment));

        // A picked folder is listed alone, its items external
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download/MDU");
        prefs.edit().putBoolean("checkBoxSaveOnExternal", true).putString("UriDir", tree.toString()).commit();
        controller.pause().resume();
        idle();
        assertEquals(Set.of("MDU-download.mp4"), names(fragment));
        assertTrue(fragment.mFiles.get(0).IsExternal);

        // Other tree forms
        assertEquals("/storage/ABCD/x", FileUtil.getDirectoryPathFromUri(app(), DocumentsContract.buildTreeDocumentUri("a", "raw:/storage/ABCD/x")));
        assertEquals("/sdcard/MDU", FileUtil.getDirectoryPathFromUri(app(), Uri.parse("file:///sdcard/MDU")));
    }

    @Test
    public void emptyFoldersAndAnImportWithoutPickedFolder() throws Exception {
        GalleryFragment fragment = new GalleryFragment();
        host(fragment);
        // On an empty gallery the button only toasts.
        fragment.fab.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't see any files"));
        // Both viewers finish at once when there is nothing to show.
        assertTrue(viewer(0).isFinishing());
        assertTrue(Robolectric.buildActivity(SpacePhotoActivity.class).setup().get().isFinishing());

        // No .nomedia to delete: the import starts at once, but has no picked folder to walk;
        // the files stay and the button is gone for good
        File old = plainFile("Movies/MDU", "MDU-old.mp4", 100);
        fragment.fabImport.performClick();
        // Confirms the import; the started service is then run by hand.
        press(DialogInterface.BUTTON_POSITIVE);
        runImport();
        assertEquals("Some error while importing, REFRESH the gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(old.exists());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The failed import posts no notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(android.view.View.GONE, fragment.fabImport.getVisibility());
        // The flag kept in preferences keeps the import button hidden on later starts.
        assertTrue(prefs.getBoolean("IsImportPressedAndroid11", false));
    }

    @Test
    public void pinchStopsAtTheColumnLimitsAndALongPressRightAfterIsIgnored() throws Exception {
        // One video so the grid has a cell for the long press at the end.
        addMedia(true, "MDU-one", 1_000_000L);
        prefs.edit().putInt("GridVideoSpanCount", ZoomItemAnimator.MAX_SPAN_COUNT).commit();
        GalleryFragment fragment = new GalleryFragment();
        host(fragment);
        ScaleGestureDetector detector = fragment.recyclerView.scaleGestureDetector;
        ScaleGestureDetector.OnScaleGestureListener pinch = shadowOf(detector).getListener();

        // A factor of 0.5 pinches in, asking for more columns than `MAX_SPAN_COUNT`. `onScale`
        // returns false and the span stays at the limit.
        shadowOf(detector).setScaleFactor(0.5f);
        pinch.onScaleBegin(detector);
        assertFalse(pinch.onScale(detector));
        pinch.onScaleEnd(detector);
        assertEquals(ZoomItemAnimator.MAX_SPAN_COUNT, fragment.layoutManager.getSpanCount());

        // A factor of 2 at one column asks for fewer than one, which is refused the same way.
        fragment.layoutManager.setSpanCount(1);
        shadowOf(detector).setScaleFactor(2f);
        pinch.onScaleBegin(detector);
        assertFalse(pinch.onScale(detector));
        pinch.onScaleEnd(detector);
        // The preference now holds 1, the span when the pinch ended, in place of the max stored at
        // the start.
        assertEquals(1, prefs.getInt("GridVideoSpanCount", 0));

        // A long press straight after the pinch must not open selection mode.
        album(fragment.recyclerView, 0).performLongClick();
        assertNull(fragment.actionMode);
    }

    @Test
    public void deletingEveryFileAsksTwiceAndAFailureIsReported() throws Exception {
        // Hidden from the gallery: the files are deleted directly, not through MediaStore
        prefs.edit().putBoolean("checkBoxHideFromGallery", true).commit();
        // Three deletable files, then a folder named like a recording with a file inside. Deleting
        // a non-empty folder as a file fails, so one item always stays.
        for (int i = 0; i < 3; i++) plainFile("Movies/MDU", "MDU-" + i + ".mp4", 100);
        plainFile("Movies/MDU/MDU-stuck.mp4", "inside", 100); // cannot be deleted
        GalleryFragment fragment = new GalleryFragment();
        host(fragment);
        // Four items: the folder is listed like a recording.
        assertEquals(4, fragment.mFiles.size());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.gallerymenu_selectall));
        assertEquals("4", fragment.actionMode.getTitle());
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_delete));
        // The first yes is answered with the all-files-blocked toast and a second dialog. Its yes
        // runs the deletion, which reports the failure.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.deletion_all_files_blocked), ShadowToast.getTextOfLatestToast());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.askbeforemultipledeletion_message_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("MDU-stuck.mp4"), names(fragment));
    }

    @Test
    public void viewerDeleteRequestsAndPlainFiles() throws Exception {
        addMedia(true, "MDU-a", 2_000_000L);
        addMedia(true, "MDU-b", 1_000_000L);
        // Registers the fake consent provider under the MediaStore authority, answering the trash
        // and delete requests the fake does not.
        MediaConsent consent = MediaConsent.install();

        // The system's request cannot start: nothing is removed
        SpaceVideoActivity viewer = viewer(0);
        // Starting the consent request throws, so no file may be removed.
        shadowOf(viewer).setThrowIntentSenderException(true);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        assertEquals(2, viewer.mFiles.size());

        // With the recycle bin off the system deletes rather than trashes
        prefs.edit().putBoolean("pref_test_android11_recycle_bin", false).commit();
        viewer = viewer(0);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        assertEquals("create_delete_request", consent.method);
        // Accepting deletes the file and its row and delivers `RESULT_OK`; the list shrinks from
        // two to one.
        consent.accept(viewer);
        assertEquals(1, viewer.mFiles.size());

        // App-private videos get the app's own confirmation
        prefs.edit().putBoolean("checkBoxSaveOnHiddenInternal", true).commit();
        // With the hidden-internal setting on, only this file is listed, so the deletion goes
        // through the app's own dialog.
        File own = new File(app().getExternalFilesDir(null), "MDU-own.mp4");
        new java.io.FileOutputStream(own).write(new byte[100]);
        viewer = viewer(0);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        // Cancelling keeps the file and toasts; a second attempt is then confirmed.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.deletion_canceled), ShadowToast.getTextOfLatestToast());
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(own.exists());
        // The success toast names the full path, and the viewer then finishes.
        assertEquals("Motion Detection - " + own.getAbsolutePath() + " deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerShowsTheNextVideoAfterADeleteAndReportsOneThatStays() throws Exception {
        prefs.edit().putBoolean("checkBoxSaveOnHiddenInternal", true).commit();
        File dir = app().getExternalFilesDir(null);
        // Modification times order the items: a is newest and opens at position 0. The non-empty
        // folder c is oldest and cannot be deleted.
        Files.write(new File(dir, "MDU-a.mp4").toPath(), new byte[100]).toFile().setLastModified(3_000_000L);
        Files.write(new File(dir, "MDU-b.mp4").toPath(), new byte[100]).toFile().setLastModified(2_000_000L);
        Files.createDirectories(new File(dir, "MDU-c.mp4/inside").toPath()).toFile().getParentFile().setLastModified(1_000_000L); // cannot be deleted

        SpaceVideoActivity viewer = viewer(0);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // After a is deleted, the page shown is b.
        assertEquals("MDU-b.mp4", viewer.mFiles.get(viewer.viewPager.getCurrentItem()).FileName);

        viewer.viewPager.setCurrentItem(1, false);
        // Moves to the second page, now c, and lets a second pass before the next tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.error_deletion_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerDeletesThroughThePickedFolderOnceAndReportsAFailure() throws Exception {
        // The deletable file is newer, so it is shown first. The folder named like a recording is
        // older.
        plainFile("Movies/MDU", "MDU-a.mp4", 100).setLastModified(2_000_000L);
        plainFile("Movies/MDU/MDU-stuck.mp4", "inside", 100).getParentFile().setLastModified(1_000_000L);
        prefs.edit().putBoolean("checkBoxSaveOnExternal", true).putString("UriDir", StorageDocuments.pickTree("primary:Movies/MDU").toString()).commit();
        SpaceVideoActivity viewer = viewer(0);
        // Wraps the viewer's listener to record each deleted position while still forwarding every
        // call.
        SpaceVideoGalleryAdapter.OnClickListener host = viewer.adapter.onClickListener;
        List<Integer> deletions = new ArrayList<>();
        viewer.adapter.onClickListener = new SpaceVideoGalleryAdapter.OnClickListener() {
            @Override public void onPositionChanged(int position, boolean isDeleted) { if (isDeleted) deletions.add(position); host.onPositionChanged(position, isDeleted); }
            @Override public void onClick(int position) { }
            @Override public void onToast(String message) { host.onToast(message); }
        };
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // One deletion reported, at position 0, and only once.
        assertEquals(List.of(0), deletions);
        assertEquals(1, viewer.mFiles.size());

        // A folder named as a recording is no file the tree deletes
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        VideoViewerTest.page(viewer).findViewById(R.id.pagervideo_menu_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.gallery_adapter_deletion_failed), ShadowToast.getTextOfLatestToast());
    }
}
