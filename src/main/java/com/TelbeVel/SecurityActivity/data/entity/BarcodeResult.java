/*
 * A plain mutable holder with public fields written directly. Every string field starts as "" and
 * every bitmap as null, so readers get empty text rather than null for anything the parser did not
 * fill.
 */
package com.TelbeVel.SecurityActivity.data.entity;

import android.graphics.Bitmap;

/**
 * The product answer for one label, as XmlParser.parseProductInfo reads it.
 */
public class BarcodeResult {
    /**
     * Null until an image is set; scaledHeight is set along with it.
     */
    public Bitmap image = null;
    public String styleId = "";
    public String volumeNo = "";
    public String labelNo = "";
    public String stateId = "";
    public String imageProvider = "";
    public String enterpriseId = "";
    public String enterpriseName = "";
    public String productId = "";
    public String productName = "";
    public String productEName = "";
    public String resumeId = "";
    public String produceDate = "";
    public String hasGarantee = "";
    public String garanteeDate = "";
    public String officalUrl = "";
    public String servicePhone = "";
    public String resumeDescription = "";
    public String resumeOfficalUrl = "";
    public String logisticsId = "";
    public String area = "";
    public String logisticsDescription = "";
    public String epLogisticsId = "";
    public String logisticsOfficalUrl = "";
    /**
     * Starts false and is changed only by whoever fills the object.
     */
    public boolean isActivity = false;
    public String localHtml = "";
    public String returnCode = "";
    public Bitmap image1 = null;
    public Bitmap image2 = null;
    public String webUrl = "";
    public String lab05WebUrl = "";
    /**
     * Null until set, like the other bitmaps; no loading happens in this class.
     */
    public Bitmap lab05BtnImg = null;

    /** Height in pixels of image scaled to the screen width (set by the queries). */
    public int scaledHeight = 0;
}
