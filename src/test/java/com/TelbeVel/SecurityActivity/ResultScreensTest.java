/*
 * Robolectric tests of the screens that follow a key-in or a scan, run against a local label
 * service that is started on a fixed port before each test and stopped after it. The static
 * helpers rebuild what the entry screens leave in the globals: query asks the service through
 * ReportClient and parses the answer, while keyInState and scanState store the product and the
 * scanned picture. Other helpers tap keypad buttons, wait for background work, read the front
 * snackbar bar and send synthetic touches.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.TelbeVel.SecurityActivity.Screens.idle;
import static com.TelbeVel.SecurityActivity.Screens.next;
import static com.TelbeVel.SecurityActivity.Screens.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.data.entity.PictureData;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.ScanCropper;
import com.TelbeVel.SecurityActivity.model.XmlParser;
import com.TelbeVel.SecurityActivity.service.ReportClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import labelservice.LabelService;

/** The screens after a key-in and after a scan, as the app joins them, against the label service replacement. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    /**
     * Three label numbers that the service answers differently; the key-in test shows that WEB
     * leads to the company web screen, LOGO to the company splash and PLAIN to the key-in result.
     */
    static final String PLAIN = "1000000000000001", WEB = "1000000000000002", LOGO = "1000000000000003";
    LabelService service;

    @Before
    public void setUp() {
        // The globals are cleared before the service starts, so state left by an earlier failed
        // test cannot leak into this one.
        clear();
        AppGlobals.initialized = true;
        service = LabelService.start(LabelService.PORT);
        // The device id and location every query must carry, checked against the key-in test's
        // last query.
        ApiKeys.setInitData("A1B2C3D4E5F6G7");
        ApiKeys.setLatitude("25.033");
        ApiKeys.setLongitude("121.5654");
    }

    @After
    public void tearDown() {
        service.stop();
        clear();
    }

    /**
     * Puts every global these tests touch back to a default; the float button starts at (0, 100),
     * which the float drag assertions build on.
     */
    static void clear() {
        AppGlobals.reset();
        AppGlobals.setKeyIn(false);
        AppGlobals.initialized = AppGlobals.infoConfirmed = AppGlobals.isProcessing = false;
        AppGlobals.animateProductButton = true;
        AppGlobals.floatButtonX = 0;
        AppGlobals.floatButtonY = 100;
        AppGlobals.activityClass = null;
    }

    /** Job 1: key in a label number, submit, and the screen the answer leads to. */
    @Test
    public void keyInQueriesTheServiceAndOpensTheResult() {
        KeyInPutActivity a = open(KeyInPutActivity.class, null);
        TextView shown = a.findViewById(R.id.txtLabelNo1);
        View back = a.findViewById(R.id.btnBack), submit = a.findViewById(R.id.btnSubmit);
        type(a, "123456789");
        // The display groups the digits in fours, separated by two spaces.
        assertEquals("1234  5678  9", shown.getText().toString());
        back.performClick();
        assertEquals("1234  5678", shown.getText().toString());
        // Back deletes one digit, a long press deletes all of them, and back is disabled once the
        // number is empty.
        back.performLongClick();
        assertEquals("", shown.getText().toString());
        assertFalse(back.isEnabled());
        // Fifteen digits keep submit disabled; the next 9 makes the display show 1000 0000 0000
        // 0009, and the second 9 is dropped, so input stops at 16 digits.
        type(a, "100000000000000");
        assertFalse(submit.isEnabled());
        type(a, "99");
        assertEquals("1000  0000  0000  0009", shown.getText().toString());
        assertTrue(submit.isEnabled());
        // A 16-digit number that is none of the test labels gives message e001; with the service
        // stopped, the same submit gives a202, and the service is restarted on the same port for
        // the loop below.
        assertEquals(a.getString(R.string.e001), message(submit));
        service.stop();
        assertEquals(a.getString(R.string.a202), message(submit));
        service = LabelService.start(LabelService.PORT);

        Class<?>[] screens = {CompanyWebActivity.class, CompanyActivity.class, KeyInPutShowActivity.class};
        String[] labels = {WEB, LOGO, PLAIN};
        Intent next = null;
        // Each label gets a fresh key-in screen; await polls because the answer arrives through
        // the main looper after background work.
        for (int i = 0; i < 3; i++) {
            KeyInPutActivity k = open(KeyInPutActivity.class, null);
            type(k, labels[i]);
            k.findViewById(R.id.btnSubmit).performClick();
            next = await(() -> shadowOf(k).getNextStartedActivity());
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // The last query is PLAIN's, and it carries the stored id and location with scanned set to
        // false.
        Map<String, String> q = service.queries.get(service.queries.size() - 1);
        assertEquals(PLAIN + " A1B2C3D4E5F6G7 25.033 121.5654 false",
                String.join(" ", q.get("labelNo"), q.get("uuid"), q.get("latitude"), q.get("longitude"), q.get("scanned")));
        assertNull(AppGlobals.getScannedPicture());

        KeyInPutShowActivity s = open(KeyInPutShowActivity.class, next);
        // The result screen shows the product's image object itself.
        assertSame(AppGlobals.getProduct().image, bitmap(s.findViewById(R.id.imgSource)));
        TextView name = s.findViewById(R.id.txtEnterPrise);
        assertTrue(name.isShown());
        assertEquals("Sample Works Ltd.", name.getText().toString());
        assertEquals(AppGlobals.getProduct().localHtml, html(s));
    }

    /** Job 2: the key-in result's confirmation bars and its buttons. */
    @Test
    public void keyInResultConfirmsAndShowsTheButtons() {
        // keyInState stands in for the key-in screen's query.
        keyInState(PLAIN);
        KeyInPutShowActivity a = open(KeyInPutShowActivity.class, null);
        tapLinkNoAppOpens(a);
        String question = a.getString(R.string.question_compare_keyin);
        // No shows the warning, no on the warning brings the question back, and yes on the warning
        // goes to the touch screen.
        assertEquals(question, text(bar(a)));
        click(bar(a), R.id.btn_no);
        assertEquals(warning(a), text(bar(a)));
        click(bar(a), R.id.btn_no);
        assertEquals(question, text(bar(a)));
        click(bar(a), R.id.btn_no);
        click(bar(a), R.id.btn_yes);
        next(a, TouchActivity.class);

        a = open(KeyInPutShowActivity.class, null);
        View bottom = a.findViewById(R.id.linearLayoutBotton);
        // Yes on the question shows the done notice with only a yes button; the bottom buttons
        // appear once it is confirmed, and infoConfirmed then stays set.
        click(bar(a), R.id.btn_yes);
        View done = bar(a);
        assertEquals(a.getString(R.string.information_done), text(done));
        assertFalse(done.findViewById(R.id.btn_no).isShown());
        assertFalse(bottom.isShown());
        click(done, R.id.btn_yes);
        assertTrue(bottom.isShown());
        assertTrue(AppGlobals.infoConfirmed);
        // The screen reopened after settings shows its bottom buttons straight away.
        a.findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = open(SettingActivity.class, next(a, SettingActivity.class));
        settings.findViewById(R.id.btnBack).performClick();
        a = open(KeyInPutShowActivity.class, next(settings, KeyInPutShowActivity.class));
        assertTrue(a.findViewById(R.id.linearLayoutBotton).isShown());
        a.findViewById(R.id.btnScanner).performClick();
        next(a, TouchActivity.class);
    }

    /** Job 3: the compare screen after a scan. */
    @Test
    public void compareScreenLoadsZoomsAndLeads() {
        scanState(WEB);
        MainActivity a = open(MainActivity.class, null);
        TextView downloadCaption = a.findViewById(R.id.txtDownloadLogo), photoCaption = a.findViewById(R.id.txtPhotographLogo);
        ImageView org = a.findViewById(R.id.imgDownload), scan = a.findViewById(R.id.imgSource);
        // The loading timeline in simulated time: the download caption shows loading, the progress
        // bar reaches 100 after 1.1 s, the download caption is done 0.5 s later, and the photo
        // caption is done 1.5 s after that, when the scan shows and the animation view hides.
        assertEquals(a.getString(R.string.saveimage_loading), downloadCaption.getText().toString());
        idle(1100);
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
        assertTrue(org.isShown());
        idle(500);
        assertEquals(a.getString(R.string.saveimage), downloadCaption.getText().toString());
        assertEquals(a.getString(R.string.phoneimage_doing), photoCaption.getText().toString());
        idle(1500);
        assertEquals(a.getString(R.string.phoneimage), photoCaption.getText().toString());
        assertTrue(scan.isShown());
        assertFalse(a.findViewById(R.id.imgSourceAnimate).isShown());
        assertFalse(a.findViewById(R.id.linearLayoutBotton).isShown());
        View question = bar(a);
        assertEquals(a.getString(R.string.question_compare), text(question));
        assertFits(org, AppGlobals.getProduct().image);
        assertFits(scan, AppGlobals.getScannedPicture().bitmap);

        // Taps on the scan image cycle the zoom through 2, 3 and back to 1 times the fitted scale,
        // and both images always zoom together.
        float fit = scale(org), fitScan = scale(scan);
        for (int step : new int[] {2, 3, 1}) {
            if (step == 3) {
                // At 3x a drag on the scan by (-40, -20) pans both images by that amount, as the x
                // of org and the y of scan both show.
                drag(scan, 100, 50, -40, -20);
                assertEquals(-40f, translate(org)[0], 0.5f);
                assertEquals(-20f, translate(scan)[1], 0.5f);
            }
            drag(scan, 0, 0, 0, 0);
            assertEquals(fit * step, scale(org), 0.01f);
            assertEquals(fitScan * step, scale(scan), 0.01f);
        }

        View floatButton = a.findViewById(R.id.img_btn);
        assertTrue(floatButton.isShown());
        // The button starts at (0, 100); a press at (10, 10) gives offsets -10 and 90, so moving
        // to (60, 90) places it at (50, 180).
        drag(floatButton, 10, 10, 50, 80);
        assertEquals(50f, floatButton.getX(), 0.5f);
        assertEquals(180f, floatButton.getY(), 0.5f);

        // Yes on the question goes to the product screen, where the float button sits at the saved
        // (50, 180).
        click(question, R.id.btn_no);
        assertEquals(warning(a), text(bar(a)));
        click(bar(a), R.id.btn_no);
        assertEquals(a.getString(R.string.question_compare), text(bar(a)));
        click(bar(a), R.id.btn_yes);
        ProductActivity product = open(ProductActivity.class, next(a, ProductActivity.class));
        View productFloat = product.findViewById(R.id.img_btn);
        assertEquals(50f, productFloat.getX(), 0.5f);
        assertEquals(180f, productFloat.getY(), 0.5f);

        // Yes on the warning leads to the touch screen instead.
        a = open(MainActivity.class, null);
        click(bar(a), R.id.btn_no);
        click(bar(a), R.id.btn_yes);
        next(a, TouchActivity.class);

        // With infoConfirmed set, the correspondence button toggles an inner view that replaces
        // the content; change swaps which of its two images shows, and a second toggle removes the
        // inner view.
        AppGlobals.infoConfirmed = true;
        a = open(MainActivity.class, null);
        idle(1200);
        View correspondence = a.findViewById(R.id.btnCorrespondence);
        View content = a.findViewById(R.id.myLayout);
        correspondence.performClick();
        idle(100);
        ImageView innerOrg = a.findViewById(R.id.innearView_imgOrg), innerScan = a.findViewById(R.id.innearView_imgScan);
        assertFalse(content.isShown());
        assertTrue(innerOrg.isShown());
        assertFalse(innerScan.isShown());
        a.findViewById(R.id.innearView_btnChange).performClick();
        assertTrue(innerScan.isShown());
        assertFalse(innerOrg.isShown());
        assertTrue(correspondence.isShown());
        correspondence.performClick();
        idle(100);
        assertTrue(content.isShown());
        assertNull(a.findViewById(R.id.innearView_imgOrg));
        // A tap without a move on the float button, at its default place, opens the company web
        // screen for the WEB label.
        drag(a.findViewById(R.id.img_btn), 60, 190, 0, 0);
        next(a, CompanyWebActivity.class);

        a = open(MainActivity.class, null);
        // Back consumes the key, goes to the touch screen and clears the scanned picture.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        next(a, TouchActivity.class);
        assertNull(AppGlobals.getScannedPicture());
    }

    /** Job 4: the product screen. */
    @Test
    public void productScreenShowsTheProductAndLeads() {
        scanState(LOGO);
        ProductActivity a = open(ProductActivity.class, null);
        // The product screen loads the product's localHtml as page data.
        assertEquals(AppGlobals.getProduct().localHtml, html(a));
        tapLinkNoAppOpens(a);
        // For a LOGO product the title text hides, and the enterprise name image is the product's
        // image1 object.
        assertFalse(a.findViewById(R.id.txtTitle).isShown());
        assertSame(AppGlobals.getProduct().image1, bitmap(a.findViewById(R.id.imgEnterpriseName)));
        View notice = bar(a), bottom = a.findViewById(R.id.linearLayoutBotton);
        assertEquals(a.getString(R.string.information_done), text(notice));
        assertFalse(bottom.isShown());
        click(notice, R.id.btn_yes);
        assertTrue(bottom.isShown());
        a.findViewById(R.id.btnCorrespondence).performClick();
        next(a, MainActivity.class);

        a = open(ProductActivity.class, null);
        a.findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = open(SettingActivity.class, next(a, SettingActivity.class));
        settings.findViewById(R.id.btnBack).performClick();
        a = open(ProductActivity.class, next(settings, ProductActivity.class));
        a.findViewById(R.id.btnScanner).performClick();
        next(a, TouchActivity.class);

        // After a key-in, the correspondence button only shows a toast and starts nothing.
        keyInState(LOGO);
        AppGlobals.setKeyIn(true); // as ScannerActivity.submitQuery leaves a key-in
        a = open(ProductActivity.class, null);
        a.findViewById(R.id.btnCorrespondence).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Job 5: the company splash: a footer tap goes at once, else a 5..1 countdown. */
    @Test
    public void companySplashCountsDownThenGoesOn() {
        keyInState(LOGO);
        CompanyActivity a = open(CompanyActivity.class, null);
        assertFalse(a.findViewById(R.id.txtTitle).isShown());
        assertSame(AppGlobals.getProduct().image1, bitmap(a.findViewById(R.id.imgEnterpriseName)));
        assertSame(AppGlobals.getProduct().image2, bitmap(a.findViewById(R.id.company_logo)));
        // From a key-in, a tap on the footer goes straight to the key-in result.
        a.findViewById(R.id.content_footer).performClick();
        next(a, KeyInPutShowActivity.class);

        scanState(LOGO);
        CompanyActivity b = open(CompanyActivity.class, null);
        TextView footer = b.findViewById(R.id.content_footer);
        // From a scan nothing is tapped: a watcher collects every footer text while await waits
        // for the compare screen to start, and the footer must have counted down from (5) to (1).
        Set<String> shown = new LinkedHashSet<>(Collections.singleton(footer.getText().toString()));
        footer.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        Intent next = await(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String skip = b.getString(R.string.aboutbtnskip1);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(skip + "(5)", skip + "(4)", skip + "(3)", skip + "(2)", skip + "(1)")));
        // The first splash, already left, starts nothing more.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Job 6: the company web screen. */
    @Test
    public void companyWebOpensTheLinkAndLeads() {
        scanState(WEB);
        String url = AppGlobals.getProduct().webUrl;
        CompanyWebActivity a = open(CompanyWebActivity.class, null);
        // Opening the web screen at once starts an ACTION_VIEW for the product's web link, and the
        // image tap starts it again.
        assertEquals(Intent.ACTION_VIEW + " " + url, view(shadowOf(a).getNextStartedActivity()));
        a.findViewById(R.id.imageview_sgs).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + url, view(shadowOf(a).getNextStartedActivity()));
        a.findViewById(R.id.button_last).performClick();
        next(a, TouchActivity.class);

        // Next leads by state: a scan leads to the compare screen, the same scan with LOGO's
        // image2 leads to the company splash, and a key-in leads to the key-in result.
        Class<?>[] screens = {MainActivity.class, CompanyActivity.class, KeyInPutShowActivity.class};
        for (Class<?> screen : screens) {
            if (screen == KeyInPutShowActivity.class) keyInState(WEB);
            if (screen == CompanyActivity.class) AppGlobals.getProduct().image2 = query(LOGO, true).image2;
            a = open(CompanyWebActivity.class, null);
            // The automatic link intent is taken off the queue first, so next sees the intent from
            // the button.
            shadowOf(a).getNextStartedActivity();
            a.findViewById(R.id.button_next).performClick();
            next(a, screen);
        }

        scanState(WEB);
        a = open(CompanyWebActivity.class, null);
        shadowOf(a).getNextStartedActivity();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        next(a, TouchActivity.class);
        assertNull(AppGlobals.getScannedPicture());
    }

    // ---- the state a query leaves ----

    static BarcodeResult query(String label, boolean scanned) {
        // A scan sends a URL holding the label, a key-in sends the bare number; both go through
        // the same ReportClient call with service type ZH.
        String text = scanned ? "http://verify-one.example/" + label : label;
        String answer = new ReportClient(RuntimeEnvironment.getApplication()).queryRecords(text, ApiKeys.getUuid(),
                ApiKeys.getLatitude(), ApiKeys.getLongitude(), "ZH", scanned).getData();
        BarcodeResult r = new XmlParser(RuntimeEnvironment.getApplication()).parseProductInfo(answer, new BarcodeResult());
        // The height the image takes at width 320 with its ratio kept, multiplied before dividing;
        // a 640x480 image gives 240.
        r.scaledHeight = 320 * r.image.getHeight() / r.image.getWidth();
        return r;
    }

    /** What KeyInPutActivity leaves. */
    static void keyInState(String label) {
        AppGlobals.setProduct(query(label, false));
        AppGlobals.setScannedPicture(null);
    }

    /** What ScannerActivity.handleDecode + submitQuery leave: the frame with the code's points, cropped. */
    static void scanState(String label) {
        PictureData p = new PictureData();
        // A 640x480 frame in one solid colour; the three points mark corners of a 91-pixel square
        // between (100, 100) and (191, 191), and pointD keeps its zero default.
        p.bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        p.bitmap.eraseColor(0xFF336699);
        p.pointA = new float[] {100, 191};
        p.pointB = new float[] {100, 100};
        p.pointC = new float[] {191, 100};
        p.label = "http://verify-one.example/" + label;
        // The picture is stored before the query; after the query its bitmap is replaced by the
        // crop around the points.
        AppGlobals.setScannedPicture(p);
        BarcodeResult r = query(label, true);
        p.bitmap = new ScanCropper(p.bitmap, p.pointA[0], p.pointA[1], p.pointB[0], p.pointB[1], p.pointC[0], p.pointC[1],
                p.pointD[0], p.pointD[1]).cropImage(true);
        AppGlobals.setKeyIn(false);
        AppGlobals.setProduct(r);
        AppGlobals.animateProductButton = true;
        AppGlobals.isProcessing = true;
    }

    // ---- driving the screens ----

    static String view(Intent i) {
        return i.getAction() + " " + i.getDataString();
    }

    static void type(Activity a, String digits) {
        for (char d : digits.toCharArray()) {
            // Finds the keypad button at run time by the id name btnNO followed by the digit.
            a.findViewById(a.getResources().getIdentifier("btnNO" + d, "id", a.getPackageName())).performClick();
        }
    }

    /** Clicks submit and waits for the message dialog that follows. */
    static String message(View submit) {
        // The dialog shown before the click is remembered, so an older dialog is never taken for
        // the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        submit.performClick();
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = d == null || d == before ? null : d.findViewById(R.id.lblmsg);
            return t == null ? null : t.getText().toString();
        });
    }

    /** Runs the main looper until the background work gives a result. */
    static <T> T await(Supplier<T> result) {
        // Up to 400 rounds of draining the main looper and then sleeping 25 ms, about 10 s of real
        // time, before failing; real time must pass for work on other threads.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = result.get();
            if (t != null) return t;
            LockSupport.parkNanos(25_000_000L);
        }
        throw new AssertionError("no result");
    }

    /** The bar in front, once its animations are over. */
    static View bar(Activity a) {
        // Waits 1 s of simulated time for the bar animations, then takes the last child of the
        // snackbar anchor, the bar added most recently.
        idle(1000);
        ViewGroup anchor = a.findViewById(R.id.snackbar);
        View top = anchor.getChildAt(anchor.getChildCount() - 1);
        assertTrue(top instanceof Snackbar.SnackbarLayout);
        return top;
    }

    static String text(View v) {
        return ((TextView) v.findViewById(R.id.tv_text)).getText().toString();
    }

    static String warning(Activity a) {
        // The warning text is read from a freshly inflated warning layout, so the test does not
        // repeat its wording.
        return text(LayoutInflater.from(a).inflate(R.layout.snackbar_addview_warning, null));
    }

    static void click(View bar, int button) {
        // The button must be visible, since performClick also works on a hidden view.
        assertTrue(bar.findViewById(button).isShown());
        bar.findViewById(button).performClick();
    }

    static Bitmap bitmap(ImageView v) {
        // Null when the ImageView has no drawable; otherwise the drawable is cast to
        // BitmapDrawable.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** A link in the page that no installed app opens is taken as handled and the screen stays. */
    static void tapLinkNoAppOpens(Activity a) {
        WebView page = a.findViewById(R.id.webViewPage);
        // With activity checking on, starting an intent that no activity handles throws in the
        // shadow; the client must still answer true and leave the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertFalse(a.isFinishing());
    }

    static String html(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webViewPage)).getLastLoadDataWithBaseURL().data;
    }

    /** A touch from (x, y) moved by (dx, dy) in twelve steps; no move is a tap. */
    static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The events are dispatched straight to the view, so raw and local coordinates match,
        // which the float button's raw-based offsets rely on.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only dx is checked, so a purely vertical offset is sent as a down and an up only, which
        // is a tap; every move goes straight to the end point.
        for (int i = 1; dx != 0 && i <= 12; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 13, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(100);
    }

    static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Matrix value 0 is the x scale.
        return m[0];
    }

    static float[] translate(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Matrix values 2 and 5 are the x and y translations.
        return new float[] {m[2], m[5]};
    }

    /** The whole bitmap shows in its row, touching two of its sides. */
    static void assertFits(ImageView v, Bitmap b) {
        // The row is the image's grandparent view.
        View row = (View) v.getParent().getParent();
        float w = b.getWidth() * scale(v), h = b.getHeight() * scale(v);
        String size = w + "x" + h + " in " + row.getWidth() + "x" + row.getHeight();
        // The image must fit within one pixel on both axes and fill one side to within 1.5 pixels.
        assertTrue(size, w <= row.getWidth() + 1 && h <= row.getHeight() + 1);
        assertTrue(size, Math.abs(w - row.getWidth()) < 1.5f || Math.abs(h - row.getHeight()) < 1.5f);
    }
}
