/*
 * Shows the result screen for the product held in AppGlobals. The product image is scaled to fit
 * the display, and the product's name or logo and its local HTML are shown. A chain of yes/no
 * snackbars runs before the bottom button bar appears. The chain goes from showInfoSnackbar to
 * ShowWarningClickListener, then ShowWarningRunnable, then showWarningSnackbar, and back again;
 * the snackbar fields hold the one snackbar on screen. AppGlobals carries the product, the
 * infoConfirmed flag, the float button position and activityClass. onCreate needs
 * AppGlobals.initialized to be set, or it sends the user to InitialLogoActivity. Leaving uses the
 * scanner button or Back for TouchActivity, settings for SettingActivity and the float button for
 * CompanyWebActivity, and each finishes this activity.
 */
package com.TelbeVel.SecurityActivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.DragFloatActionButton;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class KeyInPutShowActivity extends Activity {

    /**
     * Set to this activity in onCreate and passed to EventLogger.
     */
    private Context activityContext;

    private WebView webView;

    /**
     * Created once per instance, so the single postScale in onCreate is the only scale it holds.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Filled with the default display's size by getMetrics before the fit scale is worked out.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private ImageView sourceImage;
    private TextView enterpriseText;

    private ImageButton productButton;
    private ImageButton correspondenceButton;
    private ImageButton scannerButton;
    private ImageButton settingButton;

    private ImageView enterpriseLogo;

    /**
     * Package-visible so ShowWarningClickListener can dismiss and clear snackbar directly. Each
     * snackbar field holds at most one live snackbar, and the old one is dismissed before a new
     * one is made.
     */
    LinearLayout bottomLayout;
    DragFloatActionButton dragButton;
    Snackbar snackbar = null;
    Snackbar warningSnackbar = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the framework rejects window feature
        // requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyinputshow_layout);
        activityContext = this;

        Intent intent;

        // When AppGlobals.initialized is false, no view is wired and the activity redirects to
        // InitialLogoActivity at once. All view fields then stay null.
        if (AppGlobals.initialized) {
            EventLogger.log("hook", activityContext);

            String language = this.getResources().getConfiguration().locale.getLanguage();
            String country = this.getResources().getConfiguration().locale.getCountry();
            webView = findViewById(R.id.webViewPage);

            sourceImage = findViewById(R.id.imgSource);
            enterpriseText = findViewById(R.id.txtEnterPrise);
            productButton = findViewById(R.id.btnProduct);
            correspondenceButton = findViewById(R.id.btnCorrespondence);
            scannerButton = findViewById(R.id.btnScanner);
            settingButton = findViewById(R.id.btnSetting);
            enterpriseLogo = findViewById(R.id.imgEnterpriseName);

            // Each button starts with its unpressed drawable, and the touch listeners swap in the
            // pressed drawable while the button is held.
            productButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.product_ca_120x120_cn));
            correspondenceButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chang_cb_120x120_cn));
            scannerButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.back_cb_120x120_cn));
            settingButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.esystem_sb_400x240_cn));

            // The touch listeners return false, so the click listeners still receive the tap after
            // the drawable swap.
            scannerButton.setOnClickListener(scannerClickListener);
            scannerButton.setOnTouchListener(scannerTouchListener);
            settingButton.setOnClickListener(settingClickListener);
            settingButton.setOnTouchListener(settingTouchListener);

            String fileURL = this.getString(R.string.habdleview) + ApiKeys.getServiceCode() + "/" + AppGlobals.getProduct().labelNo;

            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts can reach the bridge as javaInterface; only its @JavascriptInterface
            // members are callable from them.
            webView.addJavascriptInterface(new JavaScriptBridge(this), "javaInterface");
            webView.setWebChromeClient(new WebChromeClient());
            // Link taps in the page go to ExternalLinkWebViewClient and open outside this WebView.
            webView.setWebViewClient(new ExternalLinkWebViewClient());

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The image must be non-null here. A zero dimension makes its ratio Infinity, so
            // Math.min picks the other ratio.
            int imageHeight = AppGlobals.getProduct().image.getHeight();
            int imageWidth = AppGlobals.getProduct().image.getWidth();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int targetHeight = displayMetrics.heightPixels;

            int targetWidth = displayMetrics.widthPixels;

            // Example: a 1080x1920 display and a 540x1280 image give scaleW 2.0 and scaleH 1.5.
            // The scale is then 1.5, so the image becomes 810x1920 and fits both ways.
            float scaleW = (float) targetWidth / (float) imageWidth;
            float scaleH = (float) targetHeight / (float) imageHeight;
            float scale = Math.min(scaleW, scaleH);

            imageMatrix.postScale(scale, scale);
            sourceImage.setImageMatrix(imageMatrix);
            sourceImage.setImageBitmap(AppGlobals.getProduct().image);

            enterpriseText.setText(AppGlobals.getProduct().enterpriseName);
            // The HTML is rendered from the product's string rather than fetched, with about:blank
            // as its base URL.
            webView.loadDataWithBaseURL("about:blank", AppGlobals.getProduct().localHtml, "text/html", "UTF-8", null);

            // A logo bitmap, when present, takes the place of the enterprise name text.
            if (AppGlobals.getProduct().image1 != null) {
                enterpriseLogo.setImageBitmap(AppGlobals.getProduct().image1);
                enterpriseLogo.setVisibility(View.VISIBLE);
                enterpriseText.setVisibility(View.GONE);

            } else {
                enterpriseLogo.setVisibility(View.GONE);
                enterpriseText.setVisibility(View.VISIBLE);
                enterpriseText.setText(AppGlobals.getProduct().enterpriseName);
            }

            bottomLayout = findViewById(R.id.linearLayoutBotton);
            // AppGlobals.infoConfirmed is set once the user confirms the information_done step. If it
            // is already set, the bar shows immediately. Otherwise the confirmation flow starts,
            // and the bar is only shown from the snackbar's Yes handler.
            if (AppGlobals.infoConfirmed) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
            if (!AppGlobals.infoConfirmed) {
                showInfoSnackbar(getString(R.string.question_compare_keyin));
            }

            dragButton = findViewById(R.id.img_btn);
            // The bitmap is set before the visibility check, so it may be null here.
            dragButton.setImageBitmap(AppGlobals.getProduct().lab05BtnImg);

            // The float button becomes visible only with a non-empty webUrl and a bitmap.
            // webUrl must not be null. Nothing here hides the button, so otherwise it keeps
            // its layout visibility.
            if (!AppGlobals.getProduct().webUrl.equals("") && !(AppGlobals.getProduct().lab05BtnImg == null)) {
                dragButton.setVisibility(View.VISIBLE);
            }

            // The button is placed at the coordinates held in AppGlobals.
            dragButton.setX(AppGlobals.floatButtonX);
            dragButton.setY(AppGlobals.floatButtonY);

            dragButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The float button opens CompanyWebActivity and closes this screen.
                    Intent intent = new Intent();
                    intent.setClass(KeyInPutShowActivity.this, CompanyWebActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

        } else {
            intent = new Intent();
            intent.setClass(this, InitialLogoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Both snackbars are dismissed and their references dropped, so none stays on screen or
        // keeps pointing into this activity after it is destroyed.
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }
        if (warningSnackbar != null) {
            if (warningSnackbar.isShown()) {
                warningSnackbar.dismiss();
            }
            warningSnackbar = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces any current info snackbar with a custom yes/no one. The step is identified by
     * comparing text with R.string.information_done. For any other message, Yes moves to
     * information_done and No opens the warning snackbar. For information_done, No is hidden and
     * Yes sets infoConfirmed and shows the bottom bar.
     */
    private void showInfoSnackbar(final String message) {
        // Any info snackbar already shown is dismissed first, so only one stays on screen at a
        // time.
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }
        // LENGTH_INDEFINITE keeps the snackbar up until a button handler dismisses it. It is
        // attached to the R.id.snackbar view.
        snackbar = Snackbar.make(findViewById(R.id.snackbar), "", Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        // A fully transparent background leaves only the inflated custom view visible.
        snackbarView.setBackgroundColor(Color.parseColor("#00000000"));

        // The built-in text view is sized, but its text stays empty; the message goes into tv_text
        // of the custom view.
        TextView text = snackbarView.findViewById(R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        LayoutInflater inflater = LayoutInflater.from(snackbarView.getContext());
        View customSnackView = inflater.inflate(R.layout.snackbar_addview, null);

        ((Snackbar.SnackbarLayout) snackbarView).addView(customSnackView, 0);

        TextView tvText = snackbarView.findViewById(R.id.tv_text);
        tvText.setText(message);

        Button btnNo = snackbarView.findViewById(R.id.btn_no);

        // Trace: first comes question_compare_keyin, where No shows the warning and Yes calls this
        // method again with information_done. In that second snackbar No is gone and Yes sets
        // infoConfirmed.
        if (message.equals(getString(R.string.information_done))) {
            btnNo.setVisibility(View.GONE);
        } else {
            btnNo.setOnClickListener(new ShowWarningClickListener(this, message));
        }
        Button btnYes = snackbarView.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current snackbar is cleared before any recursive call, so Yes replaces the
                // snackbar instead of stacking a second one.
                if (snackbar != null) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    snackbar = null;
                }
                if (message.equals(getString(R.string.information_done))) {
                    AppGlobals.infoConfirmed = true;
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    showInfoSnackbar(getString(R.string.information_done));
                }
            }
        });
        snackbar.show();
    }

    /**
     * ShowWarningRunnable calls this on the UI thread. message is the info text to go back to if
     * the user answers No.
     */
    final void showWarningSnackbar(final String message) {
        if (warningSnackbar != null) {
            if (warningSnackbar.isShown()) {
                warningSnackbar.dismiss();
            }
            warningSnackbar = null;
        }
        // Like the info snackbar, it stays until a button dismisses it and uses a transparent
        // background around the warning layout.
        warningSnackbar = Snackbar.make(findViewById(R.id.snackbar), "", Snackbar.LENGTH_INDEFINITE);
        View snackbarView = warningSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#00000000"));

        TextView text = snackbarView.findViewById(R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        LayoutInflater inflater = LayoutInflater.from(snackbarView.getContext());
        View customSnackView = inflater.inflate(R.layout.snackbar_addview_warning, null);

        ((Snackbar.SnackbarLayout) snackbarView).addView(customSnackView, 0);

        TextView tvText = snackbarView.findViewById(R.id.tv_text);

        Button btnNo = snackbarView.findViewById(R.id.btn_no);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }

                // No returns to the info snackbar with the same question, so the confirmation flow
                // starts over from that step.
                showInfoSnackbar(message);

            }
        });
        Button btnYes = snackbarView.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }
                final Intent intent;
                intent = new Intent();
                // Yes leaves for TouchActivity without setting infoConfirmed.
                intent.setClass(KeyInPutShowActivity.this, TouchActivity.class);
                startActivity(intent);
                finish();
            }
        });
        warningSnackbar.show();
    }

    /**
     * Registered on the WebView under the name javaInterface.
     */
    public class JavaScriptBridge {
        public JavaScriptBridge(Context context) {
        }

        @JavascriptInterface
        public void clickOnAndroid() {
        }

        @JavascriptInterface
        public void call() {
        }

        @Override
        @JavascriptInterface
        public String toString() {
            return "";
        }

    }

    /**
     * Both overloads send the URL to openUriExternally. The WebResourceRequest one is only called
     * from API 24, and the String one covers older platforms.
     */
    private class ExternalLinkWebViewClient extends WebViewClient {
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openUriExternally(request.getUrl());
        }

        private boolean openUriExternally(Uri uri) {
            String host = uri.getHost();
            String scheme = uri.getScheme();
            if (uri != null) {
                // Open link in external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the page stays as it is.
                }

                // Returning true stops the WebView from loading the URL itself, even when no app
                // handled it, so the local HTML stays on screen.
                return true;
            }

            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openUriExternally(Uri.parse(url));
        }
    }

    /**
     * The locale is applied before any resources load. The stored "id" index, 0 when unset, must
     * lie within AppGlobals.supportedLocales or the lookup throws.
     */
    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences pref = context.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
        int index = pref.getInt("id", 0);
        super.attachBaseContext(LocaleContextWrapper.wrap(context, AppGlobals.supportedLocales[index]));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent intent;

        // Back opens TouchActivity and finishes this activity, and then the key still goes on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intent = new Intent();
            intent.setClass(this, TouchActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener productClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * The scanned picture in AppGlobals is cleared before returning to TouchActivity.
     */
    private View.OnClickListener scannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The scanned picture is cleared before leaving for TouchActivity.
            AppGlobals.setScannedPicture(null);
            Intent intent = new Intent();
            intent.setClass(KeyInPutShowActivity.this, TouchActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Debug mode is turned on and this class is stored in AppGlobals.activityClass before
            // SettingActivity opens.
            AppGlobals.setDebugMode(true);
            Intent intent;
            AppGlobals.activityClass = KeyInPutShowActivity.class;
            intent = new Intent();
            intent.setClass(KeyInPutShowActivity.this, SettingActivity.class);

            startActivity(intent);
            finish();
        }
    };

    /**
     * On press the pressed drawable is shown, and 200 ms after release the unpressed one comes
     * back.
     */
    private View.OnTouchListener scannerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scannerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_ca_120x120_cn));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // new Handler() binds to the looper of the calling thread, here the UI thread, so
                // the delayed reset runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scannerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_cb_120x120_cn));
                    }
                }, 200L);
            }

            return false;
        }
    };

    /**
     * Same pattern as the scanner button, using setBackgroundResource with the settings drawables.
     */
    private View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                settingButton.setBackgroundResource(R.drawable.esystem_sa_400x240_cn);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingButton.setBackgroundResource(R.drawable.esystem_sb_400x240_cn);
                    }
                }, 200L);
            }
            return false;
        }
    };
}
