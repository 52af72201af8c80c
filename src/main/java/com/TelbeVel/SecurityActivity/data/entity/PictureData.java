/*
 * Holds one scan: four two-element corner arrays that stay at zero until set, the frame bitmap
 * (null until set) and the decoded text.
 */
package com.TelbeVel.SecurityActivity.data.entity;

import android.graphics.Bitmap;

/**
 * The scanned code: its corner points (x, y) in the frame bitmap, the bitmap and the code text.
 */
public class PictureData {
    public float[] pointA = new float[2];
    public float[] pointB = new float[2];
    public float[] pointC = new float[2];
    public float[] pointD = new float[2];
    public Bitmap bitmap = null;
    public String label = "";
}
