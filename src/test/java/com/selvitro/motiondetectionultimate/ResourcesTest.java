/*
 * Each test builds real app resources under Robolectric and asserts on what they contain. Layouts
 * go through inflate and are checked by id and class with has. Menus are filled into a fresh
 * MenuBuilder and their item ids looked up. Preference XML is inflated into a PreferenceScreen and
 * each key checked by class with keys. FileProvider is asked for a URI for paths in several
 * storage folders. Every resource is read through the themed context field, and no test depends on
 * another.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.selvitro.motiondetectionultimate.SpaceProj.MyViewPager;
import com.selvitro.motiondetectionultimate.photoview.PhotoView;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomingRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Every layout, menu and preference screen the code uses inflates with the app's theme and holds the
 * ids, keys and types the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Wrapping the application in AppTheme gives inflation the theme attributes that AppCompat and
     * Material widgets such as Toolbar, SwitchCompat and FloatingActionButton read while they are
     * being built.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // Passing a throwaway FrameLayout as parent, with attachToRoot false, makes the inflater
        // turn the root's layout_ attributes into LayoutParams without attaching the root
        // anywhere.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    /**
     * Checks each id in turn and stops at the first that fails. An id absent from the layout gives
     * null, and isInstance(null) is false, so a missing view fails in the same way as a view of
     * the wrong class.
     */
    private static void has(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            // getResourceEntryName turns the int id back into its XML name, so a failure reads,
            // for example, "txtzoom is null" rather than a bare number.
            assertTrue(root.getResources().getResourceEntryName(id) + " is " + v, type.isInstance(v));
        }
    }

    @Test
    public void layoutsHoldTheViewsTheCodeCasts() {
        View v = inflate(R.layout.activity_gallery);
        has(v, DrawerLayout.class, R.id.drawer_layout);
        has(v, Toolbar.class, R.id.toolbar);
        has(v, NavigationView.class, R.id.nav_view);
        has(v, RelativeLayout.class, R.id.adsContainer);
        has(v, FrameLayout.class, R.id.content_frame, R.id.ad_view_container);
        // This holds only if content_frame is a direct child of a ConstraintLayout, because a
        // view's LayoutParams type comes from its parent.
        assertTrue(v.findViewById(R.id.content_frame).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        // The drawer items come from the menu that NavigationView inflated from its own
        // attributes, so this checks the menu resource that the layout refers to.
        Menu drawer = ((NavigationView) v.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.nav_Camera, R.id.nav_Gallery, R.id.nav_Gallery_normal, R.id.nav_Gallery_images,
                R.id.nav_Settings, R.id.nav_Donate}) {
            // findItem returns null when no item has the id, so each listed entry must exist
            // somewhere in the drawer menu.
            assertNotNull(drawer.findItem(id));
        }

        v = inflate(R.layout.camera_video);
        has(v, android.view.TextureView.class, R.id.textureView);
        has(v, OverlayView.class, R.id.tracking_overlay);
        has(v, ImageView.class, R.id.processed);
        has(v, TextView.class, R.id.txtmessage, R.id.txtoverlay, R.id.txtoverlayseekbar, R.id.txtzoom);
        has(v, Chronometer.class, R.id.chronometer);
        has(v, SwitchCompat.class, R.id.swfaster);
        has(v, ImageButton.class, R.id.video);
        has(v, SeekBar.class, R.id.seekoverlay);
        // The upper bound of 20000 is the same maximum that the settings_motionsensetive2
        // SeekBarPreference must have in the preference test below.
        assertEquals(20000, ((SeekBar) v.findViewById(R.id.seekoverlay)).getMax());

        v = inflate(R.layout.gallery_fragment_menu);
        has(v, ZoomingRecyclerView.class, R.id.recycler_view);
        has(v, FloatingActionButton.class, R.id.fab, R.id.fabImport);
        v = inflate(R.layout.image_gallery_fragment_menu);
        has(v, ZoomingRecyclerView.class, R.id.image_recycler_view);
        has(v, FloatingActionButton.class, R.id.fab);

        v = inflate(R.layout.grid_item);
        has(v, ImageView.class, R.id.album);
        has(v, RelativeLayout.class, R.id.lyt_checked);
        has(v, LinearLayout.class, R.id.lyt_image);
        // View.class accepts any view, so this checks only that lyt_parent is present.
        has(v, View.class, R.id.lyt_parent);
        has(v, TextView.class, R.id.txt_name);

        v = inflate(R.layout.pager_video_item);
        // Here the root itself must be a ConstraintLayout, not just contain one.
        assertTrue(v instanceof ConstraintLayout);
        has(v, ImageView.class, R.id.imageView, R.id.pagervideo_menu_share, R.id.pagervideo_menu_info,
                R.id.pagervideo_menu_delete, R.id.pagervideo_menu_edit, R.id.pagervideo_menu_trim);
        has(v, TextView.class, R.id.txtname, R.id.txtfullPath, R.id.txtdate, R.id.txtsize, R.id.txtduration,
                R.id.txtdimention, R.id.txtlocation, R.id.txtframerate);
        has(v, LinearLayout.class, R.id.layouttext);

        v = inflate(R.layout.pager_item);
        assertTrue(v instanceof ConstraintLayout);
        // This layout reuses the id imageView but requires a PhotoView. It also shares the three
        // pager menu ids with pager_video_item but lacks edit and trim.
        has(v, PhotoView.class, R.id.imageView);
        has(v, ImageView.class, R.id.pagervideo_menu_share, R.id.pagervideo_menu_info, R.id.pagervideo_menu_delete);
        has(v, TextView.class, R.id.txtname, R.id.txtdate, R.id.txtsize, R.id.txtres);
        has(v, LinearLayout.class, R.id.layouttext);

        has(inflate(R.layout.activity_photo_detail), MyViewPager.class, R.id.view_pager);
        has(inflate(R.layout.activity_trimmer), com.selvitro.BVRTrimmer.BVRTrimmer.class, R.id.timeLine);
        has(inflate(R.layout.activity_privacy_policyctivity), WebView.class, R.id.webView);
        v = inflate(R.layout.info_dialog_fragment);
        has(v, Button.class, R.id.closeButton);
        has(v, TextView.class, R.id.dialogTitle, R.id.dialogText);
        // These two layouts have no ids to check. A failed inflation throws, so these lines only
        // require that the XML inflates.
        assertNotNull(inflate(R.layout.selectexnomediaexplained));
        assertNotNull(inflate(R.layout.selectexsdexplained));

        v = inflate(R.layout.activity_video_editor);
        has(v, RadioGroup.class, R.id.radColorWaterMark, R.id.radFaster, R.id.radSettingsWaterMark, R.id.radRotate);
        has(v, RecyclerView.class, R.id.recycle_item_list);
        has(v, ImageView.class, R.id.editorimageView);
        has(v, ProgressBar.class, R.id.progressBar);
        has(v, Button.class, R.id.btnApply);
        has(v, SeekBar.class, R.id.seekBarEditor);
        has(v, TextView.class, R.id.txtseekbar);
        has(v, RadioButton.class, R.id.radNone, R.id.rad90, R.id.rad180, R.id.rad270, R.id.radBoth, R.id.radGPS,
                R.id.radDateTime, R.id.radBlack, R.id.radWhite, R.id.radYellow, R.id.radFasterNone, R.id.radfaster2,
                R.id.radfaster4, R.id.radfaster8, R.id.radfasterX05, R.id.radfasterX025, R.id.radfasterX0125);
        v = inflate(R.layout.videoeditor_list_item);
        has(v, TextView.class, R.id.row_item);
        has(v, ImageView.class, R.id.row_item_image);
    }

    @Test
    public void menusHoldTheItemsTheCodeHandles() {
        // Each row lists a menu resource first, followed by the item ids that must be in it.
        // action_delete and gallerymenu_selectall appear in more than one row.
        int[][] menus = {
                {R.menu.previewmenu, R.id.previewmenu_algo, R.id.previewmenu_autofocus_motion, R.id.previewmenu_threshold,
                        R.id.previewmenu_timeout_betweencapture},
                {R.menu.menu_delete, R.id.gallerymenu_selectall, R.id.action_delete},
                {R.menu.menu_delete_image, R.id.action_delete, R.id.action_share, R.id.gallerymenu_selectall},
                {R.menu.menu_selectall_image, R.id.gallerymenu_selectall}};
        for (int[] m : menus) {
            // A new MenuBuilder for each row keeps items from an earlier menu from satisfying the
            // checks for a later one.
            MenuBuilder menu = new MenuBuilder(context);
            new SupportMenuInflater(context).inflate(m[0], menu);
            for (int i = 1; i < m.length; i++) assertNotNull(menu.findItem(m[i]));
        }
    }

    private PreferenceScreen screen(int xml) {
        // A null root makes inflateFromResource create a new PreferenceScreen as the root, so each
        // call gives an independent screen.
        return new PreferenceManager(context).inflateFromResource(context, xml, null);
    }

    private static void keys(PreferenceScreen s, Class<?> type, String... keys) {
        // findPreference returns null for an unknown key, and isInstance(null) is false, so a
        // missing key fails with the key itself as the message. Preference.class accepts every
        // subclass, so those calls check presence only.
        for (String k : keys) assertTrue(k, type.isInstance(s.findPreference(k)));
    }

    @Test
    public void preferenceScreensHoldTheKeysTheCodeFinds() {
        PreferenceScreen s = screen(R.xml.root);
        keys(s, ListPreference.class, "listprefCamera", "listprefResolutions", "listprefAutoFocusMode",
                "listprefMotiondetectionAutoFocusMode", "listprefOrientation", "listprefLanguages");
        keys(s, SwitchPreferenceCompat.class, "checkBoxSaveOnExternal", "checkBoxSaveOnExternalMediaStore",
                "checkBoxNightVision", "chkReset", "pref_test_android11_recycle_bin");
        keys(s, Preference.class, "application_reselectdirectory", "btnReset", "prefDrivegroup");
        // Each pair maps a root preference key to the simple name of the fragment class its
        // android:fragment attribute must name. prefDrivegroup is also checked above as a plain
        // Preference.
        String[][] subScreens = {{"prefMotiongroup", "MotionPreferencesFragment"},
                {"prefAudioSensorgroup", "AudioSensorFragment"}, {"prefDrivegroup", "DrivePreferencesFragment"},
                {"prefAboutgroup", "AboutPreferencesFragment"}};
        for (String[] sub : subScreens) {
            // The expected name is built as a string, so renaming or moving one of these fragment
            // classes fails here even though the XML still inflates.
            assertEquals("com.selvitro.motiondetectionultimate.Settings." + sub[1], s.findPreference(sub[0]).getFragment());
        }

        s = screen(R.xml.settings_motion);
        keys(s, SwitchPreferenceCompat.class, "chkmotionrecordvideo", "chkmotionsaveimages", "chkmotionbypassacc",
                "chkmotionvibrate", "chkmotionmaxresolutionimage", "chkmotiondrawonimage", "chkisopencv",
                "chkopencvdonotflipoverlay", "chkopencvrectangles", "chkmotionusetheoldsystem",
                "chkopencvfacedetectionenabled");
        keys(s, ListPreference.class, "settings_motion_algorithm", "listprefMaxtime", "settings_alertsounds",
                "settings_connectedobjects", "listOpenCVfaceDetectionfaceSize", "settings_motionspeed",
                "settings_motion_fastrecovery", "listMotionPixelThreashold", "listOpenCVSnapshotTimeout",
                "listOpenCVAlgorithm", "listOpenCVDialationRep");
        keys(s, EditTextPreference.class, "sensetivity_number");
        SeekBarPreference seek = s.findPreference("settings_motionsensetive2");
        // This must match the 20000 maximum of the seekoverlay SeekBar in camera_video.
        assertEquals(20000, seek.getMax());
        // the alert sound is looked up by the name the list stores
        for (CharSequence name : ((ListPreference) s.findPreference("settings_alertsounds")).getEntryValues()) {
            // The "none" entry is skipped because it has no raw resource behind it.
            if (!"none".contentEquals(name)) {
                // getIdentifier returns 0 when no raw resource has that name. Every other stored
                // entry value must therefore be the exact file name of a sound in res/raw.
                assertNotEquals(name.toString(), 0,
                        context.getResources().getIdentifier(name.toString(), "raw", context.getPackageName()));
            }
        }

        s = screen(R.xml.settings_audiosensor);
        keys(s, ListPreference.class, "settings_audio_sensor_threshold");
        keys(s, SwitchPreferenceCompat.class, "chkaudiosensorvideoondetection", "chkaudiosensorActive");
        s = screen(R.xml.settings_drive);
        keys(s, ListPreference.class, "settings_drive_image_timeout", "settings_drive_resize");
        keys(s, SwitchPreferenceCompat.class, "checkBoxBackupGoogleDriveImages", "checkBoxBackupGoogleDriveVideos");
        keys(s, Preference.class, "pref_drive_login", "pref_drive_logout");
        s = screen(R.xml.settings_about);
        keys(s, Preference.class, "permission_privacy_declaration", "permission_consent", "pref_version_number");
    }

    @Test
    public void fileProviderCoversTheAppFolders() {
        // Under Robolectric this points to a scratch folder. The files below are never created;
        // FileProvider matches only their paths.
        File ext = Environment.getExternalStorageDirectory();
        // The paths cover Movies/MDU, Pictures/MDU, MDU at the storage root, Download/MDU and the
        // app's own external files folder.
        File[] files = {new File(ext, "Movies/MDU/a.mp4"), new File(ext, "Pictures/MDU/a.jpg"), new File(ext, "MDU/a.mp4"),
                new File(ext, "Download/MDU/a.mp4"), new File(context.getExternalFilesDir(null), "a.mp4")};
        for (File f : files) {
            // getUriForFile throws IllegalArgumentException when no configured path in the
            // provider covers the file, so an uncovered folder fails by exception naming the file.
            // The authority string must equal the one declared for the provider.
            assertNotNull(f.toString(), FileProvider.getUriForFile(context, "com.selvitro.motiondetectionultimate.provider", f));
        }
    }
}
