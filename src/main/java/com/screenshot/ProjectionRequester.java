/*
 * Runnable that asks the user for screen-capture consent through MediaProjectionManager. The
 * answer arrives in the activity's onActivityResult with request code 1.
 */
package com.screenshot;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

public class ProjectionRequester implements Runnable {
    public final ScreenshotActivity activity;

    public ProjectionRequester(ScreenshotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // MediaProjection exists only from API 21; on older devices running this does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        }
    }
}
