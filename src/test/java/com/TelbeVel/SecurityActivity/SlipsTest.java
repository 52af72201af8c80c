/*
 * Runs ScannerActivity under Robolectric and checks two scanner jobs by their visible results: a
 * decode written to the report table at a set clock time, and the logo's fade after the device
 * turns. Both tests get their activity from scanner(), which prepares global, audio and sensor
 * state before the lifecycle runs. The first test reads back the report table through SqlExecutor.
 * The second pushes accelerometer events through the shadow SensorManager and evaluates the logo's
 * animation at a late time. tearDown clears the global flag that scanner() sets.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Slips in the scanner's jobs, each through the job it broke. (The frame animator's two slips are
 * caught by the touch screen's test, the info list's by the first-launch test.)
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    @After
    public void tearDown() {
        // AppGlobals.initialized is static, so without this reset the value set by scanner() would
        // still be true for tests that run after this one.
        AppGlobals.initialized = false;
    }

    // a scan at 23:30 on the 5th is logged as 2026/01/05 23:30:00 (the instrumented package makes
    // System.currentTimeMillis in ReportClient follow Robolectric's SystemClock)
    @Test
    @Config(instrumentedPackages = "com.TelbeVel.SecurityActivity.service")
    public void scanIsLoggedWithTodayAnd24HourTime() {
        ScannerActivity a = scanner();
        // GregorianCalendar counts months from 0. Hour 23 is chosen so that a 12-hour format would
        // show 11 and fail the assertion. The clock is set after setup, so only the decode below
        // reads this time.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, 0, 5, 23, 30).getTimeInMillis());
        // Only the decoded text and its format are filled in. The raw bytes, the result points and
        // the second handleDecode argument are all null.
        a.handleDecode(new Result("hello", null, null, BarcodeFormat.QR_CODE), null);
        // The first row of report is read, and its date and time columns are joined with one
        // space. Each column must therefore hold only its own part.
        Cursor c = new SqlExecutor(a).getReadableDatabase().rawQuery("select date, time from report", null);
        assertTrue(c.moveToFirst());
        assertEquals("2026/01/05 23:30:00", c.getString(0) + " " + c.getString(1));
    }

    // turning landscape then back to portrait: the logo ends fully visible
    @Test
    public void logoFadesBackInOnTurnToPortrait() {
        ScannerActivity a = scanner();
        SensorManager sm = (SensorManager) a.getSystemService(Application.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along x (9.8, 0, 0) reads as the device lying on its side, which is landscape.
        // The later event along y reads as upright, which is portrait.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {9.8f, 0, 0}).build());
        // Idling the main looper for a second runs the work the sensor event posted and lets the
        // started animation advance.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {0, 9.8f, 0}).build());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getAnimation gives the animation last set on the view, so after the turn back this is
        // the one that decides the logo's final state.
        Animation fade = a.findViewById(R.id.imageView1).getAnimation();
        // initialize gives the animation sizes without a layout pass, so getTransformation can run
        // on its own.
        fade.initialize(100, 100, 100, 100);
        fade.setStartTime(0);
        Transformation t = new Transformation();
        // Start time 0 and sample time 5000 ms put the sample past the end of any animation
        // shorter than 5 s. With fill not enabled, Android clamps that time to the end, so this
        // gives the final alpha.
        fade.getTransformation(5000, t);
        assertEquals(1f, t.getAlpha(), 0f);
    }

    /**
     * Builds the controller without running the lifecycle, so the ringer mode and the
     * accelerometer are in place before onCreate and onResume run.
     */
    private static ScannerActivity scanner() {
        // Set before the activity is built, so the activity's start-up already sees the flag as
        // true.
        AppGlobals.initialized = true;
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class);
        ((AudioManager) c.get().getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        SensorManager sm = (SensorManager) c.get().getSystemService(Application.SENSOR_SERVICE);
        // The shadow SensorManager has no sensors until one is added. Without this,
        // getDefaultSensor in the second test would give null and no listener would receive the
        // events.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return c.setup().get();
    }
}
