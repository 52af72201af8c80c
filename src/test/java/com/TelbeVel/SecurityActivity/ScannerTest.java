/*
 * Drives the scanner screen end to end under Robolectric. Each test builds ScannerActivity, hands
 * the camera synthetic NV21 preview frames that hold a QR code, and checks the dialogs, started
 * screens, uploads, database rows, torch state and crops that follow. setUp resets AppGlobals and
 * the camera and media shadows before every test and starts a LabelService, whose recorded queries
 * and device records the tests read. scanner() must run before scan(), since scan() feeds the
 * camera the activity opened. await() and awaitMessage() poll while idling the main looper, so
 * background work and posted callbacks can finish.
 */
package com.TelbeVel.SecurityActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.ScanCropper;
import com.TelbeVel.SecurityActivity.scanner.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import labelservice.LabelService;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The label most tests scan: labelOpensCompareScreenWithLocation expects it to open
     * MainActivity, and once the service is stopped it raises R.string.a104.
     */
    static final String LABEL = "http://verify-one.example/1000000000000001";
    LabelService service;
    /**
     * Shadow of the most recently created MediaPlayer, captured by the create listener in setUp,
     * so a test can check that the scan beep played.
     */
    ShadowMediaPlayer beep;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts from the same globals: initialized, no message shown and an empty
        // location time; labelOpensCompareScreenWithLocation overrides the time.
        AppGlobals.reset();
        AppGlobals.initialized = true;
        AppGlobals.messageShown = false;
        AppGlobals.locationTime = "";
        // Registers camera 0 with a 90 degree orientation, so the activity has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Every media source reports a 60000 ms duration with no preparation delay, and the
        // listener keeps the newest player's shadow in beep.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> beep = s);
        // Y is the state scanIsLoggedAndDeviceRecordSentOnce waits for after clearing the flag, so
        // the other tests begin in that state.
        ApiKeys.setUploadFlag("Y");
        service = LabelService.start(LabelService.PORT);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the service never outlives its test.
        service.stop();
    }

    // A frame: the QR code of text (with its quiet zone) at 2 px a module, in a 320x240 NV21
    // frame inside the framing box (83,60-241,180); its top-left finder centre lands at (99,77).
    static BitMatrix qr(String text) throws Exception {
        // A 0 by 0 size makes the writer return its smallest matrix, one cell per module with the
        // quiet zone included; frame and photo then scale it by 2.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
    }

    static byte[] frame(String text) throws Exception {
        BitMatrix m = qr(text);
        // NV21 holds a 320x240 luminance plane followed by a half-size interleaved chroma plane:
        // 76800 + 38400 = 115200 bytes.
        byte[] f = new byte[320 * 240 * 3 / 2];
        // Luminance 255 makes every pixel white, and the chroma bytes from 76800 on are set to the
        // neutral 128, so the frame carries no colour.
        Arrays.fill(f, (byte) 255);
        Arrays.fill(f, 320 * 240, f.length, (byte) 128);
        // Each module becomes a 2x2 black block offset by (84,62). With 8 px of quiet zone and 7
        // px more to the finder centre, that centre lands at 84+15 = 99 and 62+15 = 77.
        for (int y = 0; y < m.getHeight() * 2; y++)
            for (int x = 0; x < m.getWidth() * 2; x++)
                if (m.get(x / 2, y / 2)) f[(y + 62) * 320 + x + 84] = 0;
        return f;
    }

    static ActivityController<ScannerActivity> scanner() {
        // setup() takes the activity through create, start and resume before the preview surface
        // is announced.
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class).setup();
        SurfaceView v = c.get().findViewById(R.id.preview_view);
        // Calls surfaceCreated on every callback registered with the preview's fake holder, as a
        // real surface would on appearing, so the activity can begin its preview.
        for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(v.getHolder());
        return c;
    }

    static void scan(String text) throws Exception {
        // Hands one frame to the preview callback of the camera the activity opened, so scanner()
        // must have run first.
        shadowOf(AppGlobals.camera).invokePreviewCallback(frame(text));
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 s of wall time, and idles the main looper each
        // round so work posted back from other threads runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Checks once more after the loop, so a timeout fails the test rather than passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    // Waits for the message dialog with that string, then presses its OK.
    void awaitMessage(int id) throws Exception {
        String text = app.getString(id);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = d == null ? null : d.findViewById(R.id.lblmsg);
            // The dialog counts only once it is showing and its R.id.lblmsg text equals the
            // string.
            return t != null && d.isShowing() && text.equals(t.getText().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the click's handlers, such as resumed scanning, run before the next step.
        shadowOf(getMainLooper()).idle();
    }

    static String started(Activity a) {
        // Consumes the next started intent; if no screen was started, this throws a
        // NullPointerException rather than failing an assertion.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static Bitmap shown(Activity a, int id) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void labelOpensCompareScreenWithLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.230416);
        fix.setLongitude(121.473701);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A location time 11 minutes in the past, in yyyyMMddHHmm form.
        AppGlobals.locationTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() - 11 * 60000));
        ApiKeys.setInitData("ABCDEFGHIJ1234");
        ScannerActivity a = scanner().get();
        scan(LABEL);
        // Waits until the scan has started a screen; only then is the service's first recorded
        // query read.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Map<String, String> q = service.queries.get(0);
        // Latitude and longitude are sent to four decimals: 31.230416 gives 31.2304 and 121.473701
        // gives 121.4737.
        assertEquals("ABCDEFGHIJ1234 31.2304 121.4737", q.get("uuid") + " " + q.get("latitude") + " " + q.get("longitude"));
        // A successful scan vibrates for 200 ms and plays the beep.
        assertEquals(200, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(beep.isReallyPlaying());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Five seconds of looper time let MainActivity load both images before they are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Bitmap product = shown(m, R.id.imgDownload), photo = shown(m, R.id.imgSource);
        assertEquals("200x120", product.getWidth() + "x" + product.getHeight());
        // The crop starts 0.39 diagonals above and left of the top-left finder centre (99,77).
        assertEquals("174x91", photo.getWidth() + "x" + photo.getHeight());
        // The crop's (18,18) lies 1 px from the finder centre, inside its dark core, while (2,2)
        // lies 17 px out, past the finder's 7 px and its 8 px quiet zone.
        assertEquals(Color.BLACK, photo.getPixel(18, 18));
        assertEquals(Color.WHITE, photo.getPixel(2, 2));
    }

    @Test
    public void warningsForForeignCodeUnknownLabelAndServiceDown() throws Exception {
        ScannerActivity a = scanner().get();
        // Text that is not a label URL raises the R.string.a101 warning.
        scan("hello");
        awaitMessage(R.string.a101);
        // The decoder's finder points were drawn on the viewfinder, mapped from box to screen.
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        ((ViewfinderView) a.findViewById(R.id.viewfinder_view)).onDraw(new Canvas(b));
        // Masks off alpha and compares RGB only; this pixel lies where a mapped finder point is
        // drawn in yellow.
        assertEquals(0xFFFF00, b.getPixel(96, 154) & 0xFFFFFF);
        scan("http://verify-two.example/1000000000000099");
        awaitMessage(R.string.e001);
        // With the service stopped, the same label that succeeds elsewhere now raises
        // R.string.a104.
        service.stop();
        scan(LABEL);
        awaitMessage(R.string.a104);
    }

    @Test
    public void lightBackAndSettingsButtons() throws Exception {
        // Reporting a flash lets the light button switch the torch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<ScannerActivity> c = scanner();
        ScannerActivity a = c.get();
        Camera camera = AppGlobals.camera;
        a.findViewById(R.id.btnCamera).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        a.findViewById(R.id.btnCamera).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // A third click leaves the torch on, so the check after pause shows that pausing switched
        // it off.
        a.findViewById(R.id.btnCamera).performClick();
        a.findViewById(R.id.btnSetting).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        // Back from settings starts TouchActivity, and so does the hardware back key on the
        // scanner.
        s.findViewById(R.id.btnBack).performClick();
        assertEquals(TouchActivity.class.getName(), started(s));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(TouchActivity.class.getName(), started(a));
        // Pausing turns the torch off and closes the camera.
        c.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertNull(AppGlobals.camera);
    }

    @Test
    public void scanIsLoggedAndDeviceRecordSentOnce() throws Exception {
        ApiKeys.setInitData("ABCDEFGHIJ1234");
        // With the flag empty, the scanner sends the device record on opening, and the flag turns
        // Y once it has.
        ApiKeys.setUploadFlag("");
        scanner();
        await(() -> ApiKeys.getUploadFlag().equals("Y"));
        assertEquals("ABCDEFGHIJ1234", service.deviceRecords.get(0).get("uuid"));
        scan("hello");
        awaitMessage(R.string.a101);
        // Scanning resumed with the flag set: no second upload (its progress dialog) starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, service.deviceRecords.size());
        // Reads the report row the scan wrote; the date and time columns join into the yyyy/MM/dd
        // HH:mm:ss form parsed below.
        Cursor r = new SqlExecutor(app).getReadableDatabase().rawQuery("select scanneruuid, text, date, time from report", null);
        assertTrue(r.moveToFirst());
        assertEquals("ABCDEFGHIJ1234 hello", r.getString(0) + " " + r.getString(1));
        Date at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(r.getString(2) + " " + r.getString(3));
        // The logged time must be within a minute of now, which allows for the test's own delays.
        assertTrue(Math.abs(System.currentTimeMillis() - at.getTime()) < 60000);
        // Exactly one row, so the scan was logged once.
        assertEquals(1, r.getCount());
    }

    // Product answers: web link with button image, company logo, and the two label states.
    @Test
    public void productDecidesScreenOrWarning() throws Exception {
        ActivityController<ScannerActivity> c = scanner();
        // Labels ending 4 and 5 raise R.string.e002 and R.string.e004, while 2 opens
        // CompanyWebActivity and 3 opens CompanyActivity.
        scan("http://verify-three.example/1000000000000004");
        awaitMessage(R.string.e002);
        scan("http://verify-three.example/1000000000000005");
        awaitMessage(R.string.e004);
        scan("http://verify-three.example/1000000000000002");
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(CompanyWebActivity.class.getName(), started(c.get()));
        // Pausing closes the camera and clears AppGlobals.camera, so the second scanner opens its
        // own camera before scan feeds it.
        c.pause();
        ScannerActivity a = scanner().get();
        scan("http://verify-three.example/1000000000000003");
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(CompanyActivity.class.getName(), started(a));
    }

    // Idle minutes close the scanner.
    @Test
    public void idleScannerCloses() throws Exception {
        ScannerActivity a = scanner().get();
        // Four minutes of main-looper time leave the scanner open and two more close it, so the
        // idle limit lies past 4 minutes and at most 6.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(a.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(a.isFinishing());
    }

    // A label photographed at any quarter turn is cropped upright: the code's top-left finder
    // centre lands 0.39 diagonals (19 px) from the crop's corner, its top-right one 44 px right.
    @Test
    public void cropTurnsLabelUpright() throws Exception {
        BitMatrix m = qr(LABEL);
        for (int turn = 0; turn < 4; turn++) {
            // The code's corner sits at (123,83) in each photo, turned 0 to 3 quarters.
            Bitmap b = photo(m, turn, 123, 83);
            // ZXing returns the finder centres as bottom-left, top-left, top-right, so index 1 is
            // the top-left one and index 2 the top-right one.
            ResultPoint[] p = points(b);
            Bitmap crop = new ScanCropper(b, p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY(), 0, 0).cropImage(true);
            ResultPoint[] q = points(crop);
            String at = "turn " + turn;
            // Each position is allowed 2 px of decoder error.
            assertEquals(at, 19, q[1].getX(), 2);
            assertEquals(at, 19, q[1].getY(), 2);
            assertEquals(at, 63, q[2].getX(), 2);
            assertEquals(at, 19, q[2].getY(), 2);
        }
    }

    // A label at the photo's top-left corner (the box starts above and left of it) or at its
    // bottom edge (the box reaches below it) is cropped to what of the box lies in the photo.
    @Test
    public void cropKeepsToThePhotoAtItsEdges() throws Exception {
        BitMatrix m = qr(LABEL);
        // (0,0) puts the code in the photo's corner; the second entry puts its bottom row on the
        // photo's bottom edge at y = 240 - n.
        for (int[] at : new int[][] {{0, 0}, {123, 240 - m.getWidth() * 2}}) {
            Bitmap b = photo(m, 0, at[0], at[1]);
            ResultPoint[] p = points(b);
            // Both cropImage modes must keep to the photo.
            for (boolean barcode : new boolean[] {true, false}) {
                Bitmap crop = new ScanCropper(b, p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY(), 0, 0).cropImage(barcode);
                String c = at[1] + " " + barcode;
                if (at[1] == 0) { // the crop begins at the photo's corner
                    // At the corner the finder centre is only 15 px in (8 px of quiet zone plus 7
                    // px), less than the crop's 19 px, so the crop starts at the photo's corner
                    // and the centre keeps its coordinates.
                    assertEquals(c, p[1].getX(), points(crop)[1].getX(), 2);
                    assertEquals(c, p[1].getY(), points(crop)[1].getY(), 2);
                } else { // the crop ends at the photo's bottom edge, 19 px above the finder centre
                    // The height runs from 19 px above the top-left finder centre down to row 240.
                    assertEquals(c, 240 - (p[1].getY() - 19), crop.getHeight(), 2);
                }
            }
        }
    }

    /** A white 320x240 photo with the code at 2 px a module, turned a quarter `turn` times, its corner at (left, top). */
    static Bitmap photo(BitMatrix m, int turn, int left, int top) {
        // The scaled side: matrix cells times 2 px.
        int n = m.getWidth() * 2;
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int u = x, v = y;
                // One clockwise quarter turn maps (u,v) to (n-1-v,u), so top-left (0,0) goes to
                // (n-1,0) after one turn and to (n-1,n-1) after two.
                for (int t = 0; t < turn; t++) { int w = u; u = n - 1 - v; v = w; }
                // Each pixel takes its colour from the unturned module but is painted at the
                // turned spot, so the code stays within left..left+n-1 and top..top+n-1.
                if (m.get(x / 2, y / 2)) b.setPixel(left + u, top + v, Color.BLACK);
            }
        return b;
    }

    static ResultPoint[] points(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Packed ARGB pixels feed RGBLuminanceSource; a photo with no readable code makes decode
        // throw, which fails the test.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getResultPoints();
    }
}
