/*
 * Robolectric tests that drive the touch animation screen, the settings list, the stored info
 * pages, the guide pager and the privacy documents through clicks, key events and simulated time.
 * They check the views each screen shows and the activity it starts next, using the intent that
 * next returns to open the following screen. Helpers build a settings screen reached from the
 * product screen, click its rows and store info pages, so that the screens meet the same state the
 * app would give them.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.*;
import static com.TelbeVel.SecurityActivity.Screens.idle;
import static com.TelbeVel.SecurityActivity.Screens.next;
import static com.TelbeVel.SecurityActivity.Screens.open;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.data.entity.ContentInfo;
import com.TelbeVel.SecurityActivity.service.CloudClient;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.FrameAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class GuideSettingsScreensTest {
    @Before
    public void reset() {
        // The static globals outlive a single test, so each test resets them before it opens any
        // screen.
        AppGlobals.initialized = true;
        AppGlobals.activityClass = null;
        AppGlobals.showPrivacy = true;
        AppGlobals.reset();
    }

    /**
     * A single Back key-down event, reused for every onKeyDown call in these tests.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Reads the drawable resource the ImageView was created from through Robolectric's drawable
     * shadow, so icons are compared by resource id rather than by pixels.
     */
    static int resId(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void touchPlaysOnceAndAnswersLeadOnOrWarn() {
        TouchActivity a = open(TouchActivity.class, null);
        ImageView animal = a.findViewById(R.id.imageView_animal);
        StringBuilder log = new StringBuilder();
        Bitmap[] frame12 = new Bitmap[1];
        int[] colour12 = new int[1];
        // The listener records every frame index; on the first report of frame 13 it keeps the
        // bitmap then shown and its pixel at (80, 80), read before the new frame is decoded into
        // it.
        a.animator.setListener(new FrameAnimator.FrameListener() {
            public void onFinished() { log.append("end"); }
            public void onFrameChanged(int i) {
                log.append(i).append(',');
                if (i != 13 || frame12[0] != null) return;
                frame12[0] = ((BitmapDrawable) animal.getDrawable()).getBitmap(); // frame 12 is still shown
                colour12[0] = frame12[0].getPixel(80, 80);
            }
        });
        // Thirty simulated seconds let the whole animation run through to its finish callback.
        idle(30000);
        // The log must end with frames 11, 12 and 13, frame 13 reported a second time, then end;
        // frame 0 must never be reported after another frame.
        assertTrue(log.toString(), log.toString().endsWith("11,12,13,13,end"));
        assertFalse(log.toString(), log.toString().contains(",0,"));
        // Each frame is decoded into the one reused bitmap; the last shows touch2, frame 12 touch1.
        Bitmap last = ((BitmapDrawable) animal.getDrawable()).getBitmap();
        assertSame(frame12[0], last);
        // The reference images are decoded as RGB_565, so both sides of each pixel comparison
        // share one colour depth.
        BitmapFactory.Options rgb565 = new BitmapFactory.Options();
        rgb565.inPreferredConfig = Bitmap.Config.RGB_565;
        assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.touch2, rgb565).getPixel(80, 80), last.getPixel(80, 80));
        assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.touch1, rgb565).getPixel(80, 80), colour12[0]);

        String question = a.getString(R.string.question_touch);
        assertEquals(question, text(a.questionBar.getView(), R.id.tv_text));
        // Answering no swaps the question bar for the warning bar once the 1 s of idle time has
        // let the bar animations finish.
        a.questionBar.getView().findViewById(R.id.btn_no).performClick();
        idle(1000);
        assertNull(a.questionBar);
        assertTrue(a.warningBar.isShown());
        assertEquals(a.getString(R.string.answer_close), text(a.warningBar.getView(), R.id.btn_yes));
        // The warning's close button calls System.exit(0), which would end the test JVM: not clicked.
        a.warningBar.getView().findViewById(R.id.btn_no).performClick();
        // No on the warning brings the question back with the same text.
        idle(1000);
        assertNull(a.warningBar);
        assertTrue(a.questionBar.isShown());
        assertEquals(question, text(a.questionBar.getView(), R.id.tv_text));

        // A second Back within two seconds calls System.exit(0); one after two seconds only warns again.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(a.getString(R.string.dialog_processback), ShadowToast.getTextOfLatestToast());
        // After 1.9 s the first press is still held in backPressed; 0.2 s more passes the
        // two-second window, so the next Back shows a second toast and the screen keeps running.
        idle(1900);
        assertTrue(a.backPressed);
        idle(200);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());

        // Yes leads to the scanner and finishes the touch screen.
        a.questionBar.getView().findViewById(R.id.btn_yes).performClick();
        next(a, ScannerActivity.class);
        assertTrue(a.isFinishing());
    }

    /**
     * The expected settings row titles in adapter order, compared as exact strings.
     */
    static final String[] ROWS = {"最新消息", "系统导览", "常见问题", "联系我们", "关于我们", "服务协议", "隐私权政策"};

    /**
     * Opens the product screen with a 40x40 product image, taps its settings button and returns
     * the settings screen that tap started, so Back has a product screen to return to.
     */
    static SettingActivity settingsFromProduct() {
        BarcodeResult r = new BarcodeResult();
        r.image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        AppGlobals.setProduct(r);
        ProductActivity product = open(ProductActivity.class, null);
        product.findViewById(R.id.btnSetting).performClick();
        return open(SettingActivity.class, next(product, SettingActivity.class));
    }

    /**
     * Clicks row pos through performItemClick, using a freshly built row view, and returns the
     * intent the click started, checked against expected.
     */
    static Intent clickRow(SettingActivity s, int pos, Class<?> expected) {
        ListView list = s.findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return next(s, expected);
    }

    @Test
    public void settingsListsRowsAndOpensEachPage() {
        // The stored init data is what the settings header shows after the "UUID:" prefix.
        ApiKeys.setInitData("AB12CD34EF56GH");
        SettingActivity s = settingsFromProduct();
        assertEquals("UUID:AB12CD34EF56GH", text(s.getWindow().getDecorView(), R.id.txtuuid));
        ListView list = s.findViewById(R.id.listView1);
        int[] icons = {R.drawable.setting_notifications_icon, R.drawable.setting_systemguide_icon, R.drawable.setting_faq_icon,
                R.drawable.setting_mail_icon, R.drawable.setting_aboutus_icon, R.drawable.setting_agreement, R.drawable.setting_privacy};
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(ROWS[i], text(row, R.id.txt_list_title));
            // Only row 3 has a second line, the support mail address; every other row has an empty
            // content text.
            assertEquals(i == 3 ? "app.service@support.example" : "", text(row, R.id.txt_list_content));
            assertEquals(icons[i], resId(row, R.id.imgIcon));
        }
        // The mail row sends an ACTION_VIEW mailto intent with the device id in its subject and
        // leaves settings open, while the page rows leave it finishing.
        Intent mail = clickRow(s, 3, null);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:app.service@support.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("AB12CD34EF56GH"));
        assertFalse(s.isFinishing());
        // Page ids passed in the position extra, indexed by row: row 0 gives 4, row 2 gives 6 and
        // row 4 gives 5; row 1 opens the guide, whose extras are not checked.
        String[] pages = {"4", null, "6", null, "5"};
        for (int i : new int[]{0, 1, 2, 4}) {
            Intent in = clickRow(s, i, i == 1 ? AboutActivity.class : SysAboutActivity.class);
            if (i != 1) {
                assertEquals(ROWS[i], in.getStringExtra("title"));
                assertEquals(pages[i], in.getStringExtra("position"));
            }
        }
        assertTrue(s.isFinishing());
        // Both the back button and the Back key return to the product screen; a new settings
        // screen is built for each.
        s = settingsFromProduct();
        s.findViewById(R.id.btnBack).performClick();
        next(s, ProductActivity.class);
        s = settingsFromProduct();
        s.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        next(s, ProductActivity.class);
    }

    /**
     * Saves one info page through CloudClient and asserts that the save succeeded; every page
     * stored here has the same version.
     */
    static void store(String page, String html) {
        ContentInfo c = new ContentInfo();
        c.infoId = page;
        c.infoVersion = "20210730";
        c.infoContent = html;
        assertTrue(new CloudClient(RuntimeEnvironment.getApplication()).saveRecord(c));
    }

    @Test
    public void sysAboutShowsLatestStoredPage() {
        // Page 4 is stored twice with the same version, and the screen must show the later
        // content; page 6 must not appear for row 0.
        store("4", "<p>old news</p>");
        store("4", "<p>new news</p>");
        store("6", "<p>faq</p>");
        SysAboutActivity page = open(SysAboutActivity.class, clickRow(settingsFromProduct(), 0, SysAboutActivity.class));
        assertEquals("最新消息", text(page.getWindow().getDecorView(), R.id.lbltitle));
        // The page is loaded as data with a base URL, so the shadow's last loadDataWithBaseURL
        // call holds the HTML.
        assertEquals("<p>new news</p>", shadowOf((WebView) page.findViewById(R.id.webViewPage)).getLastLoadDataWithBaseURL().data);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        next(page, SettingActivity.class);
    }

    @Test
    public void guideWalksPagesThenLeavesToTouchOnceAndSettingsLater() {
        ApiKeys.setGuideFlag("N"); // as the start-up screen sets it before opening the guide
        AboutActivity a = open(AboutActivity.class, null);
        View root = a.getWindow().getDecorView(), end = a.findViewById(R.id.button_end), play = a.findViewById(R.id.about_play_pause);
        ViewPager pager = a.findViewById(R.id.viewPager);
        StringBuilder pages = new StringBuilder();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int p) { pages.append(p); }
        });
        // Sixty simulated seconds let autoplay select pages 1, 2 and 3 (the first page, 0, is not
        // reported); then the pager hides, the end button shows and skip changes its text.
        idle(60000);
        assertEquals("123", pages.toString());
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(a.getString(R.string.aboutbtnskip2), text(root, R.id.button_skip));

        // End restarts at page 0 with the pager shown; pause stops the auto-advance for 15 s, and
        // after play, 10 s moves on one page.
        end.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, end.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        play.performClick();
        assertEquals(R.drawable.play, resId(root, R.id.about_play_pause));
        idle(15000);
        assertEquals(0, pager.getCurrentItem());
        play.performClick();
        assertEquals(R.drawable.pause, resId(root, R.id.about_play_pause));
        idle(10000);
        assertEquals(1, pager.getCurrentItem());
        // The title images jump straight to their page and disable the current page's title; last
        // and next step one page back or forward.
        a.findViewById(R.id.imageView_title4).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertFalse(a.findViewById(R.id.imageView_title4).isEnabled());
        assertTrue(a.findViewById(R.id.imageView_title2).isEnabled());
        a.findViewById(R.id.about_last).performClick();
        assertEquals(2, pager.getCurrentItem());
        a.findViewById(R.id.about_next).performClick();
        assertEquals(3, pager.getCurrentItem());

        // Skip leaves for the touch screen, sets the guide flag to Y and stores the app version
        // under newguideversion; opened from settings, Back returns to settings instead.
        a.findViewById(R.id.button_skip).performClick();
        next(a, TouchActivity.class);
        assertEquals("Y", ApiKeys.getGuideFlag());
        assertEquals(InitialLogoActivity.APP_VERSION, ApiKeys.getValue("newguideversion"));
        a = open(AboutActivity.class, clickRow(settingsFromProduct(), 1, AboutActivity.class));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        next(a, SettingActivity.class);
    }

    /**
     * Opens the privacy screen, checks the title and that the matching HTML file was loaded, then
     * fakes a main-frame host lookup error on that URL and expects the bundled asset copy to load
     * instead.
     */
    static PrivacyActivity privacy(Intent in, String title) {
        PrivacyActivity p = open(PrivacyActivity.class, in);
        assertEquals(title, text(p.getWindow().getDecorView(), R.id.textview_title));
        WebView w = p.findViewById(R.id.webview_content);
        String file = title.equals("服务协议") ? "ServiceAgreement.html" : "PrivacyPolicy.html";
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/" + file));
        // A dynamic proxy stands in for WebResourceRequest: getUrl gives the last loaded URL and
        // isForMainFrame answers true.
        WebResourceRequest failed = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (o, m, args) -> m.getName().equals("getUrl") ? Uri.parse(shadowOf(w).getLastLoadedUrl()) : m.getName().equals("isForMainFrame"));
        shadowOf(w).getWebViewClient().onReceivedError(w, failed, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("file:///android_asset/" + file, shadowOf(w).getLastLoadedUrl());
        return p;
    }

    @Test
    public void privacyOpensEachDocumentFromConsentLinksAndSettingsRows() {
        Intent in = null;
        for (String doc : new String[]{"服务协议", "隐私权政策"}) {
            InitialLogoActivity logo = open(InitialLogoActivity.class, in);
            TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lblmsg);
            Spanned t = (Spanned) msg.getText();
            for (ClickableSpan c : t.getSpans(0, t.length(), ClickableSpan.class))
                if (t.subSequence(t.getSpanStart(c), t.getSpanEnd(c)).toString().equals(doc)) c.onClick(msg);
            PrivacyActivity p = privacy(next(logo, PrivacyActivity.class), doc);
            p.findViewById(R.id.button_back).performClick();
            in = next(p, InitialLogoActivity.class);
        }
        // With privacyAllow set to Y, rows 5 and 6 of settings open the same two documents, and
        // both the Back key and the back button return to settings.
        ApiKeys.setValue("privacyAllow", "Y");
        PrivacyActivity p = privacy(clickRow(settingsFromProduct(), 5, PrivacyActivity.class), "服务协议");
        p.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        SettingActivity s = open(SettingActivity.class, next(p, SettingActivity.class));
        p = privacy(clickRow(s, 6, PrivacyActivity.class), "隐私权政策");
        p.findViewById(R.id.button_back).performClick();
        next(p, SettingActivity.class);
    }
}
