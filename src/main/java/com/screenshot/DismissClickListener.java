/*
 * Dialog button handler that, for any button, resumes the launcher's permission flow, passing the
 * launcher and the activity read from it.
 */
package com.screenshot;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public final ScreenshotLauncher launcher;

    public DismissClickListener(ScreenshotLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ScreenshotLauncher.continuePermissionFlow(
                launcher,
                ScreenshotLauncher.getActivity(launcher));
    }
}
