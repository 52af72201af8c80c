/*
 * Opens the product's web address in an outside viewer as soon as the screen is created, and
 * offers buttons to go back or onward. Back and the last button both return to TouchActivity; only
 * the back key clears the scanned picture first. Next picks the following screen from the product
 * and scan state. Tapping the logo opens the web address again. If AppGlobals is not initialized,
 * the screen goes to InitialLogoActivity instead.
 */
package com.TelbeVel.SecurityActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class CompanyWebActivity extends AppCompatActivity
{
	Button lastButton;
	Button nextButton;
	
	ImageView sgsLogo;
	
	private Context context;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		SharedPreferences localeSharedPreferences = newBase.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
		int localeIndex = localeSharedPreferences.getInt("id", 0);
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[localeIndex]));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.company_web_layout);
		context = this;

		if (AppGlobals.initialized)
		{
			EventLogger.log("hook", context);
			lastButton = findViewById(R.id.button_last);
			lastButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Unlike back, this keeps the scanned picture set.
					Intent intent = new Intent();
					intent.setClass(CompanyWebActivity.this, TouchActivity.class);
					startActivity(intent);
					CompanyWebActivity.this.finish();
				}
			});

			nextButton = findViewById(R.id.button_next);
			nextButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// Example: with no scanned picture and no image2 this gives
					// KeyInPutShowActivity. Whenever image2 exists, CompanyActivity wins whatever
					// the scan state, and that screen then makes the same scan-based choice after
					// its countdown.
					Class<?> clazz = AppGlobals.getScannedPicture() == null?KeyInPutShowActivity.class:MainActivity.class; 
					clazz = AppGlobals.getProduct().image2 != null?CompanyActivity.class:clazz; 
					intent.setClass(CompanyWebActivity.this, clazz);
					startActivity(intent);
					CompanyWebActivity.this.finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				}
			});

			sgsLogo = findViewById(R.id.imageview_sgs);
			sgsLogo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the same address as the automatic launch below, so the user can reopen
					// it after coming back.
					Uri uri = Uri.parse(AppGlobals.getProduct().webUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			});
            
            // This runs on every creation, so the outside viewer opens at once on top of this
            // screen.
            Uri uri = Uri.parse(AppGlobals.getProduct().webUrl);
            startActivity(new Intent(Intent.ACTION_VIEW,uri));
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(CompanyWebActivity.this, InitialLogoActivity.class);
			startActivity(intent);
			CompanyWebActivity.this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 如果监听到返回按钮按下，则清空结果回调并跳转到TouchActivity。
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The scanned picture is cleared before leaving, so later screens see none. Returning
			// true stops the default back handling.
			AppGlobals.setScannedPicture(null);
			Intent intent = new Intent();
			intent.setClass(CompanyWebActivity.this, TouchActivity.class);
			startActivity(intent);
			CompanyWebActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
