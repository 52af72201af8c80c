/*
 * Runnable that shows the warning with the listener's message through the listener's activity;
 * ShowWarningListener posts it with runOnUiThread.
 */
package com.TelbeVel.SecurityActivity;

class ShowWarningTask implements Runnable{
	final ShowWarningListener listener;
	
	ShowWarningTask(final ShowWarningListener listener){
		this.listener = listener;
	}
	
	public void run(){
		listener.activity.showWarning(listener.message);
	}
}
