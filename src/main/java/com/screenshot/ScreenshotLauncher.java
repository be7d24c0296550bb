/*
 * Drives the steps that must succeed before screenshots can be taken for a target app.
 * requestNextPermission works through a chain: overlay permission (settings page, request 1001),
 * then usage access (settings page), then runtime storage permission (request 1002), and finally
 * openTargetApp. Each call makes at most one request, so the host must forward onActivityResult
 * and onRequestPermissionsResult to move the chain forward. openTargetApp may first show the
 * tutorial once (1003), then opens the target URL, app or store page and starts ScreenshotService
 * with the launcher's extras. The static projectionIntent, saveDirectory, tutorialForced and
 * PrefUtil.prefs are shared across instances.
 */
package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.media.SdkUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvito.sdk.R;
import com.torvito.util.PrefUtil;

import java.io.File;
import java.util.List;

public class ScreenshotLauncher {
    /**
     * When true, shouldShowTutorial returns true whatever permissions the manifest declares.
     */
    public static boolean tutorialForced;
    /**
     * activity, fragment and extras must be set before the flow starts; requests and their results
     * go through fragment.
     */
    public Activity activity;
    public Fragment fragment;
    public Bundle extras;
    public RefreshListener refreshListener;
    /**
     * Set to true when the usage access settings screen is opened.
     */
    public boolean usageAccessRequested;
    /**
     * Holds the screen-capture consent Intent from request 1004, with the result code stored in
     * its screenshot_result_code extra. Because it is static, it is shared by all launcher
     * instances.
     */
    public static Intent projectionIntent;
    /**
     * Evaluated once, when the class loads: the public Pictures directory followed by
     * /Screenshot/.
     */
    public static String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()+"/Screenshot/";

    public final void openTargetApp() {
        // Binds the shared PrefUtil.prefs to the torvito_offer_wall file before the tutorial flag
        // is read below.
        if(activity != null)
            PrefUtil.prefs = activity.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);

        // The flag is written before the tutorial launches, so the tutorial is shown at most once.
        // Its result (1003) calls openTargetApp again, which then skips this block.
        if(shouldShowTutorial(activity.getApplicationContext())) {
            if (!PrefUtil.prefs.getBoolean("pref_screenshot_tutorial", false)) {
                PrefUtil.prefs.edit().putBoolean("pref_screenshot_tutorial", true).apply();
                Intent tutorialIntent = new Intent(activity, ScreenshotTutorialActivity.class);
                fragment.startActivityForResult(tutorialIntent, 1003);
                return;
            }
        }

        // opened_app may be a web URL or a package name. top_most_app is read only on the package
        // path, and only when a launch intent exists, so it must be non-null there.
        String openedApp = extras.getString("opened_app");
        String topMostApp = extras.getString("top_most_app");
        if (openedApp != null && !openedApp.isEmpty()) {
            if (URLUtil.isNetworkUrl(openedApp)) {
                Intent urlIntent = new Intent("android.intent.action.VIEW");
                urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                urlIntent.setData(Uri.parse(openedApp));
                fragment.startActivity(urlIntent);
            } else {
                Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(openedApp);
                if ((appIntent == null || topMostApp.equals("com.android.vending")) && !openedApp.equals("com.android.vending")) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW");
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setData(Uri.parse("market://details?id="+openedApp));
                    fragment.startActivity(marketIntent);
                } else {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.startActivity(appIntent);
                }
            }
        }

        // The service is started on every path that gets here, including when opened_app is empty,
        // and it receives all of the launcher's extras.
        Intent screenshotService = new Intent(activity, ScreenshotService.class);
        screenshotService.putExtras(extras);
        activity.startService(screenshotService);
    }

    public static Activity getActivity(ScreenshotLauncher launcher) {
        return launcher.activity;
    }

    /**
     * Static entry point that resumes the permission chain on the given launcher.
     */
    public static void continuePermissionFlow(ScreenshotLauncher launcher, Context context) {
        launcher.requestNextPermission(context);
    }

    // True when the manifest declares usage stats, storage and overlay permissions.
    public static boolean hasAllPermissionsDeclared(Context context) {
        boolean matchingPermissionsDeclared = false;
        // The test needs exactly three matching entries, so a missing permission or a fourth
        // matching entry both give false.
        int matchedPermissions = 0;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SdkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);

            for (String requestedPermission : info.requestedPermissions) {
                if (requestedPermission.contains("PACKAGE_USAGE_STATS")
                        || requestedPermission.contains("WRITE_EXTERNAL_STORAGE")
                        || requestedPermission.contains("SYSTEM_ALERT_WINDOW"))
                    matchedPermissions += 1;
            }

            if (matchedPermissions == 3)
                matchingPermissionsDeclared = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return matchingPermissionsDeclared;
    }

    /**
     * Applies the same exactly-three-matches substring test as hasAllPermissionsDeclared, with the
     * substrings checked in a different order.
     */
    public static boolean hasAllPermissionsDeclaredStrict(Context context) {
        PackageManager manager = context.getPackageManager();
        boolean permissionsMatch = false;

        try {
            PackageInfo info = manager.getPackageInfo(SdkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            int matchedPermissions = 0;

            for (String permission : info.requestedPermissions) {
                if (permission.contains("PACKAGE_USAGE_STATS")
                        || permission.contains("SYSTEM_ALERT_WINDOW")
                        || permission.contains("WRITE_EXTERNAL_STORAGE")) {
                    matchedPermissions += 1;
                }
            }

            if (matchedPermissions == 3)
                permissionsMatch = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return permissionsMatch;
    }

    /**
     * Requires API 21, where MediaProjection starts, and a storage write permission declared
     * either on its own or within the full three-permission set.
     */
    public static boolean hasScreenshotPermissions(Context context) {
        return Build.VERSION.SDK_INT >= 21 &&
                (hasAllPermissionsDeclared(context) || declaresStoragePermission(context));
    }

    /**
     * Runtime permissions begin at API 23; below that, this returns true without asking.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads only the manifest, not whether the user granted the permission, and stops at the first
     * match.
     */
    public static boolean declaresStoragePermission(Context context) {
        boolean allowed = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SdkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);

            for (String requestedPermission : packageInfo.requestedPermissions) {
                if (requestedPermission.contains("WRITE_EXTERNAL_STORAGE")) {
                    allowed = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return allowed;
    }

    /**
     * Tries up to three checks in turn: Settings.canDrawOverlays, then AppOps, then a probe that
     * adds a real window. A definite answer from an earlier check ends the method.
     */
    public final boolean hasOverlayPermission(Context context) {
        // The test is strictly above 23, so API 23 itself goes straight to the AppOps check. On 24
        // and later, a false result here also falls through to AppOps.
        if (Build.VERSION.SDK_INT > 23) {
            if (Settings.canDrawOverlays(context))
                return true;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                try {
                    // Any mode other than MODE_ALLOWED is a definite false; only an exception lets
                    // the window probe run.
                    if (appOpsManager.checkOp("android:system_alert_window", Binder.getCallingUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED)
                        return false;

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Fallback: try adding an empty overlay window and see whether it is allowed.
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null)
                return false;

            View viewToAdd = new View(context);
            // Builds a 0x0 transparent window that takes neither focus nor touches. addView throws
            // when overlays are not allowed, and the catch turns that into false.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            wm.addView(viewToAdd, params);
            // The probe window is removed at once, so nothing stays on screen.
            wm.removeView(viewToAdd);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void requestNextPermission(Context context) {
        // While the tutorial applies, the overlay and usage-access steps are skipped and only
        // storage is checked.
        if (!shouldShowTutorial(context)) {
            if (!hasOverlayPermission(context)) {
                // Opens this package's overlay settings page; the result comes back through the
                // fragment as request 1001.
                Intent overlayIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + (context == null ? "" : context.getPackageName())));
                fragment.startActivityForResult(overlayIntent, 1001);
                return;
            } else if (!hasUsageAccess(context)) {
                // The usage access screen is opened without a request code, so no result callback
                // follows. The chain continues only when requestNextPermission is called again.
                usageAccessRequested = true;
                Intent usageAccessIntent = new Intent();
                usageAccessIntent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                context.startActivity(usageAccessIntent);
                return;
            }
        }

        // Storage is checked last, and openTargetApp runs only once it is granted.
        if (!hasStoragePermission(context)) {
            fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1002);
        } else {
            openTargetApp();
        }
    }

    /**
     * Needs both an allowed AppOps mode and a non-empty daily usage list for the last 1,000,000 ms
     * (about 16.7 minutes). An allowed mode with no recent usage stats still gives false.
     */
    public final boolean hasUsageAccess(Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 21) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                boolean hasAccess = appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
                if (hasAccess) {
                    long currentTime = System.currentTimeMillis();
                    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                    List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000000, currentTime);

                    if (stats != null && !stats.isEmpty())
                        result = true;
                }
            }
        }

        return result;
    }

    /**
     * API 19 and below use TYPE_SYSTEM_ALERT, 20 to 25 use TYPE_PHONE, and 26 and later use
     * TYPE_APPLICATION_OVERLAY, the only overlay type apps may use from API 26.
     */
    public static int overlayWindowType() {
        if (Build.VERSION.SDK_INT <= 19) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * 1001 resumes the chain only if the overlay is now allowed; otherwise the flow stops. 1003
     * opens the target whatever the tutorial returned. 1004 handles screen-capture consent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            case 1001: {
                if (hasOverlayPermission(activity)) {
                    requestNextPermission(activity);
                    break;
                }

                break;
            }
            case 1003: {
                openTargetApp();
                break;
            }
            case 1004: {
                if (resultCode == Activity.RESULT_OK) {
                    projectionIntent = data;
                    // The result code is stored inside the consent Intent, so one static value
                    // carries both.
                    projectionIntent.putExtra("screenshot_result_code", resultCode);
                    openTargetApp();
                } else {
                    // The toast uses the launcher's activity field, not the activity parameter.
                    Toast.makeText(this.activity, R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }

    /**
     * Only a granted request 1002 is acted on; a denial ends the flow without a message. If the
     * screenshot for extras' file_name already exists, refreshListener is called (so it must be
     * set) instead of continuing the chain.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, FragmentActivity activity) {
        if (requestCode == 1002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (extras != null && extras.getString("file_name") != null && findScreenshotFile(extras.getString("file_name")) != null) {
                refreshListener.onRefresh();
            } else {
                requestNextPermission(activity);
            }
        }
    }

    /**
     * Creates the directory if needed, then looks for screenshot_<name>.jpg. For example, name 42
     * checks .../Pictures/Screenshot/screenshot_42.jpg and returns its absolute path, or null when
     * the file is absent.
     */
    public String findScreenshotFile(String fileName) {
        File dir = new File(saveDirectory);
        dir.mkdirs();
        File imageFile = new File(dir.toString(), "screenshot_"+fileName+".jpg");
        return imageFile.exists() ? imageFile.getAbsolutePath() : null;
    }

    /**
     * && binds tighter than ||, so this is true when forced, or when storage is declared without
     * the full three-permission set.
     */
    public static boolean shouldShowTutorial(Context context) {
        return tutorialForced || declaresStoragePermission(context) && !hasAllPermissionsDeclared(context);
    }

    /**
     * Notified when storage is granted and the named screenshot file already exists.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
