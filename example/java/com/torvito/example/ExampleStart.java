/*
 * Runs the SDK's whole screenshot offer under Robolectric from a plain main method. The test
 * builds HostActivity with the offer extras and then empties the queue of activities the SDK
 * started, oldest first, through nextStartedActivity. Each recognised settings or permission
 * screen is answered as a user who allows it, and the answer makes the SDK queue its next step,
 * which the same loop then reads. Once nothing is pending, it runs the first queued service by
 * hand, prints the overlay windows that service added, and prints any activities it started.
 */
package com.torvito.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;

import com.screenshot.ScreenshotLauncher;
import com.screenshot.ScreenshotService;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: runs HostActivity under Robolectric with the offer given as system properties
 * (opened_app, top_most_app, file_name), plays a user who allows each step, and prints what the
 * SDK starts: each activity, service and overlay window.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so RobolectricTestRunner still sets up the
        // simulated Android environment when the class runs outside a build tool.
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets a calling script tell a failed run from a passed one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent offer = new Intent(app, HostActivity.class);
        // A missing property becomes an empty string, never null, so all three keys are always
        // present. This matters because HostActivity only adds the offer fragment when opened_app
        // is present.
        for (String key : new String[] {"opened_app", "top_most_app", "file_name"}) {
            offer.putExtra(key, System.getProperty(key, ""));
        }
        System.out.println("Offer: " + offer.getExtras());
        // setup() takes the activity through create, start and resume, so whatever the host starts
        // during creation is already queued when the loop first reads.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, offer).setup();

        Intent started;
        // The order of the steps comes from the SDK, not from this loop. Each answer below may
        // queue the next screen, and the loop stops only when a read finds nothing new.
        while ((started = nextStartedActivity(app)) != null) {
            System.out.println("SDK starts activity: " + started + (started.getData() != null ? " " + started.getDataString() : ""));
            // String.valueOf turns a null action into "null", so equals never throws. Activities
            // that match no branch are printed and left unanswered.
            String action = String.valueOf(started.getAction());
            if (action.equals("android.settings.action.MANAGE_OVERLAY_PERMISSION")) {
                System.out.println("  user allows drawing over other apps");
                // canDrawOverlays is set before the result is delivered, so the SDK's own check
                // passes when the fragment's onActivityResult runs the flow again.
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(host.get()).receiveResult(started, Activity.RESULT_OK, null);
            } else if (action.equals("android.settings.USAGE_ACCESS_SETTINGS")) {
                System.out.println("  user allows usage access and comes back");
                // The usage access screen returns no result. A usage record for the app's own
                // package, spanning the last minute (now - 60000 ms to now), is added instead.
                // Pausing and resuming the host then triggers HostFragment, which resumes the
                // flow.
                long now = System.currentTimeMillis();
                ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
                usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(app.getPackageName()).setFirstTimeStamp(now - 60000)
                        .setLastTimeStamp(now).setLastTimeUsed(now).build());
                host.pause().resume();
            } else if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                System.out.println("  user allows storage");
                // The grant goes into the shadow application first, so a later permission check
                // agrees with the answer delivered below.
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // This is the same shape the system permission screen returns: parallel name and
                // result arrays, one entry each.
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
                shadowOf(host.get()).receiveResult(started, Activity.RESULT_OK, answer);
            }
        }

        // Started services are queued apart from activities, and only the first one is taken.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            System.out.println("SDK starts no service yet");
            // An empty service queue is reported, not asserted, so the run still passes.
            return;
        }
        System.out.println("SDK starts service: " + service + " " + service.getExtras());
        // Robolectric does not run a started service by itself. Here it is built from the queued
        // intent and driven through onCreate and onStartCommand with flags 0 and start id 1.
        ScreenshotService screenshotService = Robolectric.buildService(ScreenshotService.class, service).create().startCommand(0, 1).get();
        // The shadow of the service's windowManager records every view added through it.
        ShadowWindowManagerImpl windows = Shadow.extract(screenshotService.windowManager);
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Only views whose window type equals the launcher's overlay type are printed.
            if (params.type != ScreenshotLauncher.overlayWindowType()) continue;
            System.out.println("SDK adds overlay window: " + view.getClass().getSimpleName() + " " + params.width + "x" + params.height
                    + " at " + params.x + "," + params.y + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
        }
        // Activities queued while the service started are printed but not answered.
        while ((started = nextStartedActivity(app)) != null) {
            System.out.println("SDK starts activity: " + started + (started.getData() != null ? " " + started.getDataString() : ""));
        }
    }

    /**
     * Starts already taken from Robolectric but not yet returned. The list outlives each call, so
     * a batch is handed out one at a time.
     */
    private final LinkedList<Intent> unseen = new LinkedList<>();

    /** The oldest activity start not yet seen (Robolectric hands out the newest first). */
    private Intent nextStartedActivity(Application app) {
        // New starts are inserted at the old end of the list, so within a batch later-taken
        // (older) starts land before earlier-taken (newer) ones. Example: unseen holds [X] and
        // starts A, B, C arrive newest first. Inserting C, then B, then A at index 1 gives [X, A,
        // B, C], so the batch keeps its age order behind X.
        int end = unseen.size();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            unseen.add(end, intent);
        }
        // poll returns null on an empty list, which ends both loops in run.
        return unseen.poll();
    }
}
