package com.selvitro.motiondetectionultimate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.drive.DriveServer;

/**
 * Starts the app as Android would, in Robolectric: the application and the launcher activity from the
 * manifest, on a device with a back camera (Robolectric's camera shadow, as CameraFixture sets it up), the Play Store's billing service
 * (the billing stand-in), the Google Drive server (its stand-in) and Robolectric's media provider; the user grants the permissions asked for.
 * Prints what the screen shows and saves it as target/app-start.png. Run: mvn -B -o test -Dtest=AppStart
 */
@RunWith(AppStart.Runner.class)
@Config(shadows = ShadowCameraDeviceOnCallerLooper.class)
public class AppStart {
    /**
     * Draws the screen for real (NATIVE graphics) where Robolectric has its native runtime (Linux x86-64, macOS);
     * on Linux Arm, which it lacks, the screenshot shows flat colours only.
     */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch");
            if (!System.getProperty("os.name").startsWith("Linux") || arch.equals("amd64") || arch.equals("x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        CameraFixture.Companion.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                15, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 720, 480, 3, 96000, 44100, 1));
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // the Google Drive server stand-in, where the app's Drive client sends its requests
        DriveServer drive = new DriveServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_drive_rooturl", drive.rootUrl()).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        View screen = activity.getWindow().getDecorView();
        // the preview's texture becomes available, as the device's display gives it
        TextureView preview = find(screen, TextureView.class);
        if (preview != null && preview.getSurfaceTextureListener() != null) {
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
            idle();
        }

        System.out.println("Application: " + app.getClass().getName() + ", activity: " + launcher.getName());
        System.out.println("Title: " + activity.getTitle());
        print(screen, "  ");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        drive.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees: shown text views (buttons, toolbar title), by the view tree. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
