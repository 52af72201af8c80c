/*
 * Reads and writes the app's string settings in one SharedPreferences file under fixed keys, and
 * reads the label service codes and URL from string resources. Every call goes through
 * MainApplication.getAppContext(), so these classes hold no state of their own and each setter
 * commits at once. DeviceInfo copies Build fields into a plain object.
 */
package com.TelbeVel.SecurityActivity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.TelbeVel.SecurityActivity.MainApplication;
import com.TelbeVel.SecurityActivity.R;

/**
 * Holder for two static nested classes; it has no members of its own.
 */
public class PrefsHelper {

    /**
     * The app's stored settings (SharedPreferences "app_settings"). Unset values read as "".
     * Needs MainApplication.getAppContext() to be ready.
     */
    public static class ApiKeys {
        /**
         * Looked up on every call rather than kept; all keys here share this one file.
         */
        private static SharedPreferences prefs() {
            return MainApplication.getAppContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        }

        public static String getValue(String key) {
            // A key never written reads as "", not null, so callers test for "" to mean unset.
            return prefs().getString(key, "");
        }

        public static void setValue(String key, String value) {
            // commit writes before returning, on the caller's thread, and its boolean result is
            // not passed on. A null value removes the key, which then reads back as "".
            prefs().edit().putString(key, value).commit();
        }

        /**
         * Each named pair below only fixes a key for getValue and setValue; this one uses
         * "guideflag".
         */
        public static String getGuideFlag() {
            return getValue("guideflag");
        }

        public static void setGuideFlag(String value) {
            setValue("guideflag", value);
        }

        /**
         * Coordinates are kept as text; nothing here parses or checks them.
         */
        public static String getLatitude() {
            return getValue("latitude");
        }

        public static void setLatitude(String value) {
            setValue("latitude", value);
        }

        public static String getLongitude() {
            return getValue("longitude");
        }

        public static void setLongitude(String value) {
            setValue("longitude", value);
        }

        /**
         * Written by setInitData; there is no setter of its own.
         */
        public static String getUuid() {
            return getValue("uuid");
        }

        /**
         * Reads "Y" once setInitData has run and "" before.
         */
        public static String getRegisteredFlag() {
            return getValue("registered");
        }

        /**
         * Stores the server's registration answer, the device UUID, and marks the device registered.
         */
        public static void setInitData(String data) {
            // Two separate commits, uuid first, so a "Y" flag means the uuid was already written.
            setValue("uuid", data);
            setValue("registered", "Y");
        }

        public static String getServiceCode() {
            return getValue("servicecode");
        }

        public static void setServiceCode(String value) {
            setValue("servicecode", value);
        }

        public static String getUploadFlag() {
            return getValue("uploadflag");
        }

        public static void setUploadFlag(String value) {
            setValue("uploadflag", value);
        }

        // Last update time of each info page (InfoId 1 to 15)
        public static String getUpdateTime1() {
            // The key is "updatetime" plus the number, so getValue("updatetime" + n) reads the
            // same value for n from 1 to 15.
            return getValue("updatetime1");
        }

        public static void setUpdateTime1(String value) {
            setValue("updatetime1", value);
        }

        public static String getUpdateTime2() {
            return getValue("updatetime2");
        }

        public static void setUpdateTime2(String value) {
            setValue("updatetime2", value);
        }

        public static String getUpdateTime3() {
            return getValue("updatetime3");
        }

        public static void setUpdateTime3(String value) {
            setValue("updatetime3", value);
        }

        public static String getUpdateTime4() {
            return getValue("updatetime4");
        }

        public static void setUpdateTime4(String value) {
            setValue("updatetime4", value);
        }

        public static String getUpdateTime5() {
            return getValue("updatetime5");
        }

        public static void setUpdateTime5(String value) {
            setValue("updatetime5", value);
        }

        public static String getUpdateTime6() {
            return getValue("updatetime6");
        }

        public static void setUpdateTime6(String value) {
            setValue("updatetime6", value);
        }

        public static String getUpdateTime7() {
            return getValue("updatetime7");
        }

        public static void setUpdateTime7(String value) {
            setValue("updatetime7", value);
        }

        public static String getUpdateTime8() {
            return getValue("updatetime8");
        }

        public static void setUpdateTime8(String value) {
            setValue("updatetime8", value);
        }

        public static String getUpdateTime9() {
            return getValue("updatetime9");
        }

        public static void setUpdateTime9(String value) {
            setValue("updatetime9", value);
        }

        public static String getUpdateTime10() {
            return getValue("updatetime10");
        }

        public static void setUpdateTime10(String value) {
            setValue("updatetime10", value);
        }

        public static String getUpdateTime11() {
            return getValue("updatetime11");
        }

        public static void setUpdateTime11(String value) {
            setValue("updatetime11", value);
        }

        public static String getUpdateTime12() {
            return getValue("updatetime12");
        }

        public static void setUpdateTime12(String value) {
            setValue("updatetime12", value);
        }

        public static String getUpdateTime13() {
            return getValue("updatetime13");
        }

        public static void setUpdateTime13(String value) {
            setValue("updatetime13", value);
        }

        public static String getUpdateTime14() {
            return getValue("updatetime14");
        }

        public static void setUpdateTime14(String value) {
            setValue("updatetime14", value);
        }

        public static String getUpdateTime15() {
            return getValue("updatetime15");
        }

        public static void setUpdateTime15(String value) {
            setValue("updatetime15", value);
        }

        // Label service settings (res/values/settings.xml)
        public static String getAppCode() {
            // These come from string resources, not from preferences, so they cannot be changed at
            // run time and setValue does not affect them.
            return MainApplication.getAppContext().getString(R.string.app_code);
        }

        public static String getApiCode() {
            return MainApplication.getAppContext().getString(R.string.api_code);
        }

        public static String getLogAppCode() {
            return MainApplication.getAppContext().getString(R.string.log_app_code);
        }

        public static String getLogApiCode() {
            return MainApplication.getAppContext().getString(R.string.log_api_code);
        }

        public static String getServiceUrl() {
            return MainApplication.getAppContext().getString(R.string.service_url);
        }
    }

    /**
     * The phone's brand, model, maker and OS release/build, from android.os.Build.
     */
    public static class DeviceInfo {
        /**
         * Each field is copied from Build when the object is made; the fields are public and can
         * be overwritten.
         */
        public String brand = Build.BRAND;
        public String model = Build.MODEL;
        public String manufacturer = Build.MANUFACTURER;
        public String osVersion = Build.VERSION.RELEASE;
        public String osBuild = Build.DISPLAY;
    }
}
