/*
 * Broadcast receiver bound to a ScreenshotService. Each broadcast it receives schedules a
 * DelayedStartTask to run 500 ms later.
 */
package com.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class ScreenshotReceiver extends BroadcastReceiver {
    public final ScreenshotService service;

    public ScreenshotReceiver(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; each broadcast posts its own delayed task.
        new Handler().postDelayed(new DelayedStartTask(this), 500);
    }
}
