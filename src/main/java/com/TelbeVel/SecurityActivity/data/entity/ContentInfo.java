/*
 * A plain record of four string fields, each starting empty, with no behaviour of its own.
 */
package com.TelbeVel.SecurityActivity.data.entity;

/**
 * One info page of the label service, as XmlParser.parseInfoList reads it.
 */
public class ContentInfo {
    public String infoId = "";
    public String infoKey = "";
    public String infoVersion = "";
    public String infoContent = "";
}
