/*
 * Screen that plays a one-shot frame animation and asks a yes/no question in an indefinite
 * snackbar. Yes opens ScannerActivity and finishes this screen. No swaps the question for a
 * warning snackbar, whose buttons either bring the question back or end the process. questionBar
 * and warningBar hold the bars being shown, and every path dismisses and nulls the old bar before
 * replacing it, onDestroy included. The saved locale is applied in attachBaseContext before
 * onCreate loads any strings, and onCreate sends the user to InitialLogoActivity when AppGlobals
 * is not initialized.
 */
package com.TelbeVel.SecurityActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.FrameAnimator;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class TouchActivity extends Activity {
	private ImageView animalView;
	private Context context;
	/**
	 * Fourteen durations of 800 ms each, 11,200 ms in all, passed to FrameAnimator with the touch
	 * image array.
	 */
	private static  final int[] frameDurations={800,800,800,800,800,800,800,800,800,800,800
			,800
			,800,800};
	
	FrameAnimator animator;

	/**
	 * Package-visible so ShowWarningListener can dismiss and clear it before the warning appears.
	 */
	Snackbar questionBar = null;
	Snackbar warningBar = null;

	private void setupAnimation() {
		animalView = findViewById(R.id.imageView_animal);
		animalView.setVisibility(View.VISIBLE);
		
		animator = new FrameAnimator(this, animalView, R.array.image_touch_resources, frameDurations);
		// Played once rather than repeated.
		animator.setLoop(false);
		animator.start();
	}


	private void showQuestion(final String text){
		if(questionBar != null){
			if(questionBar.isShown())
				questionBar.dismiss();
			questionBar = null;
		}
		
		// The bar's own text is empty and its background transparent. The inflated layout holds
		// the question and both buttons, and it is added at index 0, ahead of the default text
		// view.
		questionBar = Snackbar.make(findViewById(R.id.snackbar), "", Snackbar.LENGTH_INDEFINITE);
		View snackbarView = questionBar.getView();
		snackbarView.setBackgroundColor(Color.parseColor("#00000000"));
		TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)snackbarView;
		LayoutInflater inflater = LayoutInflater.from(snackbarView.getContext());
		View addView = inflater.inflate( R.layout.snackbar_addview, null );
		snackbarLayout.addView( addView, 0 );
		((TextView) snackbarView.findViewById(R.id.tv_text)).setText(text);
		((Button) snackbarView.findViewById(R.id.btn_no)).setOnClickListener(new ShowWarningListener(this, text));
		((Button) snackbarView.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				// Clears the bar before leaving, so onDestroy finds nothing left to dismiss.
				if(questionBar != null){
					if(questionBar.isShown())
						questionBar.dismiss();
					questionBar = null;
				}
				
				Intent intent = new Intent();
				intent.setClass(TouchActivity.this, ScannerActivity.class);
				startActivity(intent);
				// Finishing removes this screen, so going back from the scanner does not return
				// here; the transition is set after startActivity.
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
			
		});
		
		questionBar.show();
	}
		
	final void showWarning(final String question){
		if(warningBar != null){
			if(warningBar.isShown())
				warningBar.dismiss();
			warningBar = null;
		}

		// Built like the question bar but from the warning layout. Its no button reopens the
		// question with the same text, and its yes button is relabelled as close.
		warningBar = Snackbar.make(findViewById(R.id.snackbar), "", Snackbar.LENGTH_INDEFINITE);
		View snackbarView = warningBar.getView();
		snackbarView.setBackgroundColor(Color.parseColor("#00000000"));
		TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)snackbarView;
		LayoutInflater inflater = LayoutInflater.from(snackbarView.getContext());
		View addView = inflater.inflate( R.layout.snackbar_addview_warning, null );
		snackbarLayout.addView( addView, 0 );
		TextView warning = snackbarView.findViewById(R.id.tv_text);
		((Button) snackbarView.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(warningBar != null){
					if(warningBar.isShown())
						warningBar.dismiss();
					warningBar = null;
				}
				showQuestion(question);
			}
		});
		
		Button close = snackbarView.findViewById(R.id.btn_yes);
		close.setText(getString(R.string.answer_close));
		close.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				if(warningBar != null){
					if(warningBar.isShown())
						warningBar.dismiss();
					warningBar = null;
				}
				
				// Ends the whole process rather than only finishing this activity.
				System.exit(0);
			}
		});
		warningBar.show();		
	}

	
	@Override
	protected void attachBaseContext(Context newBase) {
		// With no saved choice the id defaults to 0, so the first entry of
		// AppGlobals.supportedLocales is used. This runs before onCreate, so every resource loaded
		// later follows that locale.
		int id = newBase.getSharedPreferences(
				"language_choice", MODE_PRIVATE).getInt(
				"id", 0);
		Context context = LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[id]);
		super.attachBaseContext(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.touch_layout);
		
		context = this;
		final String language = context.getResources().getConfiguration().locale
				.getLanguage();
		final String country = context.getResources().getConfiguration().locale
				.getCountry();

		if (AppGlobals.initialized) { 
			EventLogger.log("hook", TouchActivity.this);
			// Reset each time this screen opens with initialized globals.
			AppGlobals.infoConfirmed = false;	
			setupAnimation();
			showQuestion(getString(R.string.question_touch));	
		}else{
			// Without initialized globals the user is sent to InitialLogoActivity, and this screen
			// finishes with no animation or question.
			Intent intent = new Intent();
			intent.setClass(TouchActivity.this, InitialLogoActivity.class);
			startActivity(intent);
			finish();	
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Dismisses any bar still showing so it does not outlive the activity.
		if(questionBar != null){
			if(questionBar.isShown())
				questionBar.dismiss();
			questionBar = null;
		}

		if(warningBar != null){
			if(warningBar.isShown())
				warningBar.dismiss();
			warningBar = null;
		}
		super.onDestroy();
	}
	
	
	// a second back press within two seconds exits the app
	boolean backPressed =false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (backPressed) 
				System.exit(0);
			backPressed = true;
			Toast.makeText(getApplication(), getString(R.string.dialog_processback), Toast.LENGTH_SHORT).show();
			// Clears the flag after 2000 ms, so presses further apart than that only show the
			// toast again.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					backPressed=false;
				}
			}, 2000);
			// Consuming the back key keeps the activity from finishing on the first press; other
			// keys fall through to the default handling.
			return true;  	
		}
		return super.onKeyDown(keyCode, event);
	}

}
