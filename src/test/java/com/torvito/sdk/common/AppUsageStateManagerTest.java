/*
 * Robolectric tests for AppUsageStateManager that install a fake package "com.example.gig" 48
 * hours back, add usage buckets to the shadow UsageStatsManager, and flip the usage-access app-op
 * to watch install time, counted usage and the permission checks change. setUp clears the static
 * mSharedPref so a value cached by an earlier test, such as IS_ACTIVITY_FOUND, isn't reused.
 */
package com.torvito.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppUsageStateManagerTest {
    static final long HOUR = 3600_000L;
    Application app;
    AppUsageStateManager manager;
    long installed = System.currentTimeMillis() - 48 * HOUR;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUsageStateManager.mSharedPref = null;
        manager = new AppUsageStateManager(app);
        PackageInfo gig = new PackageInfo();
        gig.packageName = "com.example.gig";
        gig.firstInstallTime = installed;
        shadowOf(app.getPackageManager()).installPackage(gig);
    }

    /**
     * Adds one yearly bucket whose first timestamp is an hour before lastUsed and whose last is
     * now; lastUsed is what the tests set against the install time.
     */
    void usedFor(long lastUsed, long foreground) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.gig")
                        .setFirstTimeStamp(lastUsed - HOUR).setLastTimeStamp(System.currentTimeMillis())
                        .setLastTimeUsed(lastUsed).setTotalTimeInForeground(foreground).build());
    }

    @Test
    public void installTimeIsTheFirstInstallOrZeroWhenMissing() {
        assertEquals(installed, manager.getAppInstalledTime(app, "com.example.gig"));
        assertEquals(0, manager.getAppInstalledTime(app, "com.example.missing"));
    }

    @Test
    public void usageTimeCountsTheBucketUsedAfterTheInstallOnlyWithUsageAccess() {
        assertEquals(0, manager.getAppUsageTime("com.example.gig"));
        // A bucket last used half an hour before install counts nothing; the later one gives 120
        // 000, not 125 000, so only the bucket used after install is counted.
        usedFor(installed - HOUR / 2, 5000);
        assertEquals(0, manager.getAppUsageTime("com.example.gig"));
        usedFor(installed + HOUR, 120_000);
        assertEquals(120_000, manager.getAppUsageTime("com.example.gig"));
        assertEquals(0, manager.getAppUsageTime("com.example.missing"));

        // Refusing usage access makes even the counted bucket read as 0.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AppUsageStateManager.checkAppUsagePermission(app));
        assertEquals(0, manager.getAppUsageTime("com.example.gig"));
    }

    @Test
    public void permissionChecksAndAMissingSettingsScreenTurnTheUsageChecksOff() {
        assertTrue(AppUsageStateManager.checkPermissionAdded(app));
        assertTrue(AppUsageStateManager.isUsagePermissionExist(app));
        // With only INTERNET requested, checkPermissionAdded turns false, so it reads the app's
        // requested permissions.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[] {Manifest.permission.INTERNET};
        assertFalse(AppUsageStateManager.checkPermissionAdded(app));

        AppUsageStateManager.openAppUsagePermission(app);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(AppUsageStateManager.isAllowedGigsAppUsage());

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // checkActivities(true) makes starting an intent with no resolving activity fail, as when
        // the settings screen is missing; openAppUsagePermission then stores IS_ACTIVITY_FOUND
        // false, after which the permission check reports true despite the refused mode and usage
        // still counts 0.
        shadowOf(app).checkActivities(true);
        AppUsageStateManager.openAppUsagePermission(app);
        assertFalse(app.getSharedPreferences("torvito_offer_wall", 0).getBoolean(AppUsageStateManager.IS_ACTIVITY_FOUND, true));
        assertFalse(AppUsageStateManager.isAllowedGigsAppUsage());
        assertTrue(AppUsageStateManager.checkAppUsagePermission(app));
        usedFor(installed + HOUR, 120_000);
        assertEquals(0, manager.getAppUsageTime("com.example.gig"));
    }
}
