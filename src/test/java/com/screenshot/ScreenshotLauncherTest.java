/*
 * Tests ScreenshotLauncher through the example host. Each test builds HostActivity with an offer
 * intent, whose fragment starts the permission flow. The test then plays the system's part with
 * Robolectric shadows: the overlay app op and setting, usage stats records, granted permissions
 * and permission result extras. Assertions read the activities and services the launcher queued
 * and the request codes it used: 1001 overlay, 1002 storage, 1003 tutorial, 1004 projection grant.
 * tearDown clears the launcher's static fields that tests change.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.torvito.example.HostActivity;
import com.torvito.example.HostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotLauncherTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ScreenshotLauncher.tutorialForced = false;
        ScreenshotLauncher.projectionIntent = null;
    }

    /**
     * Every offer carries the same gig_link. file_name becomes the suffix of the screenshot file
     * the launcher looks for.
     */
    static Intent offer(String openedApp, String topMostApp, String fileName) {
        return new Intent().putExtra("opened_app", openedApp).putExtra("top_most_app", topMostApp)
                .putExtra("file_name", fileName).putExtra("gig_link", "https://gigs.example/1");
    }

    /**
     * setClass changes the given intent itself. setup() runs the host from create to resume, so
     * the flow has already started when this returns.
     */
    ActivityController<HostActivity> host(Intent offer) {
        return Robolectric.buildActivity(HostActivity.class, offer.setClass(app, HostActivity.class)).setup();
    }

    /** Usage access: the stats show the package in the foreground now. */
    static void inForeground(Application app, String packageName) {
        // One daily record spans now - 1000 ms to now and was last used now. Usage stats queries
        // over the current time therefore find a recent entry for the package.
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    static ComponentName installLaunchable(Application app, String packageName) {
        // A MAIN and LAUNCHER filter on a registered activity makes the package manager report a
        // launch intent for the package, as for an installed app.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    void allowStorage() {
        // The grant lives in the shadow application, so permission checks pass from here on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Intent storageAnswer(boolean granted) {
        // Parallel name and result arrays, matching what the system permission screen returns.
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    void declare(String... permissions) {
        // Replaces the requested permissions in the app's own PackageInfo, so each test sets what
        // the manifest declares. Repeated entries are kept as given.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = permissions;
    }

    @Test
    public void permissionFlowAsksOverlayThenUsageAccessThenStorageThenStartsTheService() {
        // Denying the overlay app op makes the flow begin with the overlay settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<HostActivity> host = host(offer("com.example.game", "com.example.game", "42"));
        // 1001 is the overlay request. The settings screen targets this app's own package URI.
        assertEquals(1001, shadowOf(host.get()).getNextStartedActivityForResult().requestCode);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // Back without the permission: the flow stops.
        shadowOf(host.get()).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        // Nothing further is queued, so without the permission the flow stops here.
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(true);
        // The same canceled result now moves on, because the launcher checks canDrawOverlays, not
        // the result code.
        shadowOf(host.get()).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // The usage access screen returns nothing, so the launcher only marks that it asked. The
        // host's pause and resume carry the flow on.
        assertTrue(host.get().fragment.launcher.usageAccessRequested);

        inForeground(app, "com.example.game");
        // Pause copies the launcher's flag and resume clears it and runs the flow again. The
        // recorded usage lets the flow reach the storage request.
        host.pause().resume();
        Intent storage = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, storage.getAction());
        // The storage request goes out with code 1002.
        assertEquals(1002, shadowOf(host.get()).getNextStartedActivityForResult().requestCode);

        allowStorage();
        shadowOf(host.get()).receiveResult(storage, Activity.RESULT_OK, storageAnswer(true));
        // The target is not installed here, so it opens as a market details link. The service then
        // starts with the offer's file_name, top_most_app and gig_link.
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), service.getComponent().getClassName());
        assertEquals("42", service.getStringExtra("file_name"));
        assertEquals("com.example.game", service.getStringExtra("top_most_app"));
        assertEquals("https://gigs.example/1", service.getStringExtra("gig_link"));
    }

    @Test
    public void openTargetAppOpensLinkPackageOrStorePageAndStillStartsTheServiceWithoutTarget() {
        // Usage access and storage are granted up front, so each offer runs straight to the target
        // and the service.
        inForeground(app, "com.example.game");
        allowStorage();
        host(offer("https://shop.example/item", "com.android.chrome", "1"));
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/item", link.getDataString());
        // A link target is opened with ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK is set on it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNotNull(shadowOf(app).getNextStartedService());

        // With a launchable activity installed, the same package opens that activity directly.
        ComponentName main = installLaunchable(app, "com.example.game");
        host(offer("com.example.game", "com.example.game", "2"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // This discards the previous offer's service, so the next read sees only the new one.
        shadowOf(app).getNextStartedService();

        // The store on top sends even an installed package to its store page.
        host(offer("com.example.game", "com.android.vending", "3"));
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).getNextStartedService();

        // An empty target opens nothing, yet the service still starts and carries the file name.
        host(offer("", "", "4"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("4", shadowOf(app).getNextStartedService().getStringExtra("file_name"));
    }

    @Test
    public void tutorialAsksOnlyStorageOpensOnceAndItsButtonLeadsToTheTarget() {
        // With the tutorial forced, storage is the only permission asked; no overlay or usage
        // access screen comes first.
        ScreenshotLauncher.tutorialForced = true;
        ActivityController<HostActivity> host = host(offer("https://shop.example/item", "com.android.chrome", "5"));
        Intent storage = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, storage.getAction());

        allowStorage();
        shadowOf(host.get()).receiveResult(storage, Activity.RESULT_OK, storageAnswer(true));
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // After storage is granted the tutorial opens with code 1003. Its seen flag is saved as
        // pref_screenshot_tutorial, and no service starts yet.
        assertEquals(1003, shadowOf(host.get()).getNextStartedActivityForResult().requestCode);
        assertTrue(app.getSharedPreferences("torvito_offer_wall", 0).getBoolean("pref_screenshot_tutorial", false));
        assertNull(shadowOf(app).getNextStartedService());

        ScreenshotTutorialActivity screen = Robolectric.buildActivity(ScreenshotTutorialActivity.class, tutorial).setup().get();
        screen.findViewById(com.torvito.sdk.R.id.btn_tutorial_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The tutorial's own result is handed back to the host, which then opens the link and
        // starts the service.
        shadowOf(host.get()).receiveResult(tutorial, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("https://shop.example/item", shadowOf(app).getNextStartedActivity().getDataString());
        assertNotNull(shadowOf(app).getNextStartedService());

        // Once seen, the tutorial is not shown again.
        host(offer("https://shop.example/item", "com.android.chrome", "6"));
        // The new offer goes straight to the link, showing the saved flag is honoured.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void resultsKeepTheGrantShowTheDenialRefreshOrGoOn() throws Exception {
        // The empty target with usage access runs the host straight through. Any service it queued
        // is discarded so later checks see only new starts.
        inForeground(app, "com.example.game");
        HostActivity activity = host(offer("", "", "77")).get();
        shadowOf(app).getNextStartedService();
        HostFragment fragment = activity.fragment;

        Intent grant = new Intent("grant");
        // A 1004 result with RESULT_OK is kept as ScreenshotLauncher.projectionIntent, with the
        // result code added as screenshot_result_code, and the service is started.
        fragment.onActivityResult(1004, Activity.RESULT_OK, grant);
        assertEquals(Activity.RESULT_OK, ScreenshotLauncher.projectionIntent.getIntExtra("screenshot_result_code", 0));
        assertNotNull(shadowOf(app).getNextStartedService());

        // A refused 1004 result shows the screenshot_denied_permission toast.
        fragment.onActivityResult(1004, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(com.torvito.sdk.R.string.screenshot_denied_permission), ShadowToast.getTextOfLatestToast());

        // Storage granted: no file yet, so the flow goes on; with the file, the host refreshes.
        fragment.onRequestPermissionsResult(1002, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(fragment.refreshed);
        // The flow's next step is a fresh storage request, since the shadow application still
        // lacks the permission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // Once screenshot_77.jpg exists in saveDirectory, the same granted result only calls
        // onRefresh.
        new File(ScreenshotLauncher.saveDirectory).mkdirs();
        assertTrue(new File(ScreenshotLauncher.saveDirectory, "screenshot_77.jpg").createNewFile());
        fragment.onRequestPermissionsResult(1002, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(fragment.refreshed);

        // The dialog buttons resume the flow.
        allowStorage();
        // Both dialog listeners take the launcher and resume the flow, which reaches the service
        // now that storage is allowed. A null dialog is enough here.
        new RetryClickListener(fragment.launcher).onClick(null, 0);
        assertNotNull(shadowOf(app).getNextStartedService());
        new DismissClickListener(fragment.launcher).onClick(null, 0);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tutorialRuleCountsTheThreeDeclaredPermissions() {
        // With the default declarations the tutorial rule is false.
        assertFalse(ScreenshotLauncher.shouldShowTutorial(app));
        // Declaring storage alone turns the tutorial rule on, and hasScreenshotPermissions is then
        // true.
        declare(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ScreenshotLauncher.shouldShowTutorial(app));
        assertTrue(ScreenshotLauncher.hasScreenshotPermissions(app));
        // A permission declared twice counts twice: four matches are not all three.
        declare(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.PACKAGE_USAGE_STATS, Manifest.permission.SYSTEM_ALERT_WINDOW);
        // Neither the loose nor the strict check accepts the list with a duplicate, while the
        // tutorial rule stays on.
        assertFalse(ScreenshotLauncher.hasAllPermissionsDeclared(app));
        assertFalse(ScreenshotLauncher.hasAllPermissionsDeclaredStrict(app));
        assertTrue(ScreenshotLauncher.shouldShowTutorial(app));
        // A list without storage turns both the tutorial rule and hasScreenshotPermissions false.
        declare(Manifest.permission.INTERNET);
        assertFalse(ScreenshotLauncher.shouldShowTutorial(app));
        assertFalse(ScreenshotLauncher.hasScreenshotPermissions(app));
    }
}
