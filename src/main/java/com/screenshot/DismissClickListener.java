package com.screenshot;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public final ScreenshotLauncher screenshotService;

    public DismissClickListener(ScreenshotLauncher screenshotService) {
        this.screenshotService = screenshotService;
    }

    /**
     * This dismiss button also resumes the permission flow, the same as RetryClickListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ScreenshotLauncher.continuePermissionFlow(
                screenshotService,
                ScreenshotLauncher.getActivity(screenshotService));
    }
}
