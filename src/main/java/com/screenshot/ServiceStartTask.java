/*
 * Runnable that sets the service's dragging flag, makes its remove view visible and then starts
 * the animation that brings that view in.
 */
package com.screenshot;

import android.view.View;

public class ServiceStartTask implements Runnable {
    public final ScreenshotService service;

    public ServiceStartTask(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.dragging = true;
        // The view is made visible before animateRemoveIn is called.
        ScreenshotService.getRemoveView(service).setVisibility(View.VISIBLE);
        ScreenshotService.animateRemoveIn(service);
    }
}
