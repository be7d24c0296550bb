/*
 * Robolectric tests that start ScreenshotService with an offer intent, feed hand-made MotionEvents
 * straight into its onTouch for the floating button view, and advance the paused main looper with
 * idle() so delayed work such as the hold timer, snapping and stopping can run. Results are read
 * from the service's own fields, from the views its window manager holds, and from the shadow
 * application's queues of started activities and stopped services.
 * ScreenshotLauncher.tutorialForced and ScreenshotActivity.screenshotListener are static and
 * shared by every test, so tearDown resets them after each one.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.torvito.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotServiceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Both fields are static, so a test that forces tutorial mode, or a service that registered
     * itself as the listener, would otherwise carry into the next test.
     */
    @After
    public void tearDown() {
        ScreenshotLauncher.tutorialForced = false;
        ScreenshotActivity.screenshotListener = null;
    }

    /**
     * The offer carries the file name "42" that assertCaptureOpened expects back; the service then
     * runs onCreate and onStartCommand (flags 0, start id 1) before any touch.
     */
    ServiceController<ScreenshotService> start(String openedApp, String topMostApp) {
        Intent offer = ScreenshotLauncherTest.offer(openedApp, topMostApp, "42").setClass(app, ScreenshotService.class);
        return Robolectric.buildService(ScreenshotService.class, offer).create().startCommand(0, 1);
    }

    /**
     * Every event has down and event time 0, so no timing comes from the events; hold and snap
     * delays only advance through idle().
     */
    static void touch(ScreenshotService service, int action, int x, int y) {
        service.onTouch(service.fabView, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down and up at one point; a 10 px move between them already counts as a drag, as the tap
     * test shows.
     */
    static void tap(ScreenshotService service, int x, int y) {
        touch(service, MotionEvent.ACTION_DOWN, x, y);
        touch(service, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due within it; idle(0)
     * only runs tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The dialog's button handling is posted to the main looper, so idle(0) is needed before the
     * started activity can be read.
     */
    static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    List<View> windows(ScreenshotService service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.windowManager);
        return windowManager.getViews();
    }

    /**
     * A capture launch targets ScreenshotActivity, carries the offer's file name "42" in
     * "file_name", and leaves the service registered as the activity's static listener.
     */
    static void assertCaptureOpened(ScreenshotService service, Intent capture) {
        assertEquals(ScreenshotActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("42", capture.getStringExtra("file_name"));
        assertSame(service, ScreenshotActivity.screenshotListener);
    }

    @Test
    public void overlayDragsAndADropOnTheRemoveTargetStopsTheService() {
        ServiceController<ScreenshotService> controller = start("com.example.game", "com.example.game");
        ScreenshotService service = controller.get();
        assertTrue(windows(service).contains(service.fabView));
        assertTrue(windows(service).contains(service.removeView));
        assertEquals(52, service.fabParams.width);
        assertEquals(View.GONE, service.removeView.getVisibility());

        // Down is at the button's own position, so after a move by (−100, −80) the params should
        // sit at startX − 100 and startY − 80, following the pointer's delta.
        int startX = service.fabParams.x, startY = service.fabParams.y;
        touch(service, MotionEvent.ACTION_DOWN, startX, startY);
        touch(service, MotionEvent.ACTION_MOVE, startX - 100, startY - 80);
        assertEquals(startX - 100, service.fabParams.x);
        assertEquals(startY - 80, service.fabParams.y);
        touch(service, MotionEvent.ACTION_UP, startX - 100, startY - 80);

        // Held for 500 ms, the remove target comes up; a drop on it hides the button and stops.
        touch(service, MotionEvent.ACTION_DOWN, 10, 10);
        idle(500);
        assertTrue(service.dragging);
        assertEquals(View.VISIBLE, service.removeView.getVisibility());
        // The bottom middle, 10 px above the screen's bottom edge, lies inside the catch zone the
        // next test measures.
        touch(service, MotionEvent.ACTION_MOVE, service.screenSize.x / 2, service.screenSize.y - 10);
        assertTrue(service.removeActive);
        touch(service, MotionEvent.ACTION_UP, service.screenSize.x / 2, service.screenSize.y - 10);
        assertEquals(View.GONE, service.fabView.getVisibility());
        // The drop hides the button at once but the stop is delayed; within 600 ms it has been
        // recorded.
        assertNull(shadowOf(app).getNextStoppedService());
        idle(600);
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.destroy();
        assertFalse(windows(service).contains(service.fabView));
        assertFalse(windows(service).contains(service.removeView));
    }

    @Test
    public void releaseSnapsToTheNearerSideAndTheRemoveTargetOnlyCatchesNearTheBottomMiddle() {
        ScreenshotService service = start("com.example.game", "com.example.game").get();
        // Release snaps to the nearer edge, the exact middle going left: releasing at half gives x
        // = 0, at half + 1 gives x = screenSize.x; idle(400) lets the snap finish.
        int half = service.screenSize.x / 2;
        touch(service, MotionEvent.ACTION_DOWN, 0, 100);
        touch(service, MotionEvent.ACTION_UP, half, 200);
        idle(400);
        assertEquals(0, service.fabParams.x);
        touch(service, MotionEvent.ACTION_DOWN, 0, 100);
        touch(service, MotionEvent.ACTION_UP, half + 1, 200);
        idle(400);
        assertEquals(service.screenSize.x, service.fabParams.x);

        touch(service, MotionEvent.ACTION_DOWN, 0, 100);
        idle(500);
        // The catch zone spans removeWidth × 3 either side of the middle and removeHeight × 3 up
        // from the bottom, bounds inclusive: the first move is 1 px too far left, the second 1 px
        // too high, the third, on both limits, catches.
        int reach = service.removeWidth * 3;
        touch(service, MotionEvent.ACTION_MOVE, half - reach - 1, service.screenSize.y - 5);
        assertFalse(service.removeActive);
        touch(service, MotionEvent.ACTION_MOVE, half, service.screenSize.y - service.removeHeight * 3 - 1);
        assertFalse(service.removeActive);
        touch(service, MotionEvent.ACTION_MOVE, half + reach, service.screenSize.y - service.removeHeight * 3);
        assertTrue(service.removeActive);
    }

    @Test
    public void tapOpensUsageAccessOrCaptureOrTheErrorDialogWhoseOkOpensTheTarget() {
        ScreenshotService service = start("com.example.game", "com.example.game").get();
        // With usage access refused, a tap opens the usage access settings; NEW_TASK is needed
        // because the activity is started from a service context.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        tap(service, 100, 100);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ScreenshotLauncherTest.inForeground(app, "com.example.game");
        tap(service, 100, 100);
        assertCaptureOpened(service, shadowOf(app).getNextStartedActivity());

        // A move of 10 px is a drag, not a tap.
        touch(service, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service, MotionEvent.ACTION_UP, 110, 100);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With another app in front the tap shows the error dialog; the game isn't installed, so
        // OK opens its market details page.
        ScreenshotLauncherTest.inForeground(app, "com.other.app");
        tap(service, 100, 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.screenshot_error), shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());

        // An installed target opens by its launch intent.
        ComponentName main = ScreenshotLauncherTest.installLaunchable(app, "com.example.game");
        tap(service, 100, 100);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void webLinkTrustsBrowsersAndTheListedPackagesExactly() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        // Registers the browser package as a handler of an https VIEW intent, which is what makes
        // it count as a browser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")), browser);
        ScreenshotService service = start("https://shop.example/item", "com.example.reader, com.example.news").get();
        assertTrue(service.isTrustedPackage(app, service.openedApp, "com.android.chrome"));
        assertTrue(service.isTrustedPackage(app, service.openedApp, "com.example.reader"));
        // com.example.news, written after a comma and a space, is expected not to match, and a
        // null package never does.
        assertFalse(service.isTrustedPackage(app, service.openedApp, "com.example.news"));
        assertFalse(service.isTrustedPackage(app, service.openedApp, null));

        ScreenshotLauncherTest.inForeground(app, "com.android.chrome");
        // A trusted browser in front lets the tap capture; an untrusted app brings the error
        // dialog, whose OK opens the link itself.
        tap(service, 100, 100);
        assertCaptureOpened(service, shadowOf(app).getNextStartedActivity());

        ScreenshotLauncherTest.inForeground(app, "com.example.news");
        tap(service, 100, 100);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://shop.example/item", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void tutorialModePostsTheNotificationInPlaceOfTheButton() {
        ScreenshotLauncher.tutorialForced = true;
        ScreenshotService service = start("com.example.game", "com.example.game").get();
        // With tutorial mode forced, no overlay or button view is made; notification id 1 on
        // "screenshot_channel_1" takes its place, and tapping it opens the capture screen.
        assertFalse(service.overlayAdded);
        assertNull(service.fabView);

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("screenshot_channel_1", notification.getChannelId());
        assertEquals(app.getString(R.string.screenshot_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.screenshot_notification_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.az_small_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.primary), notification.color);
        assertCaptureOpened(service, shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void broadcastOpensTheCaptureScreenHalfASecondLaterWhileTheServiceRuns() {
        ServiceController<ScreenshotService> controller = start("com.example.game", "com.example.game");
        // The broadcast is limited to this package; the capture screen must still be absent at 400
        // ms and open by 500 ms.
        app.sendBroadcast(new Intent(ScreenshotService.ACTION_SCREENSHOT).setPackage(app.getPackageName()));
        idle(400);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(100);
        assertCaptureOpened(controller.get(), shadowOf(app).getNextStartedActivity());

        // After destroy the broadcast must start nothing, even 600 ms later, so the receiver lives
        // only as long as the service.
        controller.destroy();
        app.sendBroadcast(new Intent(ScreenshotService.ACTION_SCREENSHOT).setPackage(app.getPackageName()));
        idle(600);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
