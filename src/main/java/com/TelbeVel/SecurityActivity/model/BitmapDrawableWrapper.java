/*
 * Draws one bitmap unscaled at the canvas origin and reports the bitmap's pixel size as both its
 * intrinsic and minimum size, so layouts size it to the bitmap. Alpha and color filter calls
 * change nothing, and the opacity is always reported as translucent.
 */
package com.TelbeVel.SecurityActivity.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapDrawableWrapper extends Drawable {
    private Bitmap bitmap;


    public BitmapDrawableWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The drawable bounds are ignored, so with larger bounds the bitmap still sits at the
        // top-left corner.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }
}
