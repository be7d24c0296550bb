/*
 * Animates the vertical position of the remove view window. On each animator tick it rounds the
 * float value, writes it to the LayoutParams y and calls updateViewLayout, as long as the service
 * is not destroyed.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

public class OverlayYAnimationListenerAlt implements ValueAnimator.AnimatorUpdateListener {
    public final ScreenshotService service;

    public OverlayYAnimationListenerAlt(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // A destroyed service ends the updates, and the view keeps its last y position.
        if (!ScreenshotService.isDestroyed(service)) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ScreenshotService.getRemoveView(service).getLayoutParams();
            // The animator has to emit Float values; for example 199.5f rounds to y = 200.
            layoutParams.y = Math.round((float) animation.getAnimatedValue());
            ScreenshotService.getWindowManager(service).updateViewLayout(ScreenshotService.getRemoveView(service), layoutParams);
        }
    }
}
