/*
 * Shows one info page chosen by SettingActivity. The intent extras give the title and an info id.
 * The id is looked up with QueryClient.queryByInfoId, and each record's infocontent is loaded into
 * the WebView as HTML. Back always returns to SettingActivity, and without AppGlobals.initialized
 * control goes to InitialLogoActivity.
 */
package com.TelbeVel.SecurityActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.data.db.Record;
import com.TelbeVel.SecurityActivity.service.QueryClient;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class SysAboutActivity extends Activity {
    private WebView webViewPage;
    private TextView lbltitle;
    private Context thisActivity;
    private QueryClient queryClient;

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences settings = newBase.getSharedPreferences(
                "language_choice", MODE_PRIVATE);
        int id = settings.getInt("id", 0);

        // Same locale setup as the other screens, using the saved language index.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[id]));
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sysabout_layout);
        thisActivity = this;
        if (AppGlobals.initialized) {
            EventLogger.log("hook", thisActivity);

            webViewPage = findViewById(R.id.webViewPage);
            lbltitle = findViewById(R.id.lbltitle);


            thisActivity = this;
            // getExtras() must not be null; this screen expects the "title" and "position"
            // strings.
            Bundle bundle = this.getIntent().getExtras();
            lbltitle.setText(bundle.getString("title"));

            queryClient = new QueryClient(thisActivity);
            String infoId = bundle.getString("position");
            // Each record reloads the WebView, and each load replaces the one before it. With no
            // records the page stays empty and only the title is set.
            for (Record record : queryClient.queryByInfoId(infoId)) {
                String content = record.getValue("infocontent");
                // The same API 11 to 16 interface removal as in ProductActivity. Here it runs once
                // per record.
                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 17) {
                    try {
                        webViewPage.removeJavascriptInterface("searchBoxJavaBridge_");
                        webViewPage.removeJavascriptInterface("accessibility");
                        webViewPage.removeJavascriptInterface("accessibilityTraversal");
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }

                webViewPage.requestFocus();

                webViewPage.loadDataWithBaseURL("about:blank", content, "text/html", "UTF-8", null);
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(SysAboutActivity.this, InitialLogoActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns to SettingActivity, not to AppGlobals.activityClass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            intent.setClass(SysAboutActivity.this, SettingActivity.class);
            startActivity(intent);
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
