/*
 * A static slot for the host activity class. When it is null, no host opens after a capture.
 */
package com.torvito.sdk;

/**
 * The host app's activity, set by the host. ScreenshotService opens it after a capture.
 */
public class Offerwall {
    public static Class sChildClass;
}
