/*
 * Shows one of two legal documents in a WebView, chosen by AppGlobals.showPrivacy. The back button
 * and the Back key both lead to goToNextScreen. The next screen depends on the stored privacyAllow
 * value: SettingActivity once it is "Y", otherwise InitialLogoActivity. attachBaseContext sets the
 * locale from the language_choice preference before any layout is inflated.
 */
package com.TelbeVel.SecurityActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

/**
 * Shows the privacy policy or the service agreement. It loads the remote page first and falls back
 * to the bundled asset copy on error. Without AppGlobals.initialized it redirects to
 * InitialLogoActivity.
 */
public class PrivacyActivity extends AppCompatActivity {
    Button backButton;
    TextView titleView;
    WebView contentWebView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView, because window features can't be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_layout);
        context = this;

        String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();

        if (AppGlobals.initialized) {
            EventLogger.log("hook", context);

            backButton = findViewById(R.id.button_back);
            // The button darkens on press and lightens on release. Every branch returns false, so
            // the click listener still gets the tap.
            backButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        backButton.setBackgroundColor(Color.parseColor("#424242"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        backButton.setBackgroundColor(Color.parseColor("#646464"));
                    } else {
                        return false;
                    }
                    return false;
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextScreen();
                }
            });
            titleView = findViewById(R.id.textview_title);
            // AppGlobals.showPrivacy picks the document: true gives the privacy policy, false the
            // service agreement. The title, remote URL and asset fallback all follow this same
            // flag and must be kept in step.
            titleView.setText(AppGlobals.showPrivacy ? "隐私权政策" : "服务协议");
            contentWebView = findViewById(R.id.webview_content);
            // LOAD_NO_CACHE fetches the remote page fresh each time. Without a network the load
            // fails, and the error handler switches to the bundled copy.
            contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            contentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // This overload takes a WebResourceRequest, which the platform only calls from
                    // API level 23.
                    super.onReceivedError(view, request, error);
                    // On a load error of the page itself the bundled copy of the same document
                    // replaces the remote one.
                    if (request.isForMainFrame()) contentWebView.loadUrl(AppGlobals.showPrivacy ? "file:///android_asset/PrivacyPolicy.html" : "file:///android_asset/ServiceAgreement.html");
                }
            });

            // Errors in subresources of this page are ignored; only a failure of the main frame
            // triggers the asset fallback.
            contentWebView.loadUrl(AppGlobals.showPrivacy ? "https://app.example/portal/PrivacyPolicy.html" : "https://app.example/portal/ServiceAgreement.html");
        } else {
            Intent intent = new Intent();
            intent.setClass(this, InitialLogoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences pref = context.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
        int index = pref.getInt("id", 0);
        // The stored "id" index, 0 when unset, must lie within AppGlobals.supportedLocales or the
        // lookup throws.
        super.attachBaseContext(LocaleContextWrapper.wrap(context, AppGlobals.supportedLocales[index]));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToNextScreen();
            // Returning true consumes the key, so the default Back handling doesn't run after
            // goToNextScreen has already finished this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goToNextScreen() {
        Intent intent;
        // Example: a stored "Y" leads to SettingActivity, while "N", an empty string or any other
        // value leads to InitialLogoActivity. getValue must not return null here.
        if (!ApiKeys.getValue("privacyAllow").equals("Y")) {
            intent = new Intent();
            intent.setClass(PrivacyActivity.this, InitialLogoActivity.class);
        } else {
            intent = new Intent();
            intent.setClass(PrivacyActivity.this, SettingActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
