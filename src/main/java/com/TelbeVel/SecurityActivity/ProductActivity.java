/*
 * Shows the current product result held in AppGlobals: the enterprise name as an image or as text,
 * the product's HTML in a WebView, and a draggable button that leads to CompanyWebActivity.
 * onCreate does all setup in one pass, but only when AppGlobals.initialized is true; otherwise it
 * hands control to InitialLogoActivity. Until the user confirms the indefinite Snackbar, the
 * bottom button bar keeps the visibility the layout gives it. Confirming sets
 * AppGlobals.infoConfirmed, so later instances show the bar at once. The bottom buttons replace
 * this screen with MainActivity, TouchActivity or SettingActivity, and their touch listeners swap
 * pressed and normal backgrounds around each click.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.DragFloatActionButton;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

/**
 * Product result screen. Everything it shows comes from AppGlobals.getProduct(), which must hold
 * a result before this activity is created.
 */
public class ProductActivity extends Activity {
    private ImageButton btnProduct;
    private ImageButton btnCorrespondence;
    private ImageButton btnScanner;
    private ImageButton btnSetting;
    private TextView txtTitle;
    private WebView webViewPage;

    {
        new Matrix();
    }

    private DisplayMetrics metrics = new DisplayMetrics();
    private ImageView imgEnterpriseName;
    /**
     * Bottom button bar. It is made visible once AppGlobals.infoConfirmed is true, either in
     * onCreate or from the Snackbar's confirm button.
     */
    LinearLayout linearLayoutBotton;
    /**
     * The Snackbar this screen currently owns, or null. showSnackbar, its yes button and onDestroy
     * all dismiss it and clear this field, so at most one is kept.
     */
    Snackbar snackbar = null;
    /**
     * Floating button whose position is restored from AppGlobals.floatButtonX and floatButtonY on
     * every creation.
     */
    DragFloatActionButton imgButton;
    private Context thisActivity;

    /**
     * 顯示提示訊息，使用者按下確認後顯示底部功能列
     * @param message 要顯示的提示文字
     */
    private void showSnackbar(String message) {
        // An earlier Snackbar is dismissed and dropped first, so repeated calls do not stack
        // indefinite bars.
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
            snackbar = null;
        }

        // The built-in text is empty because the message goes into the inflated layout.
        // LENGTH_INDEFINITE keeps the bar up until the yes button or onDestroy dismisses it.
        snackbar = Snackbar.make(findViewById(R.id.snackbar), "", Snackbar.LENGTH_INDEFINITE);

        /* 呼叫getView()與宣告view一樣，皆為取得原Snackbar的view，做後續改動 */
        View snackbarView = snackbar.getView();

        // Fully transparent, so only the inflated custom layout is visible.
        snackbarView.setBackgroundColor(Color.parseColor("#00000000"));

        TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        /* 利用inflate的方式，將自己要的佈局塞進原Snackbar的view */
        ((Snackbar.SnackbarLayout) snackbarView).addView(
                LayoutInflater.from(snackbarView.getContext())
                        .inflate(R.layout.snackbar_addview, null), 0);

        // The message is placed in the custom layout's text view, not in the Snackbar's own text.
        TextView tvText = snackbarView.findViewById(R.id.tv_text);
        tvText.setText(message);

        // The no button is hidden, so confirming is the only way to dismiss the bar from within
        // it.
        Button btnNo = snackbarView.findViewById(R.id.btn_no);
        btnNo.setVisibility(View.GONE);

        Button btnYes = snackbarView.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dismiss-and-clear step as at the top of showSnackbar, so the field does not
                // keep a dismissed bar.
                if (snackbar != null) {
                    if (snackbar.isShown())
                        snackbar.dismiss();
                    snackbar = null;
                }
                // The flag is global, so a later onCreate shows the bar directly and skips this
                // Snackbar.
                AppGlobals.infoConfirmed = true;
                linearLayoutBotton.setVisibility(View.VISIBLE);
            }
        });


        /* Snackbar上下左右留20px外距 */
        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) params).setMargins(20, 20, 20, 20);
        // The margins are raw pixels, not dp. On a denser screen the same 20 gives a visibly
        // smaller gap.
        snackbarView.setLayoutParams(params);

        snackbar.show(); //顯示Snackbar
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language index, defaulting to 0, and wraps the base context with that
        // locale before resources are loaded. The index must be a valid position in
        // AppGlobals.supportedLocales.
        SharedPreferences settings = newBase.getSharedPreferences(
                "language_choice", MODE_PRIVATE);
        int id = settings.getInt("id", 0);

        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[id]));
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Android window API requires this call before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_layout);
        thisActivity = this;
        // Without AppGlobals.initialized the screen is not set up at all and control goes back to
        // InitialLogoActivity. The view fields then stay null.
        if (AppGlobals.initialized) {
            // Records a "hook" event through EventLogger for this screen.
            EventLogger.log("hook", thisActivity);
            String language = thisActivity.getResources().getConfiguration().locale.getLanguage();
            String country = thisActivity.getResources().getConfiguration().locale.getCountry();


            btnProduct = findViewById(R.id.btnProduct);

            btnCorrespondence = findViewById(R.id.btnCorrespondence);
            btnScanner = findViewById(R.id.btnScanner);
            btnSetting = findViewById(R.id.btnSetting);

            txtTitle = findViewById(R.id.txtTitle);
            webViewPage = findViewById(R.id.webViewPage);
            ImageView imgSource = findViewById(R.id.imgSource);
            imgEnterpriseName = findViewById(R.id.imgEnterpriseName);

            // Three of the buttons get both a click and a touch listener. The touch listeners
            // return false, so the click still fires after the background swap.
            btnProduct.setOnClickListener(btnProductClickListener);
            btnCorrespondence.setOnClickListener(btnCorrespondenceClickListener);
            btnCorrespondence.setOnTouchListener(btnCorrespondenceTouchListener);
            btnScanner.setOnClickListener(btnScannerClickListener);
            btnScanner.setOnTouchListener(btnScannerTouchListener);
            btnSetting.setOnClickListener(btnSettingClickListener);
            btnSetting.setOnTouchListener(btnSettingTouchListener);

            // Only on API 11 to 16, these named JavaScript interfaces are removed before the
            // page's own bridge is added. Any failure is printed and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    webViewPage.removeJavascriptInterface("searchBoxJavaBridge_");
                    webViewPage.removeJavascriptInterface("accessibility");
                    webViewPage.removeJavascriptInterface("accessibilityTraversal");
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            webViewPage.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach JsBridge under the name javaInterface.
            webViewPage.addJavascriptInterface(new JsBridge(ProductActivity.this), "javaInterface");
            webViewPage.setWebChromeClient(new WebChromeClient());
            // LinkWebViewClient hands every clicked link to an external app instead of loading it
            // here.
            webViewPage.setWebViewClient(new LinkWebViewClient());

            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The product's image must be non-null here, because its size is read directly.
            float imageHeight = AppGlobals.getProduct().image.getHeight();
            float imageWidth = AppGlobals.getProduct().image.getWidth();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float screenWidth = metrics.widthPixels;
            float screenHeight = metrics.heightPixels;
            float scaleW = screenWidth / imageWidth;
            float scaleH = screenHeight / imageHeight;
            // The smaller ratio fits the image to the screen. Example: a 1080x1920 screen and a
            // 540x1280 image give scaleW 2.0 and scaleH 1.5, so scale is 1.5.
            float scale = Math.min(scaleW, scaleH);

            // localHtml is loaded as a string with about:blank as the base, so relative links in
            // it have no server to resolve against.
            webViewPage.loadDataWithBaseURL("about:blank", AppGlobals.getProduct().localHtml, "text/html", "UTF-8", null);

            // A non-null image1 replaces the text title; otherwise enterpriseName is shown as
            // text.
            if(AppGlobals.getProduct().image1!=null)
            {
                imgEnterpriseName.setImageBitmap(AppGlobals.getProduct().image1);
                imgEnterpriseName.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.GONE);
            }
            else
            {
                imgEnterpriseName.setVisibility(View.GONE);
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(AppGlobals.getProduct().enterpriseName);
            }

            // btnProduct gets its ca drawable, which the other buttons show only while pressed.
            // The others start on their cb or sb drawables.
            btnProduct.setBackgroundDrawable(getResources().getDrawable(R.drawable.product_ca_120x120_cn));
            btnCorrespondence.setBackgroundDrawable(getResources().getDrawable(R.drawable.chang_cb_120x120_cn));
            btnScanner.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_cb_120x120_cn));
            btnSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.esystem_sb_400x240_cn));

            linearLayoutBotton = findViewById(R.id.linearLayoutBotton);

            // These two checks are exclusive: a confirmed user sees the bar immediately, and an
            // unconfirmed one gets the Snackbar first.
            if (AppGlobals.infoConfirmed) {
                linearLayoutBotton.setVisibility(View.VISIBLE);
            }

            if (!AppGlobals.infoConfirmed) {
                showSnackbar(getString(R.string.information_done));
            }
            imgButton = findViewById(R.id.img_btn);
            imgButton.setImageBitmap(AppGlobals.getProduct().lab05BtnImg);

            // Shown only when there is both a non-empty webUrl and an icon. webUrl must
            // not be null. Otherwise the visibility from the layout is left as it is.
            if(!AppGlobals.getProduct().webUrl.equals("") && AppGlobals.getProduct().lab05BtnImg!=null)
            {
                imgButton.setVisibility(View.VISIBLE);
            }
            // Applied on every creation, whether or not the button was made visible above.
            imgButton.setX(AppGlobals.floatButtonX);
            imgButton.setY(AppGlobals.floatButtonY);

            imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces this screen with CompanyWebActivity. The transition is overridden
                    // after finish so the slide animation applies to this switch.
                    Intent intent = new Intent();
                    intent.setClass(ProductActivity.this, CompanyWebActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            });
        } else {
            // Not initialized: control goes to InitialLogoActivity and this instance finishes
            // without touching any view field.
            Intent intent = new Intent();
            intent.setClass(ProductActivity.this, InitialLogoActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * A click on the product button has no effect.
     */
    private View.OnClickListener btnProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private View.OnClickListener btnCorrespondenceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While isKeyIn() is true, the user stays here with a toast. Otherwise this screen
            // is replaced by MainActivity.
            if (AppGlobals.isKeyIn()) {
                Toast.makeText(ProductActivity.this, "尚未拍照對應相片,請先重新掃描後再行對應！", Toast.LENGTH_SHORT).show();

            } else {
                Intent intent = new Intent();
                intent.setClass(ProductActivity.this, MainActivity.class);
                startActivity(intent);

                finish();
            }
        }
    };

    private View.OnClickListener btnScannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the stored scanned picture in AppGlobals before TouchActivity takes over.
            AppGlobals.setScannedPicture(null);

            Intent intent = new Intent();
            intent.setClass(ProductActivity.this, TouchActivity.class);
            startActivity(intent);

            finish();
        }
    };

    private View.OnClickListener btnSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Records this class in AppGlobals.activityClass, which SettingActivity's back button
            // and back key use to return here.
            AppGlobals.setDebugMode(false);
            AppGlobals.activityClass = ProductActivity.class;

            Intent intent = new Intent();
            intent.setClass(ProductActivity.this, SettingActivity.class);
            startActivity(intent);

            finish();
        }
    };

    private View.OnTouchListener btnCorrespondenceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // On ACTION_DOWN the pressed drawable is shown. On ACTION_UP the normal drawable is
            // restored after 200 ms, so the pressed look stays briefly visible. Returning false
            // lets the click listener run.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnCorrespondence.setBackgroundResource(R.drawable.chang_ca_120x120_cn);

                    break;
                case MotionEvent.ACTION_UP:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnCorrespondence.setBackgroundResource(R.drawable.chang_cb_120x120_cn);
                        }
                    }, 200);
                    break;
            }
            return false;
        }
    };


    /**
     * Same pressed/normal swap as btnCorrespondenceTouchListener, using the back_ca and back_cb
     * drawables.
     */
    private View.OnTouchListener btnScannerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnScanner.setBackgroundResource(R.drawable.back_ca_120x120_cn);

                    break;
                case MotionEvent.ACTION_UP:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnScanner.setBackgroundResource(R.drawable.back_cb_120x120_cn);
                        }
                    }, 200);
                    break;
            }
            return false;
        }
    };


    /**
     * Same swap pattern, using the esystem_sa and esystem_sb drawables.
     */
    private View.OnTouchListener btnSettingTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnSetting.setBackgroundResource(R.drawable.esystem_sa_400x240_cn);

                    break;
                case MotionEvent.ACTION_UP:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnSetting.setBackgroundResource(R.drawable.esystem_sb_400x240_cn);
                        }
                    }, 200);
                    break;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always leads to MainActivity and finishes this screen, whatever screen came
        // before it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            intent.setClass(ProductActivity.this, MainActivity.class);
            startActivity(intent);

            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismisses an open indefinite Snackbar so it is not left tied to a finished activity.
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroy();
    }

    /* An instance of this class will be registered as a JavaScript interface */
    public class JsBridge {
        /**
         * The context argument is not stored.
         */
        public JsBridge(Context context) {
        }

        /**
         * The web page can call this method and call() through javaInterface. Both have empty
         * bodies, so such calls do not change the activity.
         */
        @JavascriptInterface
        public void clickOnAndroid() {//点击方法，在web端会调用这个方法
        }

        @JavascriptInterface
        public void call() {
        }

        /**
         * Exposed to scripts as well, and returns an empty string.
         */
        @Override
        @JavascriptInterface
        public String toString() {
            return "";
        }
    }

    /* 網頁中的連結一律交給外部應用程式開啟 */
    private class LinkWebViewClient extends WebViewClient {
        /**
         * Any non-null Uri becomes an ACTION_VIEW intent, and the method returns true so the
         * WebView never navigates by itself. It returns false only for a null Uri.
         */
        private boolean openExternal(Uri uri) {
            uri.getHost();
            uri.getScheme();
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the page stays as it is.
                }
                return true;
            }
            return false;
        }

        /**
         * Used on API 24 and above, where the request carries a parsed Uri.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openExternal(request.getUrl());
        }

        /**
         * The older string overload parses the URL first, then takes the same path.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openExternal(Uri.parse(url));
        }
    }
}
