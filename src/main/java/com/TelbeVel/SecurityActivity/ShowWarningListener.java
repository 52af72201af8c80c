/*
 * Handles the "no" answer to the touch question. It dismisses and clears the activity's question
 * bar, then has ShowWarningTask show the warning for the same message on the UI thread.
 */
package com.TelbeVel.SecurityActivity;

import android.view.View;

class ShowWarningListener implements View.OnClickListener{
	final TouchActivity activity;
	final String message;
	
	ShowWarningListener(final TouchActivity activity, final String message){
		this.activity = activity;
		this.message = message;
	}
	
	public void onClick(View v){
		if(activity.questionBar != null){
			if(activity.questionBar.isShown())
				activity.questionBar.dismiss();
			activity.questionBar = null;
		}
		
		activity.runOnUiThread(new ShowWarningTask(this));
	}
}
