package com.TelbeVel.SecurityActivity;

/**
 * Shows the warning snackbar for the listener's message when run on the UI thread.
 */
class ShowWarningRunnable implements Runnable {

    final ShowWarningClickListener clickListener;

    ShowWarningRunnable(ShowWarningClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.activity.showWarningSnackbar(clickListener.message);
    }
}
