package com.selvitro.motiondetectionultimate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.motiondetectionultimate.IntentService.FileUtilAndroid11IntentService;
import com.selvitro.motiondetectionultimate.zoomablerecycler.GridAdapter;
import com.selvitro.motiondetectionultimate.zoomablerecycler.GridItemViewHolder;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files, hosts and the system's parts (media consent, document tree) for the gallery tests.
 */
final class GalleryTestSupport {
    static final String AUTHORITY = "com.selvitro.motiondetectionultimate.provider";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Storage permission, and FileProvider's roots forgotten (they are kept from an earlier test's folders). */
    static void grantStorage() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A recording in Movies/MDU (or a picture in Pictures/MDU) through MediaStore, dated by its file. */
    static File addMedia(boolean video, String name, long modified) throws Exception {
        ContentResolver cr = app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? "Movies/MDU" : "Pictures/MDU");
        Uri collection = video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = cr.insert(collection, values);
        try (OutputStream os = cr.openOutputStream(uri)) {
            if (video) os.write(new byte[2048]);
            else Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        File file;
        try (Cursor c = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.setLastModified(modified);
        // The fake names the file apart from its display name; the device keeps them equal
        values.clear();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        cr.update(uri, values, null, null);
        return file;
    }

    static File plainFile(String folder, String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
            os.write(new byte[size]);
        }
        return file;
    }

    /** A plain host with the app theme, the fragment added as MainActivity.changeFragment adds it. */
    static ActivityController<AppCompatActivity> host(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, fragment.getClass().getName()).commitNow();
        // The user looks at the screen for a moment (a long press right after start is ignored)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return controller;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The file names a gallery's grid lists, in its order. */
    static List<String> names(GridAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (SquareViewItem item : adapter.mFileList) names.add(item.FileName);
        return names;
    }

    /** The picture of the grid's cell at a position. */
    static View album(RecyclerView grid, int position) {
        return ((GridItemViewHolder) grid.findViewHolderForAdapterPosition(position)).Album;
    }

    /** Runs the started import service; the system stops it once its work returns, so the import must be over then. */
    static void runImport() {
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(FileUtilAndroid11IntentService.class, service).create().get().onHandleIntent(service);
        idle();
    }

    /** The page a pager shows. */
    static View shown(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    /** Presses a button of the dialog on top, as the user does. */
    static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** An app that takes the given action and type, as a player or a share target would. */
    static void addHandler(String action, String type) {
        ComponentName component = new ComponentName("other.app", "other.app." + action.replace('.', '_'));
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        try {
            IntentFilter filter = new IntentFilter(action, type);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The system's side of MediaStore.createTrashRequest/createDeleteRequest, which Robolectric's
     * FakeMediaProvider does not answer: it hands out the consent PendingIntent, and accept() does
     * what the user's yes does, through the fake. Everything else goes to the fake unchanged.
     */
    static final class MediaConsent extends ContentProvider {
        final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
        String method;
        final List<Uri> uris = new ArrayList<>();

        static MediaConsent install() {
            MediaConsent consent = new MediaConsent();
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            consent.attachInfo(app(), info);
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, consent);
            return consent;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            this.method = method;
            uris.clear();
            ClipData clip = extras.getParcelable("clip_data");
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(app(), 0, new Intent("media.consent"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** The user says yes; the activity that asked gets RESULT_OK. */
        void accept(Activity activity) {
            for (Uri uri : uris) {
                File file;
                try (Cursor c = media.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    c.moveToFirst();
                    file = new File(c.getString(0));
                }
                if (method.contains("trash")) {
                    // The device hides a trashed file under a dot name until it expires
                    file.renameTo(new File(file.getParent(), ".trashed-1-" + file.getName()));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_TRASHED, 1);
                    media.update(uri, values, null, null);
                } else {
                    file.delete();
                    media.delete(uri, null, null);
                }
            }
            uris.clear();
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
            idle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return media.query(u, p, s, a, o); }
        @Override public String getType(Uri uri) { return media.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return media.insert(uri, values); }
        @Override public int delete(Uri uri, String s, String[] a) { return media.delete(uri, s, a); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return media.update(uri, v, s, a); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return media.openFile(uri, mode); }
    }

    /**
     * The system's external storage documents, for a folder the user picks: document ids are paths
     * under external storage (a "primary:" volume prefix allowed), children listed in an order of
     * the provider's own: the file system's, its first entry moved last.
     */
    static final class StorageDocuments extends ContentProvider {
        static final String AUTHORITY = "test.externalstorage.documents";

        /** Installs the provider and gives the tree Uri of folder, as the picker returns it. */
        static Uri pickTree(String folder) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            StorageDocuments provider = new StorageDocuments();
            provider.attachInfo(app(), info);
            ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
        }

        static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.replace("primary:", ""));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            if ("children".equals(uri.getLastPathSegment())) {
                for (File child : file(id).listFiles()) ids.add(id + "/" + child.getName());
                if (!ids.isEmpty()) ids.add(ids.remove(0));
            } else {
                ids.add(id);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String child : ids) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, child)
                        .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file(child).getName())
                        .add(DocumentsContract.Document.COLUMN_MIME_TYPE, file(child).isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "video/mp4")
                        .add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (method.equals("android:deleteDocument")) {
                Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
                if (!file(DocumentsContract.getDocumentId(uri)).delete()) throw new IllegalStateException("not deleted");
            }
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
