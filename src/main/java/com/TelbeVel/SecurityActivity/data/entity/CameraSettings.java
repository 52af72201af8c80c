/*
 * A plain holder of public string fields that all start empty rather than null, so any field can
 * be read, compared or sent before it is filled. The device and camera groups are the values that
 * go out to the label service, and the last group holds what the service answers with. Camera
 * values such as zoom limits and ISO choices are kept as text, not numbers.
 */
package com.TelbeVel.SecurityActivity.data.entity;

/**
 * Device and camera details sent to the label service, and the settings it answers with.
 */
public class CameraSettings {
    // Device, filled by InitialLogoActivity.fillDeviceInfo
    public String deviceName = "";
    public String model = "";
    public String screenSize = "";
    public String osVersion = "";
    public String osBuild = "";
    public String manufacturer = "";
    public String osType = "";
    public String languageId = "";
    public String memorySize = "";
    public String memoryCache = "";

    // Camera parameters, filled by InitialLogoActivity.readCameraParams
    public String cameraChecked = "";
    public String zoomSupported = "";
    public String maxZoom = "";
    public String zoom = "";
    public String isoValues = "";
    public String iso = "";
    public String sharpness = "";
    public String sharpnessMax = "";
    public String sharpnessMin = "";
    public String sharpnessValue = "";
    public String whiteBalanceValues = "";
    public String whiteBalance = "";

    // Server settings, filled by XmlParser.parseCameraSettings
    public String majorHtmlEdit = "";
    public String minorHtmlEdit = "";
    public String generalHtmlEdit = "";
    public String onlineVersion = "";
}
