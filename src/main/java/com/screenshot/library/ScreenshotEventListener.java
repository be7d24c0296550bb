package com.screenshot.library;

/**
 * Marks the objects that follow a screenshot's events: ActivityCallback and ServiceCallback.
 */
public interface ScreenshotEventListener {
}
