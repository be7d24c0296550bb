/*
 * Shows the tutorial layout and gives its done button a TutorialDoneClickListener tied to this
 * activity. The test expects a click to finish it with RESULT_OK.
 */
package com.screenshot;

import android.app.Activity;
import android.os.Bundle;

import com.torvito.sdk.R;

/**
 * Tells the user what comes next. Its button closes it with RESULT_OK, and the launcher's 1003
 * result goes on to the target app.
 */
public class ScreenshotTutorialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_tutorial);
        findViewById(R.id.btn_tutorial_done).setOnClickListener(new TutorialDoneClickListener(this));
    }
}
