/*
 * A Handler on the main looper runs a request, decode and answer loop with a private decode
 * thread. Each DECODE message carries one frame from CameraManager.requestPreviewFrame to
 * decodeHandler. decode crops the frame to getFramingRectInPreview, runs the reader there and
 * posts DECODE_SUCCEEDED or DECODE_FAILED back to this handler. The state field, touched only on
 * the main thread, gates the loop. Answers are acted on only in PREVIEW, and DONE, set by quit,
 * makes pause and resume do nothing.
 */
package com.TelbeVel.SecurityActivity.capture.decoding;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.TelbeVel.SecurityActivity.ScannerActivity;
import com.TelbeVel.SecurityActivity.capture.camera.CameraManager;
import com.TelbeVel.SecurityActivity.scanner.view.ViewfinderCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scanning for ScannerActivity on the main thread. A decode thread takes one preview
 * frame at a time and looks for a code inside the framing rectangle. A miss asks for the next
 * frame; a hit goes to activity.handleDecode with the whole frame as a bitmap, and scanning then
 * waits for resume().
 */
public final class ScanSession extends Handler {

    /**
     * DECODE goes to decodeHandler with a frame; the other two come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    /**
     * PREVIEW means a frame was asked for and its answer is awaited; SUCCESS is idle and ready for
     * restartPreviewAndDecode; DONE is final after quit.
     */
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScannerActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    /**
     * Null hints mean QR codes only. Starts the preview and asks for the first frame.
     */
    public ScanSession(ScannerActivity activity, Map<DecodeHintType, ?> hints, String characterSet,
                       CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        Map<DecodeHintType, Object> decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (hints == null) {
            decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else {
            // Given hints are copied into a fresh map, so adding the callback below never changes
            // the caller's map.
            decodeHints.putAll(hints);
        }
        if (characterSet != null) {
            decodeHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // The reader reports candidate points found while decoding to this callback, which passes
        // them on to the viewfinder.
        decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderCallback(activity.getViewfinder()));
        reader = new MultiFormatReader();
        reader.setHints(decodeHints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Starts idle so that restartPreviewAndDecode below moves to PREVIEW and asks for the
        // first frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /**
     * Answers from the decode thread. Once paused or quit, late answers are dropped.
     */
    @Override
    public void handleMessage(Message message) {
        if (state != State.PREVIEW) {
            return;
        }
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // Leaving PREVIEW before the hand-off means no further frame is requested until
                // resume.
                state = State.SUCCESS;
                Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
                activity.handleDecode((Result) message.obj, barcode);
                break;
            case DECODE_FAILED:
                // The next frame is requested only here and in restartPreviewAndDecode, so at most
                // one frame is in flight.
                cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the preview and the decoding until resume().
     */
    public void pause() {
        if (state == State.DONE) {
            return;
        }
        state = State.SUCCESS;
        cameraManager.stopPreview();
        // Drops a delivered frame not yet decoded and any queued answers; a decode already running
        // still posts, but handleMessage discards it because state is no longer PREVIEW.
        decodeHandler.removeMessages(DECODE);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    public void resume() {
        if (state == State.DONE) {
            return;
        }
        // Works from any state but DONE: it starts the preview if stopped and requests one frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private void restartPreviewAndDecode() {
        // Only the idle state moves to PREVIEW, so a second call cannot request a second frame.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
            activity.refreshViewfinder();
        }
    }

    /**
     * Stops the preview and ends the decode thread. The session cannot be used again.
     */
    public void quit() {
        state = State.DONE;
        cameraManager.stopPreview();
        // The decode looper ends after the message it is handling, and queued frames are not
        // processed.
        decodeThread.quit();
        try {
            // Waits at most half a second for a decode in progress.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // A decode that ended during the wait may have posted answers; they are removed here, and
        // state DONE would ignore them anyway.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * Runs on the decode thread with one NV21 frame. The result points are moved from the
     * framing rectangle to the whole frame, so they match the bitmap sent with them.
     */
    private void decode(byte[] data, int width, int height) {
        // The getter is synchronized, so this thread and the main thread share one cached rect.
        Rect rect = cameraManager.getFramingRectInPreview();
        if (rect == null) {
            // The camera was closed meanwhile.
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        // The crop is given in the unturned frame's pixels, which is why the preview rect and not
        // the screen rect is used; false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false);
        Result rawResult = null;
        try {
            rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Runs on hit and miss alike, so each frame starts from a reset reader.
            reader.reset();
        }
        if (rawResult == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }

        ResultPoint[] points = rawResult.getResultPoints();
        ResultPoint[] framePoints = null;
        if (points != null) {
            framePoints = new ResultPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                // Crop coordinates become frame coordinates: with rect.left 480 and rect.top 268,
                // a point at 10,20 becomes 490,288.
                framePoints[i] = new ResultPoint(points[i].getX() + rect.left, points[i].getY() + rect.top);
            }
        }
        // A new Result carries the moved points with the rest of the raw result; the metadata is
        // copied on the next line.
        Result result = new Result(rawResult.getText(), rawResult.getRawBytes(), rawResult.getNumBits(),
                framePoints, rawResult.getBarcodeFormat(), rawResult.getTimestamp());
        result.putAllMetadata(rawResult.getResultMetadata());

        Message message = obtainMessage(DECODE_SUCCEEDED, result);
        Bundle bundle = new Bundle();
        // The bitmap covers the whole frame, not just the crop, and is built on the decode thread
        // before posting.
        bundle.putParcelable(BARCODE_BITMAP, toBitmap(data, width, height));
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * NV21 to a colour bitmap of the same size: a full-size Y plane, then V and U bytes taking
     * turns, one pair for each 2 by 2 block of pixels.
     */
    private static Bitmap toBitmap(byte[] data, int width, int height) {
        int frameSize = width * height;
        int[] pixels = new int[frameSize];
        for (int y = 0; y < height; y++) {
            // Two luma rows share one chroma row. With width 640, rows y = 2 and y = 3 both read
            // chroma from frameSize + 640.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = data[y * width + x] & 0xff;
                // Clearing the low bit pairs x with its even neighbour: x = 4 and x = 5 both read
                // V at offset 4 and U at offset 5.
                int uv = uvRow + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Each channel is clamped to 0..255 before it is packed into an opaque ARGB pixel.
                int r = clamp(lum + (int) (1.402f * v));
                int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
                int b = clamp(lum + (int) (1.772f * u));
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
