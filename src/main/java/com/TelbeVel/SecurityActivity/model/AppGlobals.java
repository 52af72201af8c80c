/*
 * Holds the app's shared mutable state in static fields: database settings, the supported locales,
 * the latest rotated scan bitmap with its crop rectangle, camera settings, the current lookup
 * result and UI flags. Other classes read and write the public fields directly, with no
 * synchronization. The product and the scanned picture go through getters and setters and are
 * cleared together by reset.
 */
package com.TelbeVel.SecurityActivity.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;

import com.TelbeVel.SecurityActivity.MainApplication;
import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.data.entity.PictureData;

import java.util.Locale;

// The class is used to storage global data/object
public class AppGlobals {
    public static String DATABASE_NAME = "sense.db";
    public static int databaseVersion = 1;
    public static Class activityClass = null;
    /**
     * Locale.getDefault() is read once, when the class is first initialized, so the first entry is
     * the device locale at that moment and can repeat one of the fixed entries.
     */
    public static Locale[] supportedLocales = {
            Locale.getDefault(),
            Locale.TRADITIONAL_CHINESE,
            Locale.SIMPLIFIED_CHINESE,
            Locale.ENGLISH,
            Locale.JAPAN,
            new Locale("th", "TH")
    };
    public static String locationTime = "";
    public static Bitmap lastBitmap = null;
    /**
     * ScanCropper.cropRegion fills this as left, top, width and height in pixels of the rotated
     * bitmap it also stores in lastBitmap. Each barcode crop overwrites both.
     */
    public static int[] cropRect = new int[4];
    public static byte[] frameBytes;
    /**
     * Starts as a new CameraSettings rather than null, so getConfig returns an object until
     * setConfig is given null.
     */
    private static CameraSettings config = new CameraSettings();
    private static BarcodeResult product = null;
    private static PictureData scannedPicture = null;
    private static boolean keyIn = false;
    public static Camera camera;

    public static boolean animateProductButton = true;

    public static boolean isProcessing = false;
    public static boolean initialized = false;
    public static boolean infoConfirmed = false;
    public static boolean messageShown = false;

    public static float floatButtonX = 0.0f;
    public static float floatButtonY = 100;

    public static boolean showPrivacy = true;
    public static boolean isTestVersion = false;

    public static Point screenSize = null;

    public static CameraSettings getConfig() {
        return config;
    }

    public static BarcodeResult getProduct() {
        return product;
    }

    public static PictureData getScannedPicture() {
        return scannedPicture;
    }

    public static boolean isKeyIn() {
        return keyIn;
    }

    /**
     * Resolves the id through MainApplication's context, so that context must already exist. An
     * unknown id makes getString throw Resources.NotFoundException.
     */
    public static String getStringResource(int resId) {
        return MainApplication.getAppContext().getString(resId);
    }

    public static void applyMatrix(Matrix matrix) {
    }

    public static void setConfig(CameraSettings cameraSettings) {
        config = cameraSettings;
    }

    public static void setKeyIn(boolean value) {
        keyIn = value;
    }

    public static void setProduct(BarcodeResult result) {
        product = result;
    }

    public static void setScannedPicture(PictureData data) {
        scannedPicture = data;
    }

    // Clears the product result and the scanned picture of the last lookup.
    public static void reset() {
        product = null;
        scannedPicture = null;
    }

    public static void setPreviewSize(int width, int height) {
    }

    public static void setDebugMode(boolean value) {
    }
}
