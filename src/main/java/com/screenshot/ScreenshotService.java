/*
 * Runs a floating screenshot button over other apps and, before opening the capture screen, checks
 * that the app in the foreground matches what the caller expects. Start intents fill the link,
 * file and package fields. While the tutorial is still due, a notification opens
 * ScreenshotActivity instead and no overlay is added. Touches on the button drag it, a long press
 * reveals a remove target at the bottom, and a quick tap runs the usage-stats check. Each time the
 * service opens ScreenshotActivity it registers itself as the listener, so onScreenshotCaptured
 * later stores the links, opens the host activity and stops the service.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.media.SdkUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.util.Preferences;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ScreenshotService extends Service implements View.OnTouchListener, ScreenshotActivity.ScreenshotListener {
    // A broadcast of this action, from within the app, opens the capture screen 500 ms later.
    public static final String ACTION_SCREENSHOT = "com.screenshot.ACTION_SCREENSHOT";
    public ScreenshotReceiver receiver = new ScreenshotReceiver(this);
    /**
     * Filled only from start-intent extras. topMostApp is read as a comma-separated list of
     * package names that may be in the foreground.
     */
    public String topMostApp, openedApp, gigFilterLink,
            gigLink, fileName;
    public View fabView, removeView;
    public WindowManager windowManager;
    public ImageView removeIcon;
    public WindowManager.LayoutParams fabParams, removeParams;
    /**
     * Raw finger position and button position at ACTION_DOWN. Moves and releases are computed as
     * offsets from these.
     */
    public int touchStartRawX, touchStartRawY, fabStartX, fabStartY;

    /**
     * lastTapTime is stamped on every press and lastTouchUpTime on a short release. Their gap
     * decides whether a release counts as a tap.
     */
    public long lastTapTime = 0, lastTouchUpTime = 0;
    /**
     * removeActive is true while the finger is inside the remove zone. overlayAdded is true only
     * after both overlay views are attached. destroyed is set only when onDestroy removes them, so
     * the animation methods stop touching detached views.
     */
    public boolean dragging = false, removeActive = false, overlayAdded, destroyed;
    /**
     * Base size of the remove icon, read on each press so it can be restored after the icon is
     * enlarged to 1.5 times.
     */
    public int removeWidth = 0, removeHeight = 0;
    public Handler handler = new Handler();
    public Runnable showRemoveRunnable = new ServiceStartTask(this);
    public Point screenSize = new Point();

    public ScreenshotService() {
        new ServiceCallback(this);
    }

    public static View getRemoveView(ScreenshotService service) {
        return service.removeView;
    }

    public static void startScreenshotActivity(ScreenshotService service) {
        service.openScreenshotActivity();
    }

    public static boolean isDestroyed(ScreenshotService service) {
        return service.destroyed;
    }

    public static View getFabView(ScreenshotService service) {
        return service.fabView;
    }

    public static WindowManager getWindowManager(ScreenshotService service) {
        return service.windowManager;
    }

    public static String getOpenedApp(ScreenshotService service) {
        return service.openedApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkUtils.appContext = getApplicationContext();
        SdkUtils.resources = SdkUtils.appContext.getResources();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // On API 33 and above the receiver is registered as not exported, so only broadcasts from
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter(ACTION_SCREENSHOT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(ACTION_SCREENSHOT));
        }

        // The overlay exists only once the tutorial is done. In tutorial mode onStartCommand posts
        // a notification instead.
        if (!ScreenshotLauncher.shouldShowTutorial(getApplicationContext())) {
            windowManager.getDefaultDisplay().getSize(screenSize);

            fabView = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);
            fabParams = new WindowManager.LayoutParams(SdkUtils.dpToPx(52), SdkUtils.dpToPx(52),
                    ScreenshotLauncher.overlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );
            fabParams.gravity = Gravity.TOP | Gravity.START;
            // The button starts near the bottom-right corner. At density 3 on a 1080 px wide
            // screen, x = 1080 - 96 - 90 = 894.
            fabParams.x = screenSize.x - SdkUtils.dpToPx(32) - SdkUtils.dpToPx(30);
            fabParams.y = screenSize.y - SdkUtils.dpToPx(32) - SdkUtils.dpToPx(50);
            windowManager.addView(fabView, fabParams);
            fabView.setOnTouchListener(this);

            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
            removeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    ScreenshotLauncher.overlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            removeParams.gravity = Gravity.TOP | Gravity.START;
            // Hidden until a long press reveals it.
            removeView.setVisibility(View.GONE);
            removeIcon = removeView.findViewById(R.id.btn_remove_floating_view);
            windowManager.addView(removeView, removeParams);
            // Set only after both addView calls succeed, so onDestroy removes exactly what was
            // added.
            overlayAdded = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Skipped in tutorial mode, where no overlay views were attached.
        if (overlayAdded) {
            windowManager.removeView(fabView);
            windowManager.removeView(removeView);
            overlayAdded = false;
            destroyed = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each extra replaces its field only when present, so values from an earlier start
            // survive a later intent that omits them.
            if (intent.hasExtra("file_name")) {
                fileName = intent.getStringExtra("file_name");
            }
            if (intent.hasExtra("gig_link")) {
                gigLink = intent.getStringExtra("gig_link");
            }
            if (intent.hasExtra("gig_filter_link")) {
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            }
            if (intent.hasExtra("top_most_app")) {
                topMostApp = intent.getStringExtra("top_most_app");
            }
            if (intent.hasExtra("opened_app")) {
                openedApp = intent.getStringExtra("opened_app");
            }
            if (intent.hasExtra("screenshot_result_code")) {
                intent.getIntExtra("screenshot_result_code", 0);
            }
        }

        if (ScreenshotLauncher.shouldShowTutorial(getApplicationContext())) {
            // Notification will appear
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel;
            // Notification channels exist only from Android O. Older versions use the builder's
            // priority and defaults instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel("screenshot_channel_1",
                        "Screenshot Notifications",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Screenshot related app/browser to prevent spam");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{500});
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }

            Intent ssActivity = new Intent(this,
                    ScreenshotActivity.class);
            ssActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ssActivity.putExtra("file_name", fileName);

            // Register listener
            ScreenshotActivity.screenshotListener = this;

            // The one-shot pending intent can launch the capture screen only once.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this,
                            0,
                            ssActivity,
                            PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    "screenshot_channel_1");
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.drawable.az_small_icon);
            builder.setTicker("AZ Screenshot");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentTitle(SdkUtils.appContext != null ? SdkUtils.appContext.getString(R.string.screenshot_notification_title) : "");
            builder.setContentText(SdkUtils.appContext != null ? SdkUtils.appContext.getString(R.string.screenshot_notification_content) : "");
            builder.setColor(ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.primary));
            builder.setContentIntent(pendingIntent);
            builder.setContentInfo("Info");
            if (manager != null) {
                // Id 1 is the same id cancelled in onScreenshotCaptured, which clears this
                // notification after a capture.
                manager.notify(1, builder.build());
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always moves the button's own window parameters, whichever view delivered the event.
        WindowManager.LayoutParams draggableViewParams = (WindowManager.LayoutParams) fabView.getLayoutParams();
        int rawEventX = (int) event.getRawX();
        int rawEventY = (int) event.getRawY();
        int newX, newY;

        switch (event.getAction()) {
            // showRemoveRunnable fires only if the finger stays down for 500 ms. ACTION_UP cancels
            // it, so a quick tap never runs it.
            case MotionEvent.ACTION_DOWN: {
                lastTapTime = System.currentTimeMillis();
                handler.postDelayed(showRemoveRunnable, 500);
                // Saved before any enlargement so ACTION_UP and leaving the zone can restore the
                // icon.
                removeWidth = removeIcon.getLayoutParams().width;
                removeHeight = removeIcon.getLayoutParams().height;
                touchStartRawX = rawEventX;
                touchStartRawY = rawEventY;
                fabStartX = draggableViewParams.x;
                fabStartY = draggableViewParams.y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                dragging = false;
                removeIcon.getLayoutParams().height = removeHeight;
                removeIcon.getLayoutParams().width = removeWidth;
                handler.removeCallbacks(showRemoveRunnable);
                // Releasing inside the remove zone slides the target away with stopService true.
                // This skips tap detection and edge snapping.
                if (removeActive) {
                    animateRemoveOut(true);
                    removeActive = false;
                    break;
                }

                // Detect if touch event was more like a button press than a drag. If
                // so, we will handle it like a button click.
                int deltaX = rawEventX - touchStartRawX;
                int deltaY = rawEventY - touchStartRawY;
                // Movement under 10 px on both axes counts as a tap. A drag of 12 px horizontally
                // is not a tap.
                if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                    lastTouchUpTime = System.currentTimeMillis();
                    // Check for double tap
                    if ((lastTouchUpTime - lastTapTime) < 600) {
                        // Usage access counts as granted only if the app op is allowed and stats are returned
                        Context applicationContext = getApplicationContext();
                        boolean hasUsageAccess = false;
                        // Before Lollipop hasUsageAccess stays false, so the user is always sent to
                        // the usage access settings.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AppOpsManager appOps = (AppOpsManager) applicationContext.getSystemService(Context.APP_OPS_SERVICE);
                            if (appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                    android.os.Process.myUid(), applicationContext.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                                // Looks back 1,000,000 ms, about 16.7 minutes. Access counts only
                                // if that query returns at least one entry.
                                long now = System.currentTimeMillis();
                                List<UsageStats> stats = ((UsageStatsManager) applicationContext.getSystemService(Context.USAGE_STATS_SERVICE))
                                        .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000000L, now);
                                hasUsageAccess = stats != null && !stats.isEmpty();
                            }
                        }
                        if (hasUsageAccess) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                                long time = System.currentTimeMillis();
                                // Only usage from the last 100 seconds (1000 * 100 ms) is
                                // considered when finding the foreground app.
                                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 100, time);
                                if (appList != null && appList.size() > 0) {
                                    // The map is keyed by last-used time, so lastKey() gives the
                                    // most recently used package. Entries with the same timestamp
                                    // overwrite each other.
                                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                                    for (UsageStats usageStats : appList) {
                                        // The package named "android" is ignored so the system
                                        // process is never taken as the foreground app.
                                        if (!usageStats.getPackageName().equals("android")) {
                                            mySortedMap.put(usageStats.getLastTimeUsed(),
                                                    usageStats);
                                        }
                                    }
                                    if (!mySortedMap.isEmpty()) {
                                        String topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                                        // Passed to the dialog's OK listener. It stays null unless
                                        // the installed check on topMostApp passes.
                                        String trustedPackage = null;

                                        if (getApplicationContext() != null) {
                                            if (SdkUtils.isPackageInstalled(getApplicationContext(), topMostApp)) {
                                                trustedPackage = topMostApp;
                                            }
                                        }

                                        // When openedApp is a web link, any browser or any listed
                                        // package in front is accepted.
                                        if (URLUtil.isNetworkUrl(openedApp) && isTrustedPackage(getApplicationContext(), openedApp, topPackageName)) {
                                            openScreenshotActivity();
                                        } else if (topMostApp != null && topPackageName != null && topMostApp.equals(topPackageName)) {
                                            openScreenshotActivity();
                                        } else {
                                            // The dialog is built on the application context and
                                            // given the overlay window type so it can show from a
                                            // service above other apps.
                                            AlertDialog dialog =
                                                    new AlertDialog.Builder(getApplicationContext(),
                                                            R.style.Theme_AppCompat_Light_Dialog).create();
                                            dialog.setMessage(getApplicationContext().getText(R.string.screenshot_error));
                                            // The OK listener receives topMostApp only when that
                                            // package is installed; otherwise it receives null.
                                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", new UrlOpenClickListener(this, trustedPackage));
                                            dialog.getWindow().setType(ScreenshotLauncher
                                                    .overlayWindowType());
                                            dialog.show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without usage access the user is sent to the settings screen.
                            // NEW_TASK is required to start an activity from a service.
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }

                // Find the nearest vertical edge and stick the window there
                newY = fabStartY + (rawEventY - touchStartRawY);
                int halfStatusBar = getStatusBarHeight();
                // Keeps the button on screen vertically. With a 1920 px screen, a 66 px status bar
                // and a 156 px button, newY is clamped to 0..1698.
                if (newY < 0) newY = 0;
                else if ((newY + halfStatusBar + fabView.getHeight()) > screenSize.y)
                    newY = screenSize.y - (halfStatusBar + fabView.getHeight());
                draggableViewParams.y = newY;

                removeActive = false;
                // The animation starts from the finger's raw X, not the button's X, and ends at 0
                // or at the screen width depending on which half the finger was released over.
                if (rawEventX <= (screenSize.x / 2)) {
                    // Animate to left
                    ValueAnimator animator = ValueAnimator.ofFloat(rawEventX, 0);
                    animator.addUpdateListener(new OverlayXAnimationListener(this));
                    animator.setDuration(300);
                    animator.start();
                } else {
                    // Animate to right
                    ValueAnimator animator = ValueAnimator.ofFloat(rawEventX, screenSize.x);
                    animator.addUpdateListener(new OverlayXAnimationListenerAlt(this));
                    animator.setDuration(300);
                    animator.start();
                }
                // Slides the remove target away without stopping the service.
                animateRemoveOut(false);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Calculate X & Y movement value
                newX = fabStartX + (rawEventX - touchStartRawX);
                newY = fabStartY + (rawEventY - touchStartRawY);

                // Should we enter 'delete' mode?
                if (dragging) {
                    // The remove zone is a band around the horizontal centre at the bottom. On a
                    // 1080x1920 screen with a 60x60 icon, x must be 360..720 and y at least 1740.
                    int lowerBoundMargin = screenSize.x / 2 - (int) (removeWidth * 3.0);
                    int upperBoundMargin = screenSize.x / 2 + (int) (removeWidth * 3.0);
                    int yUpperBoundMargin = screenSize.y - (int) (removeHeight * 3.0);
                    if (rawEventX < lowerBoundMargin || rawEventX > upperBoundMargin || rawEventY < yUpperBoundMargin) {
                        removeActive = false;
                        removeIcon.getLayoutParams().height = removeHeight;
                        removeIcon.getLayoutParams().width = removeWidth;
                        // Outside the zone the icon returns to base size and the target is
                        // recentred above the bottom edge.
                        removeParams.x = (screenSize.x - removeView.getWidth()) / 2;
                        removeParams.y = (int)(screenSize.y - ((removeHeight * 1.5) + getStatusBarHeight() + (SdkUtils.dpToPx(50) / 2)));
                        windowManager.updateViewLayout(removeView, removeParams);
                    } else {
                        removeActive = true;
                        int removeX = (int)((screenSize.x - (removeWidth * 1.5)) / 2);
                        int removeY = (int)(screenSize.y - ((removeHeight * 1.5) + getStatusBarHeight() + (SdkUtils.dpToPx(50) / 2)));
                        // Move the draggable view into 'delete' activator
                        if (removeIcon.getLayoutParams().height == removeHeight) {
                            removeIcon.getLayoutParams().height = (int)(removeHeight * 1.5);
                            removeIcon.getLayoutParams().width = (int)(removeWidth * 1.5);
                            removeParams.x = removeX;
                            removeParams.y = removeY;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }
                        // Centres the button over the remove target using half the absolute size
                        // difference between the two views.
                        draggableViewParams.x =
                                removeX + Math.abs(removeView.getWidth() - fabView.getWidth()) / 2;
                        draggableViewParams.y =
                                removeY + Math.abs(removeView.getHeight() - fabView.getHeight()) / 2;
                        windowManager.updateViewLayout(fabView, draggableViewParams);
                        // Returns before the normal position update, so the button stays locked on
                        // the target while the finger is in the zone.
                        return false;
                    }
                }

                // Update draggable view position
                draggableViewParams.x = newX;
                draggableViewParams.y = newY;
                windowManager.updateViewLayout(fabView, draggableViewParams);
                break;
            }
        }

        // Returns false in every case.
        return false;
    }

    /**
     * 25 dp rounded up to whole pixels. At density 2.625 that is ceil(65.625) = 66.
     */
    public final int getStatusBarHeight() {
        return (int)Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Slides the remove target from its current y to just below the screen over 500 ms. With
     * stopService true the button is hidden first, and the flag is passed to the end-of-animation
     * listener.
     */
    public final void animateRemoveOut(final boolean stopService) {
        if (!destroyed) {
            // Animate delete view
            if (stopService) {
                fabView.setVisibility(View.GONE);
            }
            // Reads the remove view's current window parameters, so the slide starts from wherever
            // the target now sits.
            final WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeView.getLayoutParams();
            windowManager.updateViewLayout(removeView, removeParams);
            ValueAnimator animator = ValueAnimator.ofFloat(
                removeParams.y,
                screenSize.y + removeView.getHeight()
            );
            animator.addUpdateListener(new OverlayYAnimationListener(this));
            animator.addListener(new ServiceStopListener(this, stopService));
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Places the remove target centred horizontally just below the screen, then animates it up to
     * its resting y over 300 ms. This is the same y that ACTION_MOVE uses outside the zone.
     */
    public static void animateRemoveIn(ScreenshotService service) {
        if (!service.destroyed) {
            int x = (service.screenSize.x - service.removeView.getWidth()) / 2;
            int y = (int)(service.screenSize.y - ((service.removeHeight * 1.5) + service.getStatusBarHeight() + (SdkUtils.dpToPx(50) / 2)));
            // Animate delete view
            final WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
            removeParams.x = x;
            removeParams.y = service.screenSize.y + service.removeView.getHeight();
            service.windowManager.updateViewLayout(service.removeView, removeParams);
            ValueAnimator animator = ValueAnimator.ofFloat(removeParams.y, y);
            animator.addUpdateListener(new OverlayYAnimationListenerAlt(service));
            animator.setDuration(300);
            animator.start();
        }
    }

    @Override
    public void onScreenshotCaptured(String imagePath) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(1);
        }

        // The host activity is opened only when Offerwall.sChildClass is set. The service is
        // stopped either way.
        Class mainActivity = Offerwall.sChildClass;
        if (mainActivity != null) {
            Intent intent = new Intent(this, mainActivity);

            // Both links are stored before the activity starts, so the host can read them on
            // launch.
            Preferences.sharedPreferences = getSharedPreferences("torvito_offer_wall", MODE_PRIVATE);
            Preferences.sharedPreferences.edit().putString("gigs_filter_link", gigFilterLink).apply();
            Preferences.sharedPreferences.edit().putString("gigs_link", gigLink).apply();

            intent.putExtra("az_screenshot", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            ComponentName component = intent.getComponent();
            // An explicit intent already has a component. resolveActivity is a fallback so the
            // parent stack can still be added.
            if (component == null)
            {
                component = intent.resolveActivity(getPackageManager());
            }
            if (component != null) {
                taskStackBuilder.addParentStack(component);
            }
            taskStackBuilder.addNextIntent(intent);
            // Starts the host activity with its declared parent activities behind it in the back
            // stack.
            taskStackBuilder.startActivities();
        }
        stopService(new Intent(this, ScreenshotService.class));
    }

    /**
     * The foreground package is accepted if it handles a plain https VIEW intent, as browsers do,
     * or if it matches an entry in topMostApp. Any exception gives false.
     */
    public boolean isTrustedPackage(Context context, String link, String topPackageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.google.com"));
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.packageName;
                if (topPackageName.equals(pkgName)) {
                    return true;
                }
            }

            if (topMostApp != null) {
                // Trims the field itself before splitting on commas. Each entry is then compared
                // exactly as split.
                topMostApp = topMostApp.trim();
                String[] listedApps = topMostApp.split(",");
                for (String trusted : listedApps) {
                    if (trusted.equals(topPackageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Registers this service as ScreenshotActivity's static listener before starting it, so
     * onScreenshotCaptured is called on this instance.
     */
    public final void openScreenshotActivity() {
        Intent ssActivity = new Intent(this,
                ScreenshotActivity.class);
        ssActivity.putExtra("file_name", fileName);
        ssActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Register listener
        ScreenshotActivity.screenshotListener = this;
        startActivity(ssActivity);
    }
}
