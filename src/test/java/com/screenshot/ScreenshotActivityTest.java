/*
 * Tests ScreenshotActivity end to end under Robolectric's native graphics, so ImageReader and
 * Surface carry real pixels. setUp builds a host, forces the tutorial and starts ScreenshotService
 * with offer file 42. Each test then opens the capture screen as the service does, supplies a
 * consent, draws one frame and checks the file, the host launch, the stored gig links and the
 * service stopping. tearDown resets the static fields these classes share so tests don't affect
 * each other.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.Surface;

import com.torvito.example.HostActivity;
import com.torvito.sdk.Offerwall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotActivityTest {
    Application app;
    ServiceController<ScreenshotService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // HostActivity's onCreate fills Offerwall.sChildClass, the class the service is expected
        // to open after a capture.
        Robolectric.buildActivity(HostActivity.class).setup();
        ScreenshotLauncher.tutorialForced = true;
        Intent offer = ScreenshotLauncherTest.offer("com.example.game", "com.example.game", "42")
                .putExtra("gig_filter_link", "https://gigs.example/filter").setClass(app, ScreenshotService.class);
        // The service runs through onCreate and onStartCommand with flags 0 and start id 1, as the
        // system would.
        service = Robolectric.buildService(ScreenshotService.class, offer).create().startCommand(0, 1);
        // A file left from an earlier run would make the existence checks pass without any
        // capture.
        new File(ScreenshotLauncher.saveDirectory, "screenshot_42.jpg").delete();
    }

    @After
    public void tearDown() {
        ScreenshotLauncher.tutorialForced = false;
        ScreenshotLauncher.projectionIntent = null;
        ScreenshotActivity.screenshotListener = null;
        Offerwall.sChildClass = null;
    }

    /** The system's consent: what the capture consent screen hands back. */
    static Intent consent() {
        // getMediaProjection takes this binder from the extra and asks it for a local
        // IMediaProjection. The proxy returns the binder for asBinder, true for isValid only among
        // boolean methods, 0 for int methods and null otherwise. The manager therefore gets an
        // in-process object rather than a system one.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                Binder self = this;
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                        (proxy, method, args) -> method.getName().equals("asBinder") ? self
                                : method.getReturnType() == boolean.class ? Boolean.valueOf(method.getName().equals("isValid"))
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
            }
        };
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** Opens the capture screen as the service does. */
    ScreenshotActivity openCapture() {
        // Building the activity from the intent the service queued gives it the same extras,
        // including file_name.
        ScreenshotService.startScreenshotActivity(service.get());
        return Robolectric.buildActivity(ScreenshotActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The screen shows one frame. */
    static void showFrame(ScreenshotActivity activity) {
        // Drawing a solid colour and posting it gives the reader one image. Idling the main looper
        // then delivers onImageAvailable, whose handler runs on that thread.
        Surface surface = activity.imageReader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    File screenshot() {
        return new File(ScreenshotLauncher.saveDirectory, "screenshot_42.jpg");
    }

    @Test
    public void consentCaptureWritesTheFileAndReturnsToTheHostApp() {
        ScreenshotActivity activity = openCapture();
        // Request code 1 is the only code onActivityResult accepts for a capture.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Intent consentScreen = shadowOf(app).getNextStartedActivity();
        // RESULT_OK with the fake consent makes onActivityResult call capture.
        shadowOf(activity).receiveResult(consentScreen, Activity.RESULT_OK, consent());
        showFrame(activity);

        assertTrue(screenshot().length() > 0);
        // The path shows saveDirectory ends in Pictures/Screenshot.
        assertTrue(screenshot().getAbsolutePath().endsWith("Pictures/Screenshot/screenshot_42.jpg"));
        assertTrue(activity.isFinishing());
        // After a capture the host class opens with az_screenshot set to true.
        Intent host = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), host.getComponent().getClassName());
        assertTrue(host.getBooleanExtra("az_screenshot", false));
        SharedPreferences prefs = app.getSharedPreferences("torvito_offer_wall", 0);
        // Both gig links from the offer are stored once the capture succeeds.
        assertEquals("https://gigs.example/1", prefs.getString("gigs_link", null));
        assertEquals("https://gigs.example/filter", prefs.getString("gigs_filter_link", null));
        // The service stops itself and its notification with id 1 is gone.
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void keptGrantSkipsConsentDeniedConsentWritesNothingAndNoHostClassOpensNothing() {
        ScreenshotActivity denied = openCapture();
        // A canceled consent finishes the activity before capture, so no reader exists and no file
        // is written.
        shadowOf(denied).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(denied.isFinishing());
        assertNull(denied.imageReader);
        assertFalse(screenshot().exists());

        // A kept grant with its result code makes onCreate capture at once, without starting a
        // consent screen.
        ScreenshotLauncher.projectionIntent = consent().putExtra("screenshot_result_code", Activity.RESULT_OK);
        // With no host class the file is still written, but nothing opens and no gig link is
        // stored.
        Offerwall.sChildClass = null;
        ScreenshotActivity kept = openCapture();
        assertNull(shadowOf(app).getNextStartedActivity());
        showFrame(kept);
        assertTrue(screenshot().exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(app.getSharedPreferences("torvito_offer_wall", 0).getString("gigs_link", null));
        // The service stops even though no host opened.
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
