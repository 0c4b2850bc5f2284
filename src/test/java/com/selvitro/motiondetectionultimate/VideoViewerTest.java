/*
 * Opens SpaceVideoActivity the way the video gallery does and drives its pager pages: swiping,
 * playing, sharing, showing metadata, deleting and editing. openFromGallery takes the intent the
 * gallery's click starts and builds the viewer from it by hand, because Robolectric records
 * started activities without launching them. Metadata is registered with
 * ShadowMediaMetadataRetriever under the same file Uri the viewer is expected to read, and
 * MediaConsent stands in for the user's answer to the delete request.
 */
package com.selvitro.motiondetectionultimate;

import static com.selvitro.motiondetectionultimate.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvitro.motiondetectionultimate.SpaceProj.SpaceVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The video viewer opened from the video gallery swipes, plays, shares, shows details and
 * deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
    @Before
    public void setUp() {
        grantStorage();
    }

    /** The page the pager shows. */
    static View page(SpaceVideoActivity viewer) {
        // The page the pager currently shows, found through the shown helper.
        return shown(viewer.viewPager);
    }

    /** The viewer as the gallery starts it for the item at position. */
    static ActivityController<SpaceVideoActivity> openFromGallery(int position) {
        GalleryFragment gallery = new GalleryFragment();
        ActivityController<AppCompatActivity> host = host(gallery);
        // A plain tap, with nothing selected, opens the viewer for that item.
        album(gallery.recyclerView, position).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(SpaceVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the pager holds its
        // pages before the test reads them.
        return Robolectric.buildActivity(SpaceVideoActivity.class, started.intent).setup();
    }

    @Test
    public void swipesPlaysSharesShowsDetailsAndDeletes() throws Exception {
        File newest = addMedia(true, "MDU-20240102", 3_000_000L);
        File middle = addMedia(true, "MDU-20240101", 2_000_000L);
        File oldest = addMedia(true, "MDU-20231231", 1_000_000L);
        MediaConsent consent = MediaConsent.install();
        addHandler(Intent.ACTION_VIEW, "video/*");
        addHandler(Intent.ACTION_SEND, "video/*");
        ActivityController<SpaceVideoActivity> controller = openFromGallery(0);
        SpaceVideoActivity viewer = controller.get();
        ShadowActivity shadow = shadowOf(viewer);
        // The gallery lists newest first, so position 0 in the gallery opens the newest recording
        // at page 0.
        assertEquals(0, viewer.viewPager.getCurrentItem());

        // Swipe to the next video
        viewer.viewPager.beginFakeDrag();
        // A left drag of 60% of the width, past the halfway point, is enough for the pager to
        // settle on the next page.
        viewer.viewPager.fakeDragBy(-viewer.viewPager.getWidth() * 0.6f);
        viewer.viewPager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewer.viewPager.computeScroll(); // the next frame ends the settling scroll
        assertEquals(1, viewer.viewPager.getCurrentItem());
        // Page 1 holds the middle recording, the second newest.
        View page = page(viewer);

        // A tap on the picture hands the video to the player
        page.findViewById(R.id.imageView).performClick();
        ShadowActivity.IntentForResult play = shadow.getNextStartedActivityForResult();
        // The test expects this request code for playback; the delete and edit requests below use
        // their own.
        assertEquals(3003, play.requestCode);
        assertEquals(Intent.ACTION_VIEW, play.intent.getAction());
        assertEquals(viewer.mFiles.get(1).uri, play.intent.getData());

        page.findViewById(R.id.pagervideo_menu_share).performClick();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // The share intent must carry the same content Uri as the viewer's file entry, not a file
        // path.
        assertEquals(viewer.mFiles.get(1).uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // ShadowMediaMetadataRetriever answers only for the data source the metadata was added
        // under, so it must match the viewer's source for the middle file.
        DataSource source = DataSource.toDataSource(viewer, Uri.fromFile(middle));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+37.4220-122.0841/");
        page.findViewById(R.id.pagervideo_menu_info).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layouttext).getVisibility());
        // 3725000 ms is 3725 s: 3600 s gives 01 hour, 120 s gives 02 minutes, and 5 s are left, so
        // the text ends with 01:02:05.
        assertTrue(text(page, R.id.txtduration).endsWith("01:02:05"));
        assertTrue(text(page, R.id.txtdimention).endsWith("1280 X 720"));
        assertEquals("Lat:37.4220 Long:122.0841", text(page, R.id.txtlocation));
        // The full path line ends with the folder holding the file.
        assertTrue(text(page, R.id.txtfullPath).endsWith(middle.getParent()));

        // Delete goes through the system's trash request and the viewer reads the list again
        page.findViewById(R.id.pagervideo_menu_delete).performClick();
        // Delete starts an IntentSender for the system's request rather than removing the file
        // itself.
        assertEquals(9900, shadow.getLastIntentSenderRequest().requestCode);
        consent.accept(viewer);
        // The list is read again after consent: the deleted middle recording is gone, and newest
        // and oldest move to pages 0 and 1.
        assertEquals(2, viewer.viewPager.getAdapter().getCount());
        assertEquals(newest.getName(), viewer.mFiles.get(0).FileName);
        assertEquals(oldest.getName(), viewer.mFiles.get(1).FileName);
    }

    @Test
    public void editOpensTheEditorForARecordingTheRetrieverCannotRead() throws Exception {
        File video = addMedia(true, "MDU-broken", 1_000_000L);
        ConfigurationInfo gles2 = new ConfigurationInfo(); // the editor draws with OpenGL ES 2
        gles2.reqGlEsVersion = 0x20000;
        // The device now reports OpenGL ES 2 support through ActivityManager's configuration info.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        SpaceVideoActivity viewer = openFromGallery(0).get();
        // Every read of this recording throws, as it would for a file the retriever cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(viewer, Uri.fromFile(video)), new IllegalArgumentException("setDataSource failed"));
        page(viewer).findViewById(R.id.pagervideo_menu_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
        // The retriever's failure must not stop the editor from starting; the request code is
        // still the edit one.
        assertEquals(3002, edit.requestCode);
        assertEquals("", edit.intent.getStringExtra("sqItem.Location"));
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
