/*
 * Runnable that, when run, calls ScreenshotService.startScreenshotActivity with the service held
 * by the receiver.
 */
package com.screenshot;

public class DelayedStartTask implements Runnable {
    public final ScreenshotReceiver receiver;

    public DelayedStartTask(ScreenshotReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        ScreenshotService.startScreenshotActivity(receiver.service);
    }
}
