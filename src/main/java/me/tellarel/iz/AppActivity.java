/*
 * Hosts a Cocos2d-x game activity and adds AdMob interstitial ads, screenshot sharing and small
 * device queries that static methods expose through the instance stored in aa. showAds posts a
 * message to mHandler, which shows the interstitial only if one has loaded. Closing the ad reloads
 * it and calls the native rewardAds, and a failed load calls rewardFail. shareFunc first makes
 * sure storage permission is held; if it is not, it requests it and the permission callback runs
 * shareFunc again. It then copies the engine's PNG screenshot to a public JPEG and opens a share
 * chooser. Every static method that touches aa or mHandler needs onCreate to have run first.
 */
package me.tellarel.iz;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Only results that carry this code are handled in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    public static final String TAG = "AppActivity";

    /**
     * Holds the short class name that onStop found at the top of a running task, or empty when
     * none matched.
     */
    private String loginActivity = ""; // Login Activity Name

    /**
     * Set in onCreate and read by the static methods; it stays null until the first onCreate.
     */
    public static AppActivity aa = null;

    private Locale locale;

    /**
     * Created in onCreate on the main thread, so it is bound to the main looper and shows ads
     * there whichever thread calls showAds.
     */
    public Handler mHandler;

    private InterstitialAd mInterstitialAd;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Replaces the incoming locale with the one captured in onCreate, so a configuration
        // change keeps the starting locale.
        newConfig.locale = locale;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Check the permission.
     */
    protected void checkPermissions() {

        // Both storage permissions are asked for in one dialog, so a single callback gets both
        // results.
        final String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    /**
     * Result of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The first permission that is not granted ends the handler, and shareFunc is not
            // rerun.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "permission denied!");
                    // This returns false once the user has chosen not to be asked again, so the
                    // message then points to the system settings.
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        Toast.makeText(this, "Please allow permissions.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "Please allow permissions in Settings - App.", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            Log.d(TAG, "permission granted!");
            // The request comes from shareFunc, which stopped to wait for it. A cancelled or
            // overlapping request has no results and ends that share.
            if (grantResults.length > 0) {
                shareFunc();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //***Admobの初期化コード***
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        Log.d(TAG, "onCreate is start.");

        // Must come before any static entry point runs, since they all go through aa.
        aa = this;

        // For old devices.
        locale = getResources().getConfiguration().locale;

        //***Admobのインタースティシャル広告の定義***
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading starts before the listener is attached, and the same listener then serves every
        // later load.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The native side learns of a failed load here; nothing is shown.
                AppCallback.rewardFail();
            }

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdClosed() {
                // Reloading on close means the next showAds call has a fresh ad to show.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // The native reward is triggered when the ad is closed, whatever point the viewer
                // reached.
                AppCallback.rewardAds();
            }
        });

        Log.d(TAG, "onCreate is ended.");

        //***Admobのインタースティシャル広告表示開始インスタンスの定義***
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // If no ad has loaded, the message is dropped and no native callback fires.
                if (aa.mInterstitialAd.isLoaded()) {
                    aa.mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        };
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart is started.");
    }

    /**
     * onRestart
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "onRestart is started.");

        // reset activity.
        Log.d(TAG, "ACTIVITY : " + loginActivity);
        // Returning to the activity clears the name that onStop recorded.
        if(!loginActivity.isEmpty()) {
            loginActivity = "";
            Log.d(TAG, "refreshLogin called.");
        }
    }

    /**
     * Check the keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "keyCode:" + keyCode);

        event.getAction();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * When switching to background.
     */
    @Override
    protected void onUserLeaveHint() {
        // when press Home key or Recently-Used key.
        super.onUserLeaveHint();
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        // offline process.
        super.onPause();

        Log.d(TAG, "onPause is started.");
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // recover process.
        super.onResume();
    }

    /**
     * onStop - When switching to background.
     */
    @Override
    protected void onStop() {
        // Look for a login activity among the running tasks.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        final int maxNum = 10;
        // At most 10 tasks are returned.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(maxNum);
        final int size = runningTaskInfo.size();
        // Each task's top activity is checked in order: a non-matching name is cleared and the
        // first match stops the loop. For example, if the tasks are AppActivity and then
        // InputPassActivity, the first pass clears the name and the second keeps it. With no match
        // or no tasks, the name ends up empty.
        for (int i = 0; i < size; i++) {
            // Check loginType
            loginActivity = runningTaskInfo.get(i).topActivity.getShortClassName();
            Log.d(TAG, "ACTIVITY : " + loginActivity);
            if(loginActivity.equals(".activity.channel.app2app.AppAuthActivity") ||
                    loginActivity.equals(".common.passlock.InputPassActivity")){
                break;
            }
            // reset activity.
            Log.d(TAG, "ACTIVITY reset.");
            loginActivity = "";
        }

        super.onStop();
        Log.d(TAG, "onStop is started.");
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy is started.");

        super.onDestroy();
    }

    /**
     * Get the max memory.
     */
    public static long get_max_memory() {
        // Gives the largest heap in bytes that this process may use.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Get the device time.
     */
    public static String getDeviceTime() {
        // The result is an eight-digit date, a space and a six-digit 24-hour time, formatted in
        // the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Get the app version. (For mobile app.)
     */
    public static String getVersion() {
        try {
            // Any failure, including aa being null, returns an empty string.
            PackageManager packageManager = aa.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(aa.getApplicationContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo filed.");
            return "";
        }
    }

    /**
     * Get a String from UTF-8 bytes.
     */
    public static String getString(byte[] bytes) {
        try {
            // Malformed byte sequences are replaced rather than thrown, so only a null array or a
            // missing charset reaches the catch and gives an empty string.
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Unsupported Encoding.");
            return "";
        }
    }

    /**
     * Get the timezone.
     */
    public static String getTimeZone() {
        // Returns the zone ID, such as "Asia/Tokyo", not an offset.
        return TimeZone.getDefault().getID();
    }

    /**
     * Initialize. (For mobile app.)
     */
    public static void initialize() {
        Log.d(TAG, "initialize is called.");
    }

    /**
     * Call an Admob ads. (For mobile app.)
     */
    public static void showAds() {
        //***Admobを呼び出すコード***
        Log.d(TAG, "showAds is called.");
        // The handler ignores the message's contents, so an empty pooled message is enough.
        Message message = Message.obtain();
        aa.mHandler.sendMessage(message);
    }

    public static Bitmap getScreenShot(View view) {
        // The whole window of the running Cocos2d-x activity is captured through its drawing
        // cache.
        View screenView = Cocos2dxHelper.getActivity().getWindow().getDecorView().getRootView();
        screenView.setDrawingCacheEnabled(true);
        // Copies the cache before it is turned off, because disabling it releases the cached
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static boolean storeBitmap(Bitmap bitmap, String fileName) {
        // Files go under the public Pictures directory, in a subfolder that is created on first
        // use.
        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/InvaderZ/";
        File directory = new File(directoryPath);
        if(!directory.exists()){
            directory.mkdirs();
        }
        File file = new File(directoryPath, fileName);
        // The stream is closed automatically, and any exception, including from a null bitmap,
        // makes the method return false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Call an share function.
     */
    public static void shareFunc() {
        //***シェア処理を呼び出すコード***
        // Check the permission. The request is answered later, and a grant calls this again.
        if (ActivityCompat.checkSelfPermission(aa, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            aa.checkPermissions();
            return;
        }

        String screenshotPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/screenshot.png";
        // Returns null if the file is missing or cannot be decoded; storeBitmap then fails and the
        // share stops.
        Bitmap screenshot = BitmapFactory.decodeFile(screenshotPath);

        final String fileName = "screenshot.jpg";

        if(!storeBitmap(screenshot, fileName)) {
            Log.e(TAG, "storeBitmap failure.");
            return;
        }

        // Rebuilds the same path that storeBitmap wrote to.
        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InvaderZ/" + fileName;

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // The authority has to match a FileProvider declared for this app, or this call throws.
        Uri uri = FileProvider.getUriForFile(
                aa,
                "me.tellarel.fileprovider",
                new File(fullPath));
        String body = "INVADER Z RANKING";
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // ACTION_SEND_MULTIPLE expects its streams as a list, so the single URI is wrapped in one.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(uri)));

        // A wildcard type lets any app that accepts multiple sends appear in the chooser.
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = aa.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Read access is granted to every app that can handle the intent, so whichever one is
        // picked can open the file.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            aa.getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            // If no chooser can be started, the failure is only logged.
            aa.startActivity(Intent.createChooser(intent, "SHARE RANKING TO..."));
        } catch (Exception e) {
            Log.e(TAG, "startActivity failure.");
        }
    }
}
