/*
 * Calls go openCamera, then startPreview, then requestPreviewFrame each time a frame is wanted,
 * and finally stopPreview and closeCamera. The synchronized methods keep the camera and previewing
 * fields consistent between threads. The preview size chosen on opening is stored so that every
 * frame is sent together with its dimensions.
 */
package com.solronix.business.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理: opens the back camera onto the preview surface (portrait, so the preview is turned
 * 90 degrees), picks the preview size, and hands single preview frames (NV21 bytes) to a handler.
 */
public class CameraManager {
    private final Context context;
    /**
     * Null while closed; every method that uses it then does nothing, except openCamera, which
     * opens it.
     */
    private Camera camera;
    private Point previewSize;
    /**
     * Tracks whether startPreview ran, so starting and stopping aren't repeated and frames are
     * requested only while the preview runs.
     */
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera and shows its preview on the surface.
     *
     * @throws IOException when the camera can't be opened or can't draw on the surface
     */
    public synchronized void openCamera(SurfaceHolder holder) throws IOException {
        // A second call reuses the open camera and only sets the surface and parameters again.
        if (camera == null) {
            // Camera.open takes the first back-facing camera and returns null when there is none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera to open");
            }
        }
        // If this throws, the camera stays assigned, and closeCamera still releases it.
        camera.setPreviewDisplay(holder);
        // Only the drawn preview is turned; frames still arrive in landscape, and CaptureHandler
        // turns them upright itself.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // The largest preview size with no more pixels than the screen: bigger frames only slow
        // decoding down.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 x 1920 screen allows up to 2,073,600 pixels, so a 1920 x 1080 preview qualifies
        // and 2560 x 1440 doesn't.
        int maxPixels = metrics.widthPixels * metrics.heightPixels;
        Camera.Size size = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size candidate : sizes) {
                int pixels = candidate.width * candidate.height;
                // Among the sizes that fit, the one with most pixels wins; on a tie the first one
                // listed is kept.
                if (pixels <= maxPixels && (size == null || pixels > size.width * size.height)) {
                    size = candidate;
                }
            }
        }
        if (size == null) {
            // When no size fits the budget, the camera's current size stays.
            size = parameters.getPreviewSize();
        }
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        // Kept for requestPreviewFrame, which sends it with each frame.
        previewSize = new Point(size.width, size.height);
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            // A released camera shows no preview, so previewing is reset along with it.
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending frame request before stopping.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as the message what: obj the frame bytes, arg1
     * and arg2 the preview's width and height.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Does nothing unless the preview runs, so a request made too early or after stopPreview
        // yields no frame and no message.
        if (camera != null && previewing) {
            // Read now, so the message carries the size that was in force when the frame was
            // requested.
            final Point size = previewSize;
            // One shot: each call asks for exactly one frame, so the caller must ask again for
            // every further frame.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Passes the bytes on as they are; the work happens on the handler's thread.
                    handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The preview's size in the camera's own (landscape) orientation, null until it is open.
     */
    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * Turns the flash on as a lamp, or off, where the camera has one.
     */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // A mode the camera doesn't list is skipped quietly, so on phones without a flash this
        // does nothing.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
