/*
 * Captures one screenshot through MediaProjection. onCreate uses the grant kept in
 * ScreenshotLauncher.projectionIntent, or starts ProjectionRequester, whose consent comes back to
 * onActivityResult with request code 1. capture mirrors the screen into an ImageReader, and
 * onImageAvailable saves the first frame as a JPEG. It then tears the projection down, passes the
 * path to screenshotListener and finishes. projection, virtualDisplay, imageReader, width and
 * height are set in capture and read in onImageAvailable, so frames are only handled after
 * capture.
 */
package com.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures the screen with the grant that ScreenshotLauncher keeps, or with the consent that
 * ProjectionRequester asks, writes screenshot_<file_name>.jpg to ScreenshotLauncher.saveDirectory
 * and tells screenshotListener.
 */
public class ScreenshotActivity extends Activity implements ImageReader.OnImageAvailableListener {
    /**
     * Static and shared by every instance. While it is null, a written path goes unreported.
     */
    public static ScreenshotListener screenshotListener;
    public String fileName;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public int width, height;

    /**
     * The ActivityCallback is made with this instance; this class keeps no reference to it.
     */
    public ScreenshotActivity() {
        new ActivityCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("file_name");
        Intent grant = ScreenshotLauncher.projectionIntent;
        if (grant != null) {
            // The kept grant carries its own result code as screenshot_result_code. If that extra
            // is missing the code is RESULT_CANCELED.
            capture(grant.getIntExtra("screenshot_result_code", RESULT_CANCELED), grant);
        } else {
            new ProjectionRequester(this).run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a refused consent finishes the activity without a capture, so
        // imageReader stays null.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            capture(resultCode, data);
        } else {
            finish();
        }
    }

    /**
     * Mirrors the screen into an ImageReader of the screen's size; the first frame is saved.
     */
    public void capture(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        // getMediaProjection gives null when the result cannot be used, and the activity then just
        // closes.
        if (projection == null) {
            finish();
            return;
        }
        // Real metrics include the system bars, so the capture covers the whole physical display
        // rather than the app's area.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // The handler is bound to the calling thread's looper, so image callbacks arrive on the
        // thread that ran capture.
        Handler handler = new Handler();
        // RGBA_8888 pixels match the ARGB_8888 bitmap the buffer is copied into. A depth of 2 lets
        // a new image arrive while one is held.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, handler);
        // Recent Android releases require a callback to be registered before createVirtualDisplay.
        // This empty one meets that requirement without reacting to stop events.
        projection.registerCallback(new MediaProjection.Callback() {}, handler);
        // AUTO_MIRROR makes the virtual display copy the default display onto the reader's surface
        // at the screen's own size and density.
        virtualDisplay = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        // acquireNextImage can return null when no new image is ready; the next callback tries
        // again.
        if (image == null) return;
        String path = null;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Rows can be padded, so the bitmap is made as wide as the stride in pixels. For
            // example, a stride of 4352 bytes at 4 bytes per pixel gives 1088, and
            // copyPixelsFromBuffer needs that width on a 1080-wide screen. The crop below cuts it
            // back to width.
            int rowWidth = plane.getRowStride() / plane.getPixelStride();
            Bitmap frame = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(buffer);
            Bitmap screen = Bitmap.createBitmap(frame, 0, 0, width, height);
            File dir = new File(ScreenshotLauncher.saveDirectory);
            // mkdirs' result is not checked. If the folder cannot be made, opening the stream
            // throws IOException and path stays null.
            dir.mkdirs();
            File file = new File(dir, "screenshot_" + fileName + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            path = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            image.close();
            reader.setOnImageAvailableListener(null, null);
            virtualDisplay.release();
            projection.stop();
        }
        // The listener hears only about a file that was written.
        if (path != null && screenshotListener != null) {
            screenshotListener.onScreenshotCaptured(path);
        }
        // The activity closes after the first frame whether or not saving worked.
        finish();
    }

    public interface ScreenshotListener {
        void onScreenshotCaptured(String imagePath);
    }
}
