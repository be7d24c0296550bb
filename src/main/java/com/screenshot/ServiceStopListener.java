/*
 * Animator listener that stops ScreenshotService when the animation ends if stopOnEnd is set;
 * otherwise it does nothing.
 */
package com.screenshot;

import android.animation.Animator;
import android.content.Intent;

public class ServiceStopListener implements Animator.AnimatorListener {
    public final ScreenshotService service;
    public final boolean stopOnEnd;

    public ServiceStopListener(ScreenshotService service, boolean stopOnEnd) {
        this.service = service;
        this.stopOnEnd = stopOnEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android calls onAnimationEnd after a cancel as well, so a cancelled animation also stops
        // the service when stopOnEnd is true.
        if (stopOnEnd) {
            service.stopService(new Intent(service.getApplicationContext(), ScreenshotService.class));
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {}

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationStart(Animator animation) {}
}
