/*
 * Runnable with two sources. Built from a ShowWarningClickListener, it calls showWarningSnackbar
 * on that listener's activity with its message. Built from a DismissClickListener, it calls
 * showWarning on that listener's activity instead.
 */
package com.TelbeVel.SecurityActivity;

class ShowWarningRunnable implements Runnable {

    final ShowWarningClickListener clickListener;
    final DismissClickListener listener;

    ShowWarningRunnable(ShowWarningClickListener clickListener) {
        this.clickListener = clickListener;
        this.listener = null;
    }

    ShowWarningRunnable(DismissClickListener listener) {
        this.clickListener = null;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.activity.showWarning(listener.message);
            return;
        }
        clickListener.activity.showWarningSnackbar(clickListener.message);
    }
}
