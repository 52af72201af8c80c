/*
 * Plays a frame animation in an ImageView from a typed array of drawable resource ids, waiting a
 * given delay between frames. The constructor loads the ids, shows the first one and decodes a
 * mutable RGB_565 bitmap that becomes inBitmap, so each later decode reuses its memory. start
 * posts a Handler callback that reschedules itself, advances frameIndex through nextFrameResource,
 * tells the listener and shows the new frame. stop and the end of a non-looping run clear running,
 * and the next tick then calls onFinished and stops rescheduling.
 */
package com.TelbeVel.SecurityActivity.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class FrameAnimator {
    private boolean loop = false;
    private Context context;
    private int frameArrayId;
    /**
     * Index of the frame currently shown. It is -1 before the first advance, and the constructor's
     * own advance sets it to 0.
     */
    private int frameIndex;
    private BitmapFactory.Options decodeOptions;
    /**
     * Delays in milliseconds for postDelayed, looked up modulo their length, so a shorter array
     * repeats.
     */
    private int[] frameDelays;
    private Handler handler;
    /**
     * The soft reference lets the view be collected. Each tick reads it again and ends the
     * animation once it is null.
     */
    private SoftReference<ImageView> imageViewRef;
    private int[] frameIds;
    /**
     * Set by the first tick that runs and cleared when a tick ends the chain. While it is set,
     * start only raises running.
     */
    private boolean posted;
    private boolean running;
    private Bitmap currentBitmap = null;
    private FrameListener listener;
    /**
     * While set, ticks keep firing but show the same frame without advancing.
     */
    boolean paused = false;

    public interface FrameListener {
        void onFinished();

        void onFrameChanged(int frameIndex);
    }

    @SuppressLint("NewApi")
    public FrameAnimator(Context context, ImageView imageView, int frameArrayId, int[] frameDelays) {
        this.context = context;
        this.frameArrayId = frameArrayId;
        frameIndex = -1;
        running = false;
        posted = false;
        this.frameDelays = frameDelays;
        imageViewRef = new SoftReference<ImageView>(imageView);
        // new Handler() binds to the Looper of the constructing thread, so the animator must be
        // built on a thread that has one. Ticks then run on that thread.
        handler = new Handler();
        loadFrameIds();
        // Throws ArrayIndexOutOfBoundsException if the typed array is empty.
        imageView.setImageResource(frameIds[0]);
        //初始化bitmap
        decodeOptions = createDecodeOptions();
        // This advance moves frameIndex from -1 to 0, so the first tick shows frame 1.
        currentBitmap = decodeFrame(decodeOptions, nextFrameResource());
        decodeOptions.inBitmap = currentBitmap;
        paused = false;
    }

    private Bitmap decodeFrame(BitmapFactory.Options opts, int nextFrameResource) {
        return BitmapFactory.decodeResource(imageViewRef.get().getResources(), nextFrameResource, decodeOptions);
    }

    private void loadFrameIds() {
        TypedArray typedArray = context.getResources().obtainTypedArray(frameArrayId);
        int len = typedArray.length();
        frameIds = new int[len];
        for (int i = 0; i < len; i++)
            frameIds[i] = typedArray.getResourceId(i, 0);
        typedArray.recycle();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        // Going back to -1 makes the next advance show frame 0.
        frameIndex = -1;
    }

    /**
     * The next advance shows frameIndex + 1. Only values past the end are brought back into range.
     */
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * With 3 frames and no loop, the index goes 0, 1, 2. The next advance is clamped back to 2 and
     * clears running, so that tick shows the last frame again and the following tick calls
     * onFinished.
     */
    private int nextFrameResource() {
        if (!paused) {
            frameIndex++;
        }
        if (frameIndex >= frameIds.length) {
            // without loop, playback stops on the last frame; with loop it wraps to the first
            if (!loop) {
                running = false;
                frameIndex = frameIds.length - 1;
            } else {
                frameIndex = 0;
            }
        }
        return frameIds[frameIndex];
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NewApi")
    private BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inMutable = true;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, so frames lose any
        // transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized void start() {
        running = true;
        if (posted) return;
        Runnable action = new Runnable() {
            public void run() {
                ImageView imageView = imageViewRef.get();
                // A tick that ends the animation does not reschedule, so onFinished is called once
                // per run.
                if (!running || imageView == null) {
                    posted = false;
                    if (listener != null) listener.onFinished();
                    return;
                }
                posted = true;
                // The callback reschedules itself before decoding, so decode time does not stretch
                // the interval. The delay is taken for the frame about to be shown: at frameIndex
                // 0 it waits frameDelays[1]; at the last frame it wraps to frameDelays[0].
                handler.postDelayed(this, frameDelays[(frameIndex + 1) % frameDelays.length]);
                // A hidden view only reschedules, so the index does not advance while the view is
                // off screen.
                if (imageView.isShown()) {
                    int imageResource = nextFrameResource();
                    if (listener != null) listener.onFrameChanged(frameIndex);
                    if (currentBitmap != null) {
                        InputStream is = null;
                        try {
                            is = imageView.getResources().openRawResource(imageResource);
                            currentBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                        } catch (Exception e) {
                            // The view still shows the bitmap, so it is dropped, not recycled.
                            e.printStackTrace();
                            currentBitmap = null;
                        } finally {
                            try {
                                if (is != null) is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (currentBitmap != null) {
                            imageView.setImageBitmap(currentBitmap);
                        } else {
                            imageView.setImageResource(imageResource);
                        }
                    } else {
                        // After a failed decode currentBitmap stays null, so every later frame is
                        // set from its resource id instead.
                        imageView.setImageResource(imageResource);
                    }
                }
            }
        };
        handler.post(action);
    }

    public synchronized void stop() {
        // Takes effect at the next tick, which reports onFinished. The callback already scheduled
        // is not removed.
        running = false;
    }

}
