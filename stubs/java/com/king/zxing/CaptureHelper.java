package com.king.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for CaptureHelper of the ZXingLite 1.x camera scanner (com.king.zxing), which is not
 * served for this build; only the members the app calls. The camera is a device, so frames come
 * from the image file named by the system property {@value #FRAME_PROPERTY} (for example
 * {@code -Dsharelite.camera.frame=/tmp/qr.png}): from onResume the file is read as a camera frame
 * on the main thread, at once and then every {@value #FRAME_INTERVAL_MS} ms until a code decodes
 * (after a result only with autoRestartPreviewAndDecode), decoded with zxing core in the formats
 * given, and the text goes to the capture callback as a scan's would. Without the
 * property the camera delivers no frames. A named file that is not a readable image is reported
 * as a camera error. The whole frame is decoded, as with fullScreenScan(true); there is no zoom,
 * beep or vibration.
 */
public class CaptureHelper {
    public static final String FRAME_PROPERTY = "sharelite.camera.frame";
    private static final long FRAME_INTERVAL_MS = 200L;

    public interface OnCaptureCallback {
        /** Returns true when the result is handled; a continuous scan ignores the answer. */
        boolean onResultCallback(String result);
    }

    public interface OnPreviewStartedListener {
        void onPreviewStarted();
    }

    public interface OnCameraErrorListener {
        void onCameraError();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::nextFrame;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean autoRestartPreviewAndDecode = true;
    private boolean previewing;
    private OnCaptureCallback onCaptureCallback;
    private OnPreviewStartedListener onPreviewStarted;
    private OnCameraErrorListener onCameraError;

    /** The surface, viewfinder and torch stand for the camera preview, which has no frames to show here. */
    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> decodeFormats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        return this;
    }

    public CaptureHelper continuousScan(boolean continuousScan) {
        return this;
    }

    /** When false, decoding stops after a result until the next onResume. */
    public CaptureHelper autoRestartPreviewAndDecode(boolean autoRestartPreviewAndDecode) {
        this.autoRestartPreviewAndDecode = autoRestartPreviewAndDecode;
        return this;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        return this;
    }

    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        return this;
    }

    public CaptureHelper framingRectRatio(float framingRectRatio) {
        return this;
    }

    public CaptureHelper framingRectVerticalOffset(int framingRectVerticalOffset) {
        return this;
    }

    public CaptureHelper setOnPreviewStarted(OnPreviewStartedListener listener) {
        onPreviewStarted = listener;
        return this;
    }

    public CaptureHelper setOnCameraErrorListener(OnCameraErrorListener listener) {
        onCameraError = listener;
        return this;
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        onCaptureCallback = callback;
        return this;
    }

    public void onCreate() {
    }

    /** Starts the preview when a frame file is named; otherwise no frames arrive. */
    public void onResume() {
        if (System.getProperty(FRAME_PROPERTY) == null) return;
        previewing = true;
        if (onPreviewStarted != null) onPreviewStarted.onPreviewStarted();
        main.post(frame);
    }

    public void onPause() {
        previewing = false;
        main.removeCallbacks(frame);
    }

    public void onDestroy() {
        onPause();
    }

    /** The real helper zooms on pinches; there is nothing to zoom here. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void nextFrame() {
        if (!previewing) return;
        Bitmap image;
        try {
            byte[] frameBytes = Files.readAllBytes(Paths.get(System.getProperty(FRAME_PROPERTY, "")));
            image = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length);
        } catch (IOException unreadable) {
            image = null;
        }
        if (image == null) {
            onPause();
            if (onCameraError != null) onCameraError.onCameraError();
            return;
        }
        String text = decode(image);
        if (text == null || autoRestartPreviewAndDecode) main.postDelayed(frame, FRAME_INTERVAL_MS);
        if (text != null && onCaptureCallback != null) onCaptureCallback.onResultCallback(text);
    }

    private String decode(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (NotFoundException noCode) {
            return null;
        }
    }
}
