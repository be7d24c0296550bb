/*
 * Measures how long a given package has spent in the foreground since it was installed, using the
 * system usage-stats service, and manages whether usage access may be asked for at all. The
 * constructor stores the context in a static field shared by every instance and creates the shared
 * preferences object once. isAllowedGigsAppUsage reads those preferences, so the constructor,
 * checkAppUsagePermission or openAppUsagePermission must have run with a non-null context first.
 * getAppUsageTime combines the install time with a yearly usage query and reports time only when
 * the app-op check passes. When the usage-access settings screen cannot be opened, a saved flag
 * turns the feature off.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.media.SdkUtils;

import androidx.appcompat.app.AlertDialog;

import com.torvito.util.OfferWallPrefs;

import java.util.HashMap;
import java.util.List;

/**
 * Check app installed usage
 */
public class AppUsageStateManager {

    /**
     * Preference key; it reads as true until openAppUsagePermission fails to start the settings
     * screen and stores false.
     */
    public static final String IS_ACTIVITY_FOUND = "is_activity_found";

    public UsageStatsManager mUsageStatsManager;
    public static Context mContext;
    public HashMap<String, UsageStats> mFinalList;
    public static OfferWallPrefs mSharedPref;
    public static AlertDialog mGigsPermissionDialog;

    @SuppressLint("WrongConstant")
    public AppUsageStateManager(Context context) {
        mContext = context;
        // Both branches fetch the same service; below API 21 mUsageStatsManager stays null and
        // getAppUsageTime returns 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        // Created once and shared by every instance and static method of the class.
        if (mSharedPref == null && mContext != null) {
            mSharedPref = new OfferWallPrefs(mContext);
        }
    }

    /**
     * @return Gigs app installed time
     */
    public long getAppInstalledTime(Context context, String pk) {
        // Returns firstInstallTime in milliseconds since the epoch; 0 means the package is not
        // installed, and getAppUsageTime then skips the query.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(pk, PackageManager.GET_CONFIGURATIONS);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @return Gigs app usage calculation
     */
    @TargetApi(21)
    public long getAppUsageTime(String pk) {
        long diffTime = 0L;
        if (mUsageStatsManager != null && mContext != null) {
            if (AppUsageStateManager.isAllowedGigsAppUsage() && AppUsageStateManager.checkAppUsagePermission(mContext)) {
                // The install time opens the query window, so only usage after installation is
                // considered.
                long beginTime = getAppInstalledTime(mContext, pk);
                if (beginTime > 0) {
                    // Each matching entry last used after install overwrites diffTime, so the last
                    // one in the list wins and no sum is formed; entries of 120000 then 45000 ms
                    // give 45000.
                    List<UsageStats> usageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, beginTime, System.currentTimeMillis());
                    for (UsageStats usageStat : usageStats)
                        if (usageStat.getPackageName().equals(pk) && usageStat.getLastTimeUsed() > beginTime)
                            diffTime = usageStat.getTotalTimeInForeground();
                }
            }
        }
        return diffTime;
    }

    /**
     * Check if gigs permission for usage
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean checkAppUsagePermission(Context context) {
        // A null context counts as granted.
        if (context == null) return true;
        if (mSharedPref == null) {
            mSharedPref = new OfferWallPrefs(context);
        }

        // When usage access is turned off for this device (below API 21 or settings screen
        // missing), the check passes without asking AppOpsManager.
        if (isAllowedGigsAppUsage()) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED; // If it is 0 permission is granted
        } else {
            return true;
        }
    }

    /**
     * @return If usage permission is exist uses-permission android:name="android.permission.PACKAGE_USAGE_STATS"
     */
    public static boolean checkPermissionAdded(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // requestedPermissions lists the permissions declared in this app's manifest; a
            // substring match accepts any full name containing PACKAGE_USAGE_STATS.
            String[] permission = packageManager.getPackageInfo(SdkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String value : permission) {
                if (value.contains("PACKAGE_USAGE_STATS")) { return true; }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return Whether usage access can be used on this device and its settings screen was found
     */
    public static boolean isAllowedGigsAppUsage() {
        // Requires mSharedPref to have been created by the constructor or by a static method given
        // a context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mSharedPref.getBoolean(IS_ACTIVITY_FOUND, true);
    }

    public static boolean isUsagePermissionExist(Context context) {
        // True only when the manifest requests the usage-stats permission and the device runs API
        // 21 or newer.
        return checkPermissionAdded(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void openAppUsagePermission(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK lets the settings screen start from a non-activity context such as an
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (context != null) {
                if (mSharedPref == null) {
                    mSharedPref = new OfferWallPrefs(context);
                }
                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        } catch (SecurityException e) {
            if (context != null) {
                if (mSharedPref == null) {
                    mSharedPref = new OfferWallPrefs(context);
                }
                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        }
    }

}
