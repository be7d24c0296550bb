/*
 * Ties a ScreenshotActivity to the ScreenshotEventListener type; it defines no listener methods of
 * its own.
 */
package com.screenshot;

import com.screenshot.library.ScreenshotEventListener;

public class ActivityCallback implements ScreenshotEventListener {
    public final ScreenshotActivity activity;

    public ActivityCallback(ScreenshotActivity activity) {
        this.activity = activity;
    }
}
