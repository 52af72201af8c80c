package com.TelbeVel.SecurityActivity;

/**
 * Opens the warning prompt with the message the listener was built with.
 */
class ShowWarningRunnable implements Runnable {
    final DismissClickListener listener;

    ShowWarningRunnable(DismissClickListener paramString) {
        listener = paramString;
    }

    public void run()
    {
        listener.activity.showWarning(listener.message);
    }
}
