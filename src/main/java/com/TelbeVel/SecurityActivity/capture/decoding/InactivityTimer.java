/*
 * Posts a delayed finish() of the activity on the main looper and keeps at most one such post
 * pending, replacing it on every onActivity call.
 */
package com.TelbeVel.SecurityActivity.capture.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without a scan. The countdown starts when the timer is
 * made; onActivity() starts it again and shutdown() cancels it.
 */
public final class InactivityTimer {

    /**
     * 5 * 60 * 1000 = 300000 ms; the L suffix makes the product a long.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        // Removing first means repeated calls push the deadline back instead of queuing several
        // finishers.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
