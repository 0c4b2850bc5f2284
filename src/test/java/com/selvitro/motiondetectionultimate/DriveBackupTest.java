/*
 * Runs the app's Google Drive backup against a DriveServer whose address is stored under the
 * settings_drive_rooturl preference. It covers signing in on the Drive settings screen, finding or
 * making the MDU folder, and uploading pictures, videos and content URIs, along with how failures
 * are reported. Work enqueued through JobService reaches a JobSchedulerImpl installed in setUp,
 * which runs each item's onHandleWork on the single jobThread, so jobs run one after another off
 * the main thread. Tests therefore wait with waitFor, which sleeps and idles the main looper until
 * the server, the preferences or the log show the result. cameraHelper builds a DriveServiceHelper
 * as the camera screen does, and it needs an account signed in first, through signIn or
 * signInOnScreen.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;
import androidx.preference.ListPreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.selvitro.motiondetectionultimate.Settings.DrivePreferencesFragment;
import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * The Drive MIME type that marks a folder. The MDU folder is expected to carry it.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";
    Application app;
    SharedPreferences prefs;
    AppCompatActivity activity;
    /**
     * A new server for each test. Its pageSize and failWith are changed by individual tests, and
     * it is stopped in tearDown.
     */
    DriveServer server;
    /** Plays the system's job scheduler: each enqueued work item goes to JobService.onHandleWork on one worker thread. */
    final ExecutorService jobThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DriveServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Saves the server's root URL where the app's Drive clients and cameraHelper read it.
        prefs.edit().putString("settings_drive_rooturl", server.rootUrl()).commit();
        // A single created JobService handles every work item that the scheduler below receives.
        JobService service = Robolectric.buildService(JobService.class).create().get();
        // Replaces the job scheduler service. enqueue hands the work item's intent to onHandleWork
        // on jobThread and reports success at once.
        shadowOf(app).setSystemService(Context.JOB_SCHEDULER_SERVICE, new JobSchedulerImpl(app, null) {
            @Override
            public int enqueue(JobInfo job, JobWorkItem work) {
                jobThread.execute(() -> service.onHandleWork(work.getIntent()));
                return RESULT_SUCCESS;
            }
        });
        // Cleared after the scheduler is installed, so the first enqueue in this test looks the
        // scheduler up again.
        forgetSchedulers();
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts any job still running before the server stops.
        jobThread.shutdownNow();
        server.stop();
        forgetSchedulers();
    }

    /** As in a new process: JobIntentService keeps the scheduler it first met in a static map. */
    static void forgetSchedulers() throws Exception {
        // Reads the private static field by name through reflection and empties the map it holds.
        java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 times, 10 ms apart (about 30 s). Each turn idles the main looper, so
        // that toasts, result receivers and task callbacks posted there can run. Fails with "timed
        // out" if done never holds.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void signIn(String email) {
        Intent signInIntent = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        // Reads the sign-in intent back as a result, with the account name as KEY_ACCOUNT_NAME.
        // Tests rely on getLastSignedInAccount then returning this account for cameraHelper.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent(signInIntent).putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    DrivePreferencesFragment openDriveScreen() throws Exception {
        // A plain AppCompatActivity with the app theme holds the Drive screen in
        // android.R.id.content. commitNow makes its preferences findable as soon as this returns.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        DrivePreferencesFragment screen = new DrivePreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        return screen;
    }

    /** Signs in on the Drive screen; the sign-in screen answers with this account, or is left without one. */
    void signInOnScreen(DrivePreferencesFragment screen, String email) {
        // Clicking login starts the sign-in activity for a result, and the test answers it. It
        // sends RESULT_CANCELED with no data when email is null, and otherwise RESULT_OK with the
        // account name.
        screen.findPreference("pref_drive_login").performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                email == null ? null : new Intent(signIn).putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // Idles the main looper so the screen handles the result before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The helper as the camera screen builds it on resume. */
    DriveServiceHelper cameraHelper() {
        // Asks only for the drive.file scope. getLastSignedInAccount returns null when no one has
        // signed in, so calling this before a sign-in throws a NullPointerException.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(app).getAccount());
        // The root URL comes from the preference setUp wrote, so requests go to the test's server.
        // Drive.DEFAULT_ROOT_URL is used only if that preference is missing.
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setRootUrl(prefs.getString("settings_drive_rooturl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("test").build();
        return new DriveServiceHelper(drive, app);
    }

    void uploadPicture(DriveServiceHelper helper, String path) {
        // Enqueues an upload of a file path into the helper's current folderID, using
        // action.UPLOAD_DATA.
        JobService.enqueueWork(helper.mContext, helper.mServiceResultReceiver, helper.mDriveService, path, helper.folderID, "action.UPLOAD_DATA");
    }

    File write(String name, byte[] bytes) throws Exception {
        // Files go in the app's external files directory, and the upload job reads them by path.
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    List<DriveServer.StoredFile> named(String name) {
        // Returns every server file with exactly this name. It is a list, so tests can count
        // duplicates such as a second MDU folder.
        List<DriveServer.StoredFile> found = new ArrayList<>();
        for (DriveServer.StoredFile f : server.files()) if (f.name.equals(name)) found.add(f);
        return found;
    }

    static boolean logged(String part) {
        // True if any message logged under motiondetectionTAG contains part. The app's failures
        // are checked only through these messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("motiondetectionTAG")) if (item.msg.contains(part)) return true;
        return false;
    }

    @Test
    public void signingInOnTheDriveScreen_makesTheFolder_andPicturesAndVideosGoIntoIt() throws Exception {
        DrivePreferencesFragment screen = openDriveScreen();
        // Before sign-in the login entry is enabled.
        assertTrue(screen.findPreference("pref_drive_login").isEnabled());
        signInOnScreen(screen, "someone@example.com");
        // Signing in makes the MDU folder on the server and stores its id under the "MDU"
        // preference. Waiting on that preference therefore waits for both.
        waitFor(() -> !prefs.getString("MDU", "").isEmpty());
        List<DriveServer.StoredFile> folders = named("MDU");
        assertEquals(1, folders.size());
        assertEquals(FOLDER, folders.get(0).mimeType);
        assertEquals(folders.get(0).id, prefs.getString("MDU", ""));
        // The logout entry shows the signed-in account, and login is disabled.
        assertEquals("someone@example.com", screen.findPreference("pref_drive_logout").getSummary());
        assertFalse(screen.findPreference("pref_drive_login").isEnabled());

        // the camera screen's helper finds the folder, and makes no second one
        DriveServiceHelper helper = cameraHelper();
        // The lookup fills folderID asynchronously, so the wait is on that field.
        helper.GetFolderIdFromDrive();
        waitFor(() -> !helper.folderID.isEmpty());
        assertEquals(folders.get(0).id, helper.folderID);
        assertEquals(1, named("MDU").size());

        // A short picture and a short video. The test checks only that their bytes arrive
        // unchanged, with the MIME types image/jpeg and video/mp4.
        File picture = write("IMG_1.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        File video = write("VID_1.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 9});
        // The picture goes through JobService with the helper's folder id, and the video through
        // the helper's own saveShortFileVideo.
        uploadPicture(helper, picture.getPath());
        helper.saveShortFileVideo(video.getPath());
        waitFor(() -> named("VID_1.mp4").size() == 1);
        DriveServer.StoredFile up = named("IMG_1.jpg").get(0);
        assertEquals("image/jpeg", up.mimeType);
        // Each upload names the MDU folder as its only parent.
        assertEquals(Collections.singletonList(helper.folderID), up.parents);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), up.content.toByteArray());
        up = named("VID_1.mp4").get(0);
        assertEquals("video/mp4", up.mimeType);
        assertEquals(Collections.singletonList(helper.folderID), up.parents);
        assertArrayEquals(Files.readAllBytes(video.toPath()), up.content.toByteArray());

        // Logout clears the signed-in account and enables login again.
        screen.findPreference("pref_drive_logout").performClick();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertTrue(screen.findPreference("pref_drive_login").isEnabled());
    }

    @Test
    public void folderListedOnALaterPage_isFound() throws Exception {
        signIn("someone@example.com");
        DriveServiceHelper elsewhere = cameraHelper();
        // A picture is stored first, so the server holds another file besides the folder.
        uploadPicture(elsewhere, write("IMG_4.jpg", new byte[]{1}).getPath());
        waitFor(() -> named("IMG_4.jpg").size() == 1);
        // The CREATE_FOLDER job is given the name MDU and an empty folder id.
        JobService.enqueueWork(app, elsewhere.mServiceResultReceiver, elsewhere.mDriveService, "MDU", "", "action.CREATE_FOLDER");
        waitFor(() -> named("MDU").size() == 1);
        // The server now lists one file per page and holds two files, so a lookup that read only
        // the first page could miss the folder. The result must still be the folder's id.
        server.pageSize = 1;
        Task<String> lookup = cameraHelper().GetFolderIdFromDrive();
        waitFor(lookup::isComplete);
        assertEquals(named("MDU").get(0).id, lookup.getResult());
    }

    @Test
    public void failedSignInServerErrorsAndFailedUploads_areReported_andTheAppGoesOn() throws Exception {
        DrivePreferencesFragment screen = openDriveScreen();
        // Cancelling sign-in shows a toast starting "Unable to sign in" and leaves no account.
        signInOnScreen(screen, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to sign in"));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));

        signIn("someone@example.com");
        // With failWith at 500, the server answers with HTTP 500.
        server.failWith = 500;
        DriveServiceHelper helper = cameraHelper();
        Task<String> lookup = helper.GetFolderIdFromDrive();
        waitFor(lookup::isComplete);
        // The failed lookup still completes, with an empty id, and the status code is logged.
        assertEquals("", lookup.getResult());
        assertTrue(logged("500"));
        File picture = write("IMG_2.jpg", new byte[]{1, 2, 3});
        uploadPicture(helper, picture.getPath());
        // A failed upload is logged with "Error uploading:", and a path with no file behind it
        // with its name and "not existes".
        waitFor(() -> logged("Error uploading:"));
        uploadPicture(helper, new File(app.getExternalFilesDir(null), "IMG_gone.jpg").getPath());
        waitFor(() -> logged("IMG_gone.jpg not existes"));
        // a folder that cannot be made still answers the receiver (124), with no id
        JobService.enqueueWork(app, helper.mServiceResultReceiver, helper.mDriveService, "MDU", "", "action.CREATE_FOLDER");
        // The wait uses contains rather than a non-empty value, since the failed answer carries no
        // id. The server stays empty.
        waitFor(() -> prefs.contains("MDU"));
        assertTrue(server.files().isEmpty());

        // With errors off, the same picture uploads, so earlier failures do not stop later jobs.
        server.failWith = 0;
        uploadPicture(helper, picture.getPath());
        waitFor(() -> named("IMG_2.jpg").size() == 1);
    }

    @Test
    public void videoSizeChosenOnTheDriveScreen_isReencodedBeforeUpload_andContentUrisAreCopiedFirst() throws Exception {
        DrivePreferencesFragment screen = openDriveScreen();
        ((ListPreference) screen.findPreference("settings_drive_resize")).setValue("2");
        signIn("someone@example.com");
        DriveServiceHelper helper = cameraHelper();
        // A generated MP4 is written to the external files directory and uploaded through
        // saveShortFileVideo.
        File video = write("VID_2.mp4", TestMp4.make(1));
        helper.saveShortFileVideo(video.getPath());
        waitFor(() -> named("VID_2.mp4").size() == 1);
        byte[] uploaded = named("VID_2.mp4").get(0).content.toByteArray();
        // The upload still parses as an MP4 with two tracks. The log shows a saved video path in
        // the external cache directory, and that directory is then emptied.
        assertEquals(2, TestMp4.read(new ByteArrayInputStream(uploaded)).getTracks().size());
        assertTrue(logged("SAVED VIDEO PATH: " + app.getExternalCacheDir()));
        waitFor(() -> app.getExternalCacheDir().list().length == 0);

        ContentValues values = new ContentValues();
        // A picture made through MediaStore, so it can be reached only by its content URI.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_3.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        }
        // UPLOAD_DATA_URI takes the URI as a string. The bytes arrive unchanged, and the cache
        // directory is empty again afterwards.
        JobService.enqueueWork(app, helper.mServiceResultReceiver, helper.mDriveService, picture.toString(), helper.folderID, "action.UPLOAD_DATA_URI");
        waitFor(() -> named("IMG_3.jpg").size() == 1);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, named("IMG_3.jpg").get(0).content.toByteArray());
        waitFor(() -> app.getExternalCacheDir().list().length == 0);
    }

    @Test
    public void driveConsentAnswered_mainActivityHandsItOn_andTheCameraScreenLooksForTheFolderAgain() throws Exception {
        signIn("someone@example.com");
        DriveServiceHelper elsewhere = cameraHelper();
        // With no folder yet, the lookup makes one, which the wait below checks.
        elsewhere.GetFolderIdFromDrive();
        waitFor(() -> named("MDU").size() == 1);
        // MainActivity hosts the CameraFragment in content_frame, and its helper finds the
        // existing folder by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraFragment camera = (CameraFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> named("MDU").get(0).id.equals(camera.getMDriveServiceHelper().folderID));
        // a second MDU folder is made elsewhere; after the consent screen (777) the camera screen looks again and takes the last one listed
        JobService.enqueueWork(app, elsewhere.mServiceResultReceiver, elsewhere.mDriveService, "MDU", "", "action.CREATE_FOLDER");
        waitFor(() -> named("MDU").size() == 2);
        Intent consent = new Intent("consent");
        // Starts an activity for request 777 and answers it through the shadow with RESULT_OK and
        // no data.
        main.startActivityForResult(consent, 777);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(() -> named("MDU").get(1).id.equals(camera.getMDriveServiceHelper().folderID));
    }
}
