/*
 * Drives AppActivity under Robolectric, with ShadowAppCallback standing in for the static reward
 * calls that would reach the game's native side. Each test sets up a fresh activity, then calls
 * its static entry points (showAds, shareFunc, getScreenShot, the device getters) or its
 * lifecycle, permission and key callbacks. It checks the results through Robolectric shadows of
 * the main looper, the log, toasts, started intents and the package manager. Ad loads deliver
 * their result through the main looper, so the ad tests idle it before asserting.
 */
package me.tellarel.iz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Swaps AppCallback's static reward methods for the counting shadow in every test of this class,
 * so no native code is needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppCallback.class)
public class AppActivityTest {

    @Before
    public void setUp() {
        // The counters are static, so they survive from one test to the next in the same JVM;
        // without zeroing, earlier rewards would inflate the exact counts asserted below.
        ShadowAppCallback.rewardAds = 0;
        ShadowAppCallback.rewardFail = 0;
        // With invalid data disallowed, shadowed decoding of bytes that are not a real image gives
        // no bitmap, so the share test only passes when the screenshot file truly decodes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including pending ad-load results; an
        // assertion made before this would see none of them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts log entries under AppActivity.TAG whose message matches exactly. The log keeps
     * entries for the whole test, so an unchanged count after a second lifecycle round shows that
     * round logged nothing new.
     */
    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppActivity.TAG)) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startRunsOnCreateThrough() {
        // With the static instance cleared, getVersion is expected to answer an empty string
        // rather than fail.
        AppActivity.aa = null;
        assertEquals("", AppActivity.getVersion());

        AppActivity activity = Robolectric.setupActivity(AppActivity.class);

        assertSame(activity, AppActivity.aa);
        assertEquals("1.0", AppActivity.getVersion());
    }

    @Test
    public void showAdsRewardsEachClosedAdAndLoadsTheNext() {
        // Setup triggers the first ad load. Each showAds is followed by an idle so queued work
        // runs before the next show, and two rewards prove each closed ad both rewards and gets a
        // new ad loaded.
        Robolectric.setupActivity(AppActivity.class);

        AppActivity.showAds();
        idle();
        AppActivity.showAds();
        idle();

        assertEquals(2, ShadowAppCallback.rewardAds);
        assertEquals(0, ShadowAppCallback.rewardFail);
    }

    @Test
    public void failedLoadTellsTheGameAndShowsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the interstitial's load reports a network error, which should
        // reach the game as exactly one rewardFail during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.setupActivity(AppActivity.class);

        assertEquals(1, ShadowAppCallback.rewardFail);

        // Showing after a failed load must reward nothing, since show returns early while no ad is
        // loaded.
        AppActivity.showAds();
        idle();

        assertEquals(0, ShadowAppCallback.rewardAds);
    }

    @Test
    public void shareFuncSharesTheScreenshotAsJpeg() throws Exception {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Points external storage at the public root so the Pictures folder used to find the JPEG
        // below is the one the app writes into.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // A 4x4 PNG named screenshot.png in the engine's writable folder is the file shareFunc
        // picks up.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png",
                new File(Cocos2dxHelper.getCocos2dxWritablePath(), "screenshot.png"));

        AppActivity.shareFunc();

        // shareFunc asks for write and read storage access, in that order.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(permissions));
        // Nothing is shared until the request is answered; a grant carries the share on.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The permission request is the only activity started so far; no chooser yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The shadow grant makes later permission checks pass, and the callback delivers the
        // answer as the system would.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(AppActivity.PERMISSION_REQUEST_CODE, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        Uri stream = streams.get(0);
        // The shared stream is a content URI under the app's file provider authority and its
        // pictures path.
        assertTrue(stream.toString(), stream.toString().startsWith("content://me.tellarel.fileprovider/pictures/"));
        // The stream names the screenshot that storeBitmap wrote into Pictures, as a JPEG.
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                stream.getPath().substring("/pictures/".length()));
        // The PNG was re-saved under the same base name with a .jpg extension.
        assertEquals("screenshot.jpg", jpeg.getName());
        try (InputStream in = new FileInputStream(jpeg)) {
            // 0xFF then 0xD8 is the start-of-image marker every JPEG file opens with.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void shareFuncWithoutScreenshotStartsNothing() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Only write access is granted and no screenshot.png exists, so no chooser and no further
        // request are expected.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppActivity.shareFunc();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionShowsTheToastItsRationalePicks() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        // A cancelled request answers with no results: no toast, and no new request.
        activity.onRequestPermissionsResult(AppActivity.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        // A cancelled request must not start another permission request.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(AppActivity.PERMISSION_REQUEST_CODE, permissions, new int[] {granted, granted});
        // When every result is granted, no toast appears.
        assertEquals(0, ShadowToast.shownToastCount());

        activity.onRequestPermissionsResult(AppActivity.PERMISSION_REQUEST_CODE, permissions, new int[] {granted, denied});
        // A denial without a rationale points the user to the Settings screen.
        assertEquals("Please allow permissions in Settings - App.", ShadowToast.getTextOfLatestToast());

        // With a rationale pending for the denied permission the shorter text is shown; the total
        // of 2 proves each denial toasts exactly once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[1], true);
        activity.onRequestPermissionsResult(AppActivity.PERMISSION_REQUEST_CODE, permissions, new int[] {granted, denied});
        assertEquals("Please allow permissions.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void getScreenShotHasTheWindowSize() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        View window = activity.getWindow().getDecorView();

        // Even a null argument yields a bitmap sized to the decor view.
        Bitmap bitmap = AppActivity.getScreenShot(null);

        // Guards against a zero-size window, where equal zeros would pass trivially.
        assertTrue(window.getWidth() > 0);
        assertEquals(window.getWidth(), bitmap.getWidth());
        assertEquals(window.getHeight(), bitmap.getHeight());
    }

    @Test
    public void deviceFacts() {
        // The format is eight digits, a space, then six digits.
        assertTrue(AppActivity.getDeviceTime().matches("\\d{8} \\d{6}"));
        // Bytes decode as UTF-8, so multi-byte characters survive; null gives an empty string.
        assertEquals("日本語", AppActivity.getString("日本語".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", AppActivity.getString(null));
        assertEquals(TimeZone.getDefault().getID(), AppActivity.getTimeZone());
        assertEquals(Runtime.getRuntime().maxMemory(), AppActivity.get_max_memory());
    }

    @Test
    public void configurationChangeKeepsTheStartUpLocale() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // Remember the locale in force at start-up to compare against after the change.
        Locale startUp = activity.getResources().getConfiguration().locale;
        Configuration french = new Configuration(activity.getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);

        // The same instance afterwards means the activity handled the change without being
        // recreated, and it is expected to write the start-up locale back into the configuration
        // it received.
        controller.configurationChange(french);

        assertSame(activity, controller.get());
        assertEquals(startUp, french.locale);
    }

    @Test
    public void stopNotesALoginActivityAndRestartClearsIt() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top task names the pass-lock input screen, which stop should log by its
        // package-relative class name.
        task.topActivity = new ComponentName("me.tellarel.iz", "me.tellarel.iz.common.passlock.InputPassActivity");
        shadowOf(am).setTasks(Collections.singletonList(task));
        controller.pause().stop();
        assertEquals(1, logged("ACTIVITY : .common.passlock.InputPassActivity"));
        // A restart after that logged name calls refreshLogin once.
        controller.restart();
        assertEquals(1, logged("refreshLogin called."));

        // The restart cleared the name: with no such task, the next restart logs nothing more.
        shadowOf(am).setTasks(Collections.emptyList());
        // A second stop and restart with no matching task must leave the refreshLogin count at
        // one.
        controller.stop().restart();
        assertEquals(1, logged("refreshLogin called."));

        // onKeyDown logs each key code it receives.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, logged("keyCode:" + KeyEvent.KEYCODE_VOLUME_UP));
    }
}
