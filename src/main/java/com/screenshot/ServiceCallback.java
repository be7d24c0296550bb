/*
 * Links a ScreenshotService to the listener type. The interface declares no methods, so this class
 * only holds the service it was given.
 */
package com.screenshot;

import com.screenshot.library.ScreenshotEventListener;

/**
 * Screenshot event listener that keeps a reference to the service.
 */
public class ServiceCallback implements ScreenshotEventListener {
    public final ScreenshotService service;

    public ServiceCallback(ScreenshotService service) {
        this.service = service;
    }
}
