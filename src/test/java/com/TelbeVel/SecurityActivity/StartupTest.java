/*
 * Tests InitialLogoActivity's start-up against a LabelService listening on loopback. The covered
 * jobs are registration, info-page sync, update and notice prompts, failure dialogs, permission
 * pacing, and SoapClient and XmlParser parsing. A test first seeds preferences through ApiKeys and
 * starts the service, or leaves it down. It then builds the activity and polls with await, which
 * keeps idling the main looper while the load runs on other threads. Dialogs are driven with
 * dialogAfter and click, and the next screen is read with nextScreen. setUp fixes the test-version
 * flag and a back camera for each test, and tearDown stops the service so the fixed port is free
 * again.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.data.db.LogDao;
import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.data.entity.ContentInfo;
import com.TelbeVel.SecurityActivity.model.XmlParser;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.soap.SoapClient;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;
import com.TelbeVel.SecurityActivity.model.AppGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import labelservice.LabelService;

/** The launcher activity's start-up jobs, run against the label service replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The three permissions launchRegistered grants. onRequestPermissionsResult is later fed
     * result arrays of the same length and order.
     */
    static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Fourteen characters, the same length as the uuids RegisterDevice hands out, which are cut to
     * 14 upper-case hex digits.
     */
    static final String UUID = "0123456789ABCD";
    /**
     * JUnit makes a new instance for each test, so this is read again per test.
     */
    Application app = RuntimeEnvironment.getApplication();
    LabelService service;

    @Before
    public void setUp() {
        // A static flag, forced to false so each test starts from the same value whatever an
        // earlier test left.
        AppGlobals.isTestVersion = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so start-up code that enumerates cameras finds one.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        // service is null when a test never started it, and also after the download-failure test
        // has stopped it itself.
        if (service != null) service.stop();
    }

    void startService() {
        // Always the fixed PORT. The download-failure test binds a plain server to this same port
        // to take the app's requests, so the app calls this port.
        service = LabelService.start(LabelService.PORT);
        // Empty GeneralHtmlEdit means no notice. updatePromptsDownloadAndNotice shows that a
        // non-empty value brings a notice dialog, which would stand in the way of the other tests.
        service.settings.put("GeneralHtmlEdit", "");
    }

    /** Idles the main looper (advancing its clock) until the value is there, the load running meanwhile. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // The deadline is 20 s of wall time, with a real 20 ms sleep per round so the load's
        // threads and the HTTP server can progress. Each round also moves the looper clock by 200
        // ms, so up to about 1000 rounds advance it by up to about 200 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            T v = value.get();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }

    /** The next shown dialog after `before` that is not the loading dialog. */
    static AlertDialog dialogAfter(AlertDialog before) throws InterruptedException {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Passing null as before accepts any showing dialog. ProgressDialog is itself an
            // AlertDialog, so it has to be excluded by type.
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
        });
    }

    static void click(AlertDialog d, int which) {
        // which is one of the DialogInterface.BUTTON_* constants. The idle call runs whatever the
        // click posted before the test looks again.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextScreen(InitialLogoActivity a) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns and gives null until one exists, so
        // await waits for it. A later call sees only intents started after this one.
        return await(() -> shadowOf(a).getNextStartedActivity()).getComponent().getClassName();
    }

    /** A registered device with the guide seen. */
    InitialLogoActivity launchRegistered(boolean granted) {
        // The consent, the stored uuid and the current guide version are all set, so the launch
        // behaves as on a device that is already registered.
        ApiKeys.setValue("privacyAllow", "Y");
        ApiKeys.setInitData(UUID);
        ApiKeys.setValue("newguideversion", InitialLogoActivity.APP_VERSION);
        // Without the grant the activity goes on to ask for permissions, which
        // permissionsAreNotAskedAgainWithinTwoDays relies on.
        if (granted) shadowOf(app).grantPermissions(PERMS);
        return Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
    }

    int rows(String infoId) {
        // Counts the rows LogDao holds for one info id. It is how the tests see which info pages
        // were stored.
        return new LogDao(app, R.xml.base, new SqlExecutor(app)).queryByInfoId(infoId).size();
    }

    @Test
    public void firstLaunchRegistersStoresPagesAndOpensGuide() throws Exception {
        startService();
        InitialLogoActivity a = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        // On a fresh install the first dialog is the consent, and its positive button accepts.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        click(consent, DialogInterface.BUTTON_POSITIVE);
        // The dialog after consent is answered with its negative button, after which the activity
        // asks for permissions.
        click(dialogAfter(consent), DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The system's permission screen is taken off the queue here, so nextScreen then sees the
        // activity's own next screen.
        shadowOf(a).getNextStartedActivity(); // the system's permission screen
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED. The callback is called directly because Robolectric does not
        // deliver it.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, 0});
        // A first launch ends on AboutActivity. Registered launches end on TouchActivity.
        assertEquals(AboutActivity.class.getName(), nextScreen(a));

        // The uuid was issued by the service's RegisterDevice, so it must now be among the
        // service's devices.
        String uuid = ApiKeys.getUuid();
        assertTrue(service.devices.contains(uuid));
        assertEquals("Y", AppGlobals.getConfig().cameraChecked);
        assertEquals("UA.210730.04.18", AppGlobals.getConfig().onlineVersion);
        // One stored row each for ids 1 to 6, the six pages LabelService serves
        // (serverTextSurvivesBothEscapesInParser checks that count).
        for (int id = 1; id <= 6; id++) assertEquals(1, rows("" + id));
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("UUID:" + uuid, ((TextView) s.findViewById(R.id.txtuuid)).getText().toString());
    }

    @Test
    public void returningLaunchRefetchesOnlyChangedPages() throws Exception {
        startService();
        // Registered in advance, since GetSettings faults with "unknown device" for any uuid that
        // is not in devices.
        service.devices.add(UUID);
        // Every stored update time matches the service's page version except page 3's, which is
        // raised on the next line. So only page 3 should be fetched and stored.
        for (int id = 1; id <= 6; id++) ApiKeys.setValue("updatetime" + id, "202401010000");
        service.infoPages.get(3).put("InfoVersion", "202502020000");
        InitialLogoActivity a = launchRegistered(true);
        assertEquals(TouchActivity.class.getName(), nextScreen(a));
        assertEquals(1, rows("3"));
        assertEquals(0, rows("1") + rows("2") + rows("4") + rows("5") + rows("6"));
        assertEquals("202502020000", ApiKeys.getUpdateTime3());

        // a changed page that the service fails to give: its warning shows and the load stops there
        Map<String, String> four = new ConcurrentHashMap<String, String>(service.infoPages.get(4)) {
            @Override
            public String getOrDefault(Object key, String fallback) { throw new IllegalStateException("page 4 unreadable"); }
        };
        four.put("InfoVersion", "202503030000");
        service.infoPages.put(4, four);
        InitialLogoActivity b = launchRegistered(true);
        assertEquals(app.getString(R.string.d007), message(dialogAfter(null)));
        // A real sleep and a further 2 s of looper time give a load that wrongly carried on the
        // chance to start a screen before the null check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(b).getNextStartedActivity());
        // Page 4's stored time stays at the old value, so a later launch still sees it as changed
        // and tries it again.
        assertEquals("202401010000", ApiKeys.getUpdateTime4());
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.lblmsg)).getText().toString();
    }

    @Test
    public void serviceDownWarnsThenRetriesOrReports() throws Exception {
        // No service is started, so nothing listens on the port and the first call fails with the
        // a003 warning.
        InitialLogoActivity a = launchRegistered(true);
        AlertDialog warning = dialogAfter(null);
        assertEquals(app.getString(R.string.a003), message(warning));
        // The warning's negative button retries. With the service still down the retry fails, and
        // the error dialog with a report button follows.
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog error = dialogAfter(warning);
        assertEquals(app.getString(R.string.dialog_report), error.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        click(error, DialogInterface.BUTTON_NEUTRAL);
        // The report button starts a mailto intent whose text carries the stored uuid and the
        // failed message.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("UUID: " + UUID) && text.contains("Msg: " + app.getString(R.string.a003)));

        InitialLogoActivity b = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        warning = dialogAfter(error);
        // Started only after the warning is up, so the retry below is the call that reaches it.
        startService();
        service.devices.add(UUID);
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TouchActivity.class.getName(), nextScreen(b));
    }

    @Test
    public void updatePromptsDownloadAndNotice() throws Exception {
        startService();
        service.devices.add(UUID);
        // a higher minor version: the optional prompt, whose "don't remind" box is remembered
        service.settings.put("OnlineVersion", "UA.210730.04.19");
        InitialLogoActivity a = launchRegistered(true);
        AlertDialog optional = dialogAfter(null);
        CheckBox box = optional.findViewById(R.id.initcheckbox);
        assertTrue(box.isShown());
        // The box is checked before the negative button is clicked, and the next launch goes
        // straight to TouchActivity with no prompt.
        box.setChecked(true);
        click(optional, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TouchActivity.class.getName(), nextScreen(a));
        a = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        assertEquals(TouchActivity.class.getName(), nextScreen(a));
        // A version above the one whose reminder was turned off brings the prompt back, with its
        // box again shown.
        service.settings.put("OnlineVersion", "UA.210730.04.20"); // a newer minor asks again
        Robolectric.buildActivity(InitialLogoActivity.class).setup();
        optional = dialogAfter(optional);
        assertTrue(optional.findViewById(R.id.initcheckbox).isShown());

        // a higher major version: the forced prompt; "Update now" downloads and installs the APK
        service.settings.put("OnlineVersion", "UA.210730.05.00");
        // Storage permission and package installs are allowed in advance, so the download runs
        // without asking first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        InitialLogoActivity b = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        AlertDialog forced = dialogAfter(optional);
        // The forced prompt hides the "don't remind" box, so it cannot be turned off.
        assertFalse(forced.findViewById(R.id.initcheckbox).isShown());
        click(forced, DialogInterface.BUTTON_POSITIVE);
        Intent install = await(() -> shadowOf(b).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.TelbeVel.SecurityActivity.fileprovider", install.getData().getAuthority());
        // The content uri's path /apk/app.apk points at app.apk in the TagGuard external files
        // directory read below.
        assertEquals("/apk/app.apk", install.getData().getPath());
        byte[] apk = Files.readAllBytes(new File(app.getExternalFilesDir("TagGuard"), "app.apk").toPath());
        // 22 bytes starting with 'P' is exactly LabelService's apk array, so the file holds what
        // /download/app.apk served.
        assertEquals(22, apk.length);
        assertEquals('P', apk[0]);

        // a notice shows once (its box checked) until its text changes
        service.settings.put("OnlineVersion", "UA.210730.04.18");
        service.settings.put("GeneralHtmlEdit", "<p>Notice one</p>");
        InitialLogoActivity c = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        AlertDialog notice = dialogAfter(forced);
        ((CheckBox) notice.findViewById(R.id.initcheckbox)).setChecked(true);
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TouchActivity.class.getName(), nextScreen(c));
        c = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        assertEquals(TouchActivity.class.getName(), nextScreen(c));
        service.settings.put("GeneralHtmlEdit", "<p>Notice two</p>");
        c = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
        // A different dialog object shows once the notice text changes, though its box was checked
        // for the old text.
        assertNotSame(notice, dialogAfter(notice));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void updateDownloadThatFailsWarnsInsteadOfHanging() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog before = null;
        // Round one has a server that answers 404 on every path, and round two has nothing
        // listening. before carries the last warning, so each round waits for a new dialog.
        for (boolean answers : new boolean[] {true, false}) { // a server that answers 404, then none
            startService();
            service.devices.add(UUID);
            service.settings.put("OnlineVersion", "UA.210730.05.00");
            InitialLogoActivity a = launchRegistered(true);
            AlertDialog forced = dialogAfter(before);
            // The service is stopped after the forced prompt is up, so only the download meets the
            // failing server. It is set to null so tearDown does not stop it again.
            service.stop();
            service = null;
            HttpServer notFound = answers ? HttpServer.create(new InetSocketAddress("127.0.0.1", LabelService.PORT), 0) : null;
            if (answers) notFound.start(); // with no contexts, every path answers 404
            try {
                click(forced, DialogInterface.BUTTON_POSITIVE);
                before = dialogAfter(forced);
            } finally {
                // Stopped in finally so the port is free for the next round's startService.
                if (answers) notFound.stop(0);
            }
            assertEquals(app.getString(R.string.a007), message(before));
            // progressDialog is read straight from the activity, and it must have been closed when
            // the download failed.
            assertFalse(a.progressDialog.isShowing());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void permissionsAreNotAskedAgainWithinTwoDays() throws Exception {
        startService();
        service.devices.add(UUID);
        // The last ask is three days back, which is more than two days, so this launch asks again.
        ApiKeys.setValue("askPermissionDate", LocalDate.now().minusDays(3).toString());
        InitialLogoActivity a = launchRegistered(false);
        // The first dialog's negative button leads to the permission request, as on first launch.
        click(dialogAfter(null), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(a).getNextStartedActivity(); // the system's permission screen
        // 101 is the request code passed back, and -1 is PERMISSION_DENIED for each of the three
        // permissions.
        a.onRequestPermissionsResult(101, PERMS, new int[] {-1, -1, -1}); // denied
        assertEquals(TouchActivity.class.getName(), nextScreen(a));
        // The ask just made is within two days, so the next launch shows no dialog and the load
        // goes on.
        a = launchRegistered(false);
        assertEquals(TouchActivity.class.getName(), nextScreen(a)); // no dialog: the load went on
    }

    @Test
    public void soapFaultForUnknownDevice() {
        startService();
        SoapClient soap = new SoapClient(ApiKeys.getAppCode(), ApiKeys.getApiCode(), ApiKeys.getServiceUrl());
        // "NOPE" is not among devices. The fault text is LabelService's "unknown device" message,
        // which SoapClient hands back through getData.
        ServerResponse fault = soap.fetchByKeys("NOPE", "ZH", "UA.210730.04.18");
        assertFalse(fault.isSuccess());
        assertEquals("unknown device NOPE", fault.getData());
    }

    @Test
    public void serverTextSurvivesBothEscapesInParser() {
        startService();
        // LabelService escapes field text once inside the dataset and the whole result once more
        // inside the envelope. So "&amp;" travels as "&amp;amp;amp;", and the parsers must undo
        // both levels to get the markup back.
        String html = "<p>Tom &amp; Jerry &lt;3</p>";
        service.infoPages.get(2).put("InfoContent", html);
        service.settings.put("MinorHtmlEdit", html);
        SoapClient soap = new SoapClient(ApiKeys.getAppCode(), ApiKeys.getApiCode(), ApiKeys.getServiceUrl());
        List<ContentInfo> pages = new XmlParser(app).parseInfoList(soap.fetchAll().getData());
        // Pages come back sorted by id, so index 1 is page 2.
        assertEquals(6, pages.size());
        ContentInfo two = pages.get(1);
        assertEquals("2|agreement|202401010000|" + html,
                two.infoId + "|" + two.infoKey + "|" + two.infoVersion + "|" + two.infoContent);
        // Registered only here, because fetchByKeys faults for a uuid that is not among devices.
        service.devices.add(UUID);
        CameraSettings cs = new XmlParser(app).parseCameraSettings(
                soap.fetchByKeys(UUID, "ZH", "x").getData(), new CameraSettings());
        assertEquals(html, cs.minorHtmlEdit);
        assertEquals("UA.210730.04.18", cs.onlineVersion);
    }
}
