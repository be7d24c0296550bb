package com.screenshot;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {

    public final ScreenshotLauncher screenshotService;

    public RetryClickListener(ScreenshotLauncher screenshotService) {
        this.screenshotService = screenshotService;
    }

    /**
     * Whichever button is pressed, the permission flow resumes on the launcher's current activity.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ScreenshotLauncher.continuePermissionFlow(
                screenshotService,
                ScreenshotLauncher.getActivity(screenshotService));
    }
}
