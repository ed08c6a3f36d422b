/*
 * Runs the scan loop between the main thread and a decode thread. The main-thread handler asks
 * CameraManager for one preview frame addressed to the decode thread's handler; the decode thread
 * reads it and posts success or failure back, and failure leads to a request for the next frame.
 * The scanning flag keeps a second chain of requests from starting while one runs. Construction
 * starts everything, so the camera must already be open, and quitSynchronously ends it.
 */
package com.solronix.business.zxing.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solronix.business.R;
import com.solronix.business.zxing.activity.CaptureActivity;
import com.solronix.business.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * 扫码流程: starts the preview and asks the camera for a frame, which a decode thread reads with
 * zxing; a code found goes to the activity's handleDecode, a frame without one is followed by the
 * next frame. R.id.restart_preview scans again after a code was handled.
 */
public class CaptureHandler extends Handler {
    /**
     * Decode modes: one-dimensional barcodes, QR codes, or both (0x300 = 768).
     */
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;
    /**
     * Bit flags tested one by one in DecodeThread, so ALL_MODE enables both sets of formats.
     */
    public static final int ALL_MODE = BARCODE_MODE | QRCODE_MODE;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    /**
     * A looper thread started in the constructor; its handler receives the frames.
     */
    private final DecodeThread decodeThread;
    /**
     * True while a frame is being asked for or decoded, false after a code was found.
     */
    private boolean scanning;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        // Bound to the main looper whatever thread builds it, so handleMessage and handleDecode
        // run on the main thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(decodeMode);
        // Started before the first request, because getHandler blocks until run has made the
        // handler.
        decodeThread.start();
        // startPreview has to come before the request, which is ignored while the preview isn't
        // running.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // Cleared so a later restart_preview can start a new request chain; until then no
            // frames are requested.
            scanning = false;
            activity.handleDecode((Result) message.obj, new Bundle());
        } else if (message.what == R.id.decode_failed) {
            // 没有识别出码，继续取下一帧
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /**
     * Stops the preview and the decode thread, and drops results still on their way.
     */
    public void quitSynchronously() {
        scanning = false;
        // Stopping the preview also clears a pending frame request, so no new frame reaches the
        // decode thread.
        cameraManager.stopPreview();
        // Queued behind any frame already sent, so that frame is still decoded before the looper
        // quits.
        decodeThread.getHandler().sendEmptyMessage(R.id.quit);
        try {
            // Waits at most 500 ms for the thread to end.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and goes on with the cleanup.
            Thread.currentThread().interrupt();
        }
        // Results already posted are dropped, so handleDecode isn't called after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // A restart while a request or decode is under way is ignored, keeping exactly one frame
        // in flight.
        if (!scanning) {
            scanning = true;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /**
     * 解码线程: its looper takes frames (R.id.decode) until R.id.quit.
     */
    private final class DecodeThread extends Thread {
        /**
         * Used only on this thread, one frame at a time.
         */
        private final MultiFormatReader reader = new MultiFormatReader();
        private Handler handler;

        DecodeThread(int decodeMode) {
            // Starts empty; each mode bit adds its formats.
            Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            if ((decodeMode & BARCODE_MODE) != 0) {
                formats.addAll(EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                        BarcodeFormat.CODABAR, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
                        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
            }
            if ((decodeMode & QRCODE_MODE) != 0) {
                formats.add(BarcodeFormat.QR_CODE);
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            // Text bytes in codes are read as UTF-8.
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            reader.setHints(hints);
        }

        /**
         * Blocks the caller until run has created the handler; returns null, with the interrupt
         * flag set again, if interrupted while waiting.
         */
        synchronized Handler getHandler() {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return handler;
        }

        @Override
        public void run() {
            // A looper must be prepared on this thread before a Handler can be bound to it.
            Looper.prepare();
            // The handler is created and announced under the same lock that getHandler waits on,
            // so a waiter wakes only once it is set.
            synchronized (this) {
                handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == R.id.decode) {
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                        } else if (message.what == R.id.quit) {
                            // Ends Looper.loop, after which run returns and the thread ends;
                            // messages still queued behind quit are dropped.
                            Looper.myLooper().quit();
                        }
                    }
                };
                notifyAll();
            }
            Looper.loop();
        }

        /**
         * Turns the landscape frame upright (the screen is portrait) and reads the crop area of
         * the activity, or the whole frame where that area doesn't lie inside it.
         */
        private void decode(byte[] data, int width, int height) {
            // Copies only the first width*height bytes, the luminance plane, rotated 90 degrees
            // clockwise into a buffer height wide and width tall. With width 4 and height 3, pixel
            // x 1, y 0 goes to index 1*3+3-0-1 = 5, which is row 1, column 2.
            byte[] upright = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    upright[x * height + height - y - 1] = data[x + y * width];
                }
            }
            // The whole upright frame: height pixels wide and width pixels tall.
            Rect area = new Rect(0, 0, height, width);
            Rect crop = activity.getCropRect();
            // The crop must be in upright frame pixels; a crop that reaches past the frame is
            // replaced by the whole frame rather than clipped.
            if (crop != null && !crop.isEmpty() && area.contains(crop)) {
                area = crop;
            }
            Result result = null;
            try {
                // Dimensions are swapped to match the upright buffer; false means no horizontal
                // mirroring.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(upright, height, width,
                        area.left, area.top, area.width(), area.height(), false);
                // decodeWithState keeps the formats and hints set in the constructor.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // 这一帧中没有码
            } finally {
                // Clears the reader's state between frames whether or not a code was found.
                reader.reset();
            }
            if (result != null) {
                // Posted to the main-thread handler, which calls handleDecode.
                CaptureHandler.this.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
            } else {
                // The main thread then asks for the next frame, so frames are read one after
                // another until a code appears.
                CaptureHandler.this.sendEmptyMessage(R.id.decode_failed);
            }
        }
    }
}
