/*
 * Drives one Camera object for the scanner: openDriver opens and configures it once, startPreview
 * and stopPreview switch the preview, and requestPreviewFrame arms a one-shot callback that hands
 * a single frame to a Handler. configure fixes the screen size, the turn applied to the preview
 * and the chosen preview size. The framing-rectangle getters read those values and cache their
 * results until closeDriver or a changed frame size clears them. Every public method is
 * synchronized on the instance, so the decode thread and the main thread see the same camera and
 * rectangles. Call openDriver first; after closeDriver the methods do nothing or return null.
 */
package com.TelbeVel.SecurityActivity.capture.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;

import com.TelbeVel.SecurityActivity.hardware.camera.CameraProvider;
import com.TelbeVel.SecurityActivity.model.AppGlobals;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera on the scanner's surface, switches the torch and hands single preview
 * frames to the decoder. The framing rectangle is the outer box that ViewfinderView draws: the
 * middle half of the screen in both directions.
 */
public final class CameraManager {

    private final Activity activity;
    /**
     * Null until openDriver succeeds and again after closeDriver; every method checks it before
     * touching the camera.
     */
    private Camera camera;
    /**
     * True between startPreview and stopPreview; requestPreviewFrame arms a callback only while it
     * is set.
     */
    private boolean previewing;
    // Clockwise degrees the frame is turned to show upright on the screen.
    private int displayOrientation;
    /**
     * Screen size in pixels, read once in configure; both framing getters divide by it.
     */
    private Point screenResolution;
    /**
     * Preview frame width and height as the camera delivers them (not turned); refreshed from
     * every delivered frame.
     */
    private Point cameraResolution;
    /**
     * Cached getter results; null means not worked out yet.
     */
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the camera once and shows its preview on the holder. A camera that cannot be opened
     * is reported as an IOException.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // Only the first call opens and configures; later calls just bind the preview to the given
        // holder, for example a recreated surface.
        if (camera == null) {
            Camera theCamera;
            try {
                theCamera = CameraProvider.open(-1);
            } catch (RuntimeException e) {
                throw new IOException("Camera could not be opened", e);
            }
            camera = theCamera;
            // Also published through AppGlobals so other code can reach the same camera;
            // closeDriver clears both together.
            AppGlobals.camera = theCamera;
            configure(theCamera);
        }
        camera.setPreviewDisplay(holder);
    }

    /**
     * Turns the preview to the screen, picks the preview size nearest to the screen and uses
     * continuous focus where the camera has it.
     */
    private void configure(Camera theCamera) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        screenResolution = new Point();
        display.getSize(screenResolution);
        displayOrientation = 0;
        // With no camera on the device the orientation stays 0 and the preview is not turned.
        if (Camera.getNumberOfCameras() > 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(CameraProvider.findCameraId(-1), info);
            // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
            int degrees = display.getRotation() * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera example: sensor orientation 270 with rotation 0 gives (360 - 270) %
                // 360 = 90; the outer mod folds a result of 360 back to 0.
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                // Back camera example: sensor 90 with rotation 0 gives 90, with rotation 1 gives
                // 0; adding 360 keeps the value non-negative before the mod.
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
            theCamera.setDisplayOrientation(displayOrientation);
        }

        Camera.Parameters parameters = theCamera.getParameters();
        // After a quarter turn the preview's width runs along the screen's height, so the wanted
        // size is swapped: a 1080 by 1920 portrait screen at orientation 90 wants 1920 by 1080.
        boolean turned = displayOrientation % 180 != 0;
        int wantedWidth = turned ? screenResolution.y : screenResolution.x;
        int wantedHeight = turned ? screenResolution.x : screenResolution.y;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Score is the sum of the width and height gaps: against 1920 by 1080, a 1920x1080
                // size scores 0 and 1280x720 scores 1000. Only a strictly smaller score replaces
                // best, so on a tie the earlier size in the list wins.
                int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        // If the camera lists no sizes, its current preview size is kept.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        theCamera.setParameters(parameters);
        // Read back after setParameters so cameraResolution holds the size the camera actually
        // uses.
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            AppGlobals.camera = null;
            previewing = false;
            // Cleared so the rectangles are worked out again from the next camera's sizes.
            framingRect = null;
            framingRectInPreview = null;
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
            // Removes a pending one-shot callback so no frame is delivered after the preview
            // stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message what, with arg1 and arg2 the frame's
     * width and height and obj its NV21 bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // A one-shot callback fires for a single frame and must be armed again for the next;
            // ScanSession does that after every miss.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    // Size is read from the camera that delivered the frame, so the width and
                    // height sent always describe these bytes.
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    setCameraResolution(size.width, size.height);
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    private synchronized void setCameraResolution(int width, int height) {
        // Only a changed size drops the cached preview rectangle; the same size keeps it.
        if (cameraResolution == null || cameraResolution.x != width || cameraResolution.y != height) {
            cameraResolution = new Point(width, height);
            framingRectInPreview = null;
        }
    }

    /**
     * Torch on. Without a camera flash on the device, or with the camera closed, nothing happens.
     */
    public synchronized void enableFlash(Context context) {
        setFlashMode(context, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void disableFlash(Context context) {
        setFlashMode(context, Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(Context context, String mode) {
        // Not synchronized itself; both callers are, so the read, change and write-back of the
        // parameters cannot interleave with other calls.
        if (camera == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    /**
     * The scanning box in screen pixels, or null while the camera is closed. With a 1080 by 1920
     * screen it is 276,480 - 812,1440.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            int width = screenResolution.x;
            int height = screenResolution.y;
            // Integer division makes the box lean slightly: 1080 / 16 = 67, so the edges land at
            // 1080 - 804 = 276 and 1080 - 268 = 812 rather than 270 and 810.
            int unitX = width / 16;
            int unitY = height / 16;
            framingRect = new Rect(width - unitX * 12, height - unitY * 12, width - unitX * 4, height - unitY * 4);
        }
        return framingRect;
    }

    /**
     * The scanning box in preview frame pixels (the frame as the camera gives it, before it is
     * turned for the screen), or null while the camera is closed.
     */
    public synchronized Rect getFramingRectInPreview() {
        // Goes through getFramingRect, so a closed camera yields null here too, which
        // ScanSession.decode checks for.
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null) {
                return null;
            }
            int previewWidth = cameraResolution.x;
            int previewHeight = cameraResolution.y;
            boolean turned = displayOrientation % 180 != 0;
            // Screen pixels to pixels of the turned frame.
            float scaleX = (turned ? previewHeight : previewWidth) / (float) screenResolution.x;
            // Example: preview 1920 by 1080, orientation 90, screen 1080 by 1920 gives scaleX =
            // 1080 / 1080 = 1 and scaleY = 1920 / 1920 = 1.
            float scaleY = (turned ? previewWidth : previewHeight) / (float) screenResolution.y;
            int[] leftTop = toPreview(frame.left * scaleX, frame.top * scaleY, previewWidth, previewHeight);
            int[] rightBottom = toPreview(frame.right * scaleX, frame.bottom * scaleY, previewWidth, previewHeight);
            // A turn can swap which corner is top-left, so min and max rebuild an ordered rect.
            // With the numbers above, 276,480 maps to 480,804 and 812,1440 to 1440,268, giving
            // 480,268 - 1440,804.
            framingRectInPreview = new Rect(Math.min(leftTop[0], rightBottom[0]), Math.min(leftTop[1], rightBottom[1]),
                    Math.max(leftTop[0], rightBottom[0]), Math.max(leftTop[1], rightBottom[1]));
        }
        return framingRectInPreview;
    }

    // Turns a point of the upright (on-screen) frame back by displayOrientation.
    private int[] toPreview(float x, float y, int previewWidth, int previewHeight) {
        // Any value other than 90, 180 or 270 is treated as no turn. Case 90 with previewHeight
        // 1080 maps x = 276, y = 480 to 480, 804.
        switch (displayOrientation) {
            case 90:
                return new int[]{(int) y, (int) (previewHeight - x)};
            case 180:
                return new int[]{(int) (previewWidth - x), (int) (previewHeight - y)};
            case 270:
                return new int[]{(int) (previewWidth - y), (int) x};
            default:
                return new int[]{(int) x, (int) y};
        }
    }
}
