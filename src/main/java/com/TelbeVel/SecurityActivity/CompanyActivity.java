/*
 * Shows the product's company screen, using the name image when the product has one and the name
 * text otherwise, plus a logo, then moves on by itself after a countdown. A background thread
 * counts from 5 to 0 and posts each footer update to the main thread through handler. At 0 it
 * opens KeyInPutShowActivity when no scanned picture exists and MainActivity otherwise. Tapping
 * the footer goes there at once. autoNext, shared by the tap handler, onPause and the countdown
 * thread, stops the countdown from navigating a second time or after the screen is left.
 */
package com.TelbeVel.SecurityActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class CompanyActivity extends AppCompatActivity
{
	TextView titleView;
	TextView footerView;
	ImageView enterpriseNameView;
	ImageView logoView;

	private Context context;
	Thread thread;
	/**
	 * Starts true. It is cleared by a footer tap and by onPause, and checked only at the
	 * countdown's final step.
	 */
	boolean autoNext = true;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		SharedPreferences localeSharedPreferences = newBase.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
		int currentLocalePos = localeSharedPreferences.getInt("id", 0);
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[currentLocalePos]));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.company_layout);
		context = this;

		if (AppGlobals.initialized)
		{
			EventLogger.log("hook", context);
			titleView = findViewById(R.id.txtTitle);
			enterpriseNameView = findViewById(R.id.imgEnterpriseName);
			// The presence of image1 decides between showing the name as an image and showing it
			// as text. Exactly one of the two views is visible.
			if(AppGlobals.getProduct().image1 != null)
			{
				enterpriseNameView.setImageBitmap(AppGlobals.getProduct().image1);
				enterpriseNameView.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.GONE);
			}
			else
			{
				enterpriseNameView.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(AppGlobals.getProduct().enterpriseName);
			}
			logoView = findViewById(R.id.company_logo);
			if (AppGlobals.getProduct().image2 != null)
				logoView.setImageBitmap(AppGlobals.getProduct().image2);
			footerView = findViewById(R.id.content_footer);
			footerView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					autoNext = false;
					Intent intent = new Intent();
					// No scanned picture leads to KeyInPutShowActivity, and a scanned picture
					// leads to MainActivity. The countdown makes the same choice.
					Class<?> clazz = (AppGlobals.getScannedPicture() == null) ? KeyInPutShowActivity.class : MainActivity.class;
					intent.setClass(CompanyActivity.this, clazz);
					startActivity(intent);
					CompanyActivity.this.finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				}
			});
			// The countdown sleeps, so it runs off the main thread. Only runnables posted to
			// handler touch the views.
			thread = new Thread(countDown);
			thread.start();
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(CompanyActivity.this, InitialLogoActivity.class);
			startActivity(intent);
			CompanyActivity.this.finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen, even briefly, cancels the automatic move for good, because nothing
		// sets autoNext back to true.
		autoNext = false;
	}

	/**
	 * Created while the activity is constructed on the main thread, so the posted runnables run
	 * there.
	 */
	Handler handler = new Handler();
	Runnable countDown = new Runnable() 
	{
		@Override
		public void run()
		{
			// i goes 5, 4, 3, 2, 1 and shows "(5)" to "(1)" with a one-second sleep after each.
			// Then i = 0 shows the plain label and may navigate, about five seconds in all.
			for(int i = 5; i >= 0; i--)
			{
				final int secondsLeft = i;
				if(secondsLeft == 0)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							footerView.setText(getString(R.string.aboutbtnskip1));
							if(autoNext)
							{
								Intent intent = new Intent();
								Class<?> clazz = (AppGlobals.getScannedPicture() == null) ? KeyInPutShowActivity.class : MainActivity.class;
								intent.setClass(CompanyActivity.this, clazz);
								startActivity(intent);
								CompanyActivity.this.finish();
								overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
							}
						}
					});
				}
				else
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							footerView.setText(getString(R.string.aboutbtnskip1) + "(" + secondsLeft + ")");
						}
					});
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 如果监听到返回按钮按下，则什么都不做
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true consumes back, so this screen can only be left through the footer or
			// the countdown.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
