/*
 * Dismisses the activity's question snackbar, if one is held, and clears the reference. It then
 * posts a ShowWarningRunnable made from this listener to the UI thread. showQuestion attaches this
 * listener to the No button, passing the question text.
 */
package com.TelbeVel.SecurityActivity;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final MainActivity activity;
    final String message;

    DismissClickListener(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void onClick(View v) {
        if (activity.questionSnackbar != null) {
            if (activity.questionSnackbar.isShown()) {
                activity.questionSnackbar.dismiss();
            }
            activity.questionSnackbar = null;
        }

        activity.runOnUiThread(new ShowWarningRunnable(this));
    }
}
