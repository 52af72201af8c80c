/*
 * Handles the No button of the info snackbar. It dismisses and clears the activity's info
 * snackbar, then posts a ShowWarningRunnable to the UI thread to show the warning with the same
 * message.
 */
package com.TelbeVel.SecurityActivity;

import android.view.View;

class ShowWarningClickListener implements View.OnClickListener {

    final KeyInPutShowActivity activity;
    final String message;

    ShowWarningClickListener(KeyInPutShowActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (activity.snackbar != null) {
            if (activity.snackbar.isShown()) {
                activity.snackbar.dismiss();
            }
            activity.snackbar = null;
        }
        activity.runOnUiThread(new ShowWarningRunnable(this));
    }
}
