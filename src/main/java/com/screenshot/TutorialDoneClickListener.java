/*
 * Click handler that closes the tutorial with RESULT_OK and an empty Intent. ScreenshotLauncher's
 * handling of request 1003 ignores the result code and opens the target app.
 */
package com.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class TutorialDoneClickListener implements View.OnClickListener {
    public final ScreenshotTutorialActivity activity;

    public TutorialDoneClickListener(ScreenshotTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
