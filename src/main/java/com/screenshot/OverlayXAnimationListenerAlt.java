/*
 * Animates the x position of the floating button window. Each update rounds the current animated
 * float, stores it in the view's WindowManager.LayoutParams and applies it with updateViewLayout,
 * but only while the service is alive.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

public class OverlayXAnimationListenerAlt implements ValueAnimator.AnimatorUpdateListener {
    public final ScreenshotService service;

    public OverlayXAnimationListenerAlt(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Once the service reports itself destroyed, updates are dropped and the overlay keeps its
        // last position.
        if (!ScreenshotService.isDestroyed(service)) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ScreenshotService.getFabView(service).getLayoutParams();
            // The cast requires a Float animator; for example 33.4f rounds to x = 33.
            layoutParams.x = Math.round((float) animation.getAnimatedValue());
            ScreenshotService.getWindowManager(service).updateViewLayout(ScreenshotService.getFabView(service), layoutParams);
        }
    }
}
