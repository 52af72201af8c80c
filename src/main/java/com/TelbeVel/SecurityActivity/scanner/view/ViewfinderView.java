/*
 * Draws the scanning overlay over the camera preview: a darkened surround, three nested white
 * squares sized from the canvas, orange corner marks that step between the squares, and either a
 * result bitmap or recently reported candidate points inside the camera's framing rectangle.
 * Nothing is drawn until setCameraManager supplies a manager whose framing rectangles are
 * non-null. Candidate points arrive through addPossibleResultPoint and reach onDraw through a list
 * that both sides lock. While no result bitmap is set, each full draw schedules another 80 ms
 * later, which drives both the corner animation and the fading of old points.
 */
package com.TelbeVel.SecurityActivity.scanner.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.TelbeVel.SecurityActivity.R;
import com.TelbeVel.SecurityActivity.capture.camera.CameraManager;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {

    /**
     * Counts draws made while corner marks are shown; every 30 draws the marks move to another
     * ring, cycling outer, middle, inner, middle, outer.
     */
    int frameCounter = 0;

    private CameraManager cameraManager;
    private final Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int possibleResultColor;
    /**
     * Points gathered since the last draw; onDraw swaps in a new list and keeps this one as
     * lastPossibleResultPoints.
     */
    private List<ResultPoint> possibleResultPoints;
    /**
     * Points from the previous draw, redrawn smaller once more; null when the draw before found no
     * new points.
     */
    private List<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possibleResultColor = resources.getColor(R.color.possible_result_points);
        possibleResultPoints = new ArrayList<>(5);
        lastPossibleResultPoints = null;
    }

    public void clearResultBitmap() {
        // The field is cleared before recycling so it never refers to a recycled bitmap, and
        // invalidate redraws with the mask colour and restarts the point animation.
        Bitmap oldBitmap = resultBitmap;
        resultBitmap = null;
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        // Reading the field once means the lock and the add use the same list even if onDraw swaps
        // a new list into the field meanwhile.
        List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            int size = points.size();
            // Past 20 entries only the newest 10 are kept: at 21 entries, subList(0, 11) removes
            // the 11 oldest.
            if (size > 20) {
                // trim it
                points.subList(0, size - 10).clear();
            }
        }
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = cameraManager.getFramingRect();
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        // Returning here skips the postInvalidateDelayed at the end, so no animation runs until
        // something else invalidates the view.
        if (frame == null || previewFrame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Geometry comes from the canvas in sixteenths, not from the framing rect: with width
        // 1080, unitX is 67, so the outer square spans 276 to 812, the middle 343 to 745 and the
        // inner 410 to 678. As unitX is rounded down, the left margin also takes width % 16 (8 px
        // here) while the right margin is exactly 4 * unitX.
        int unitX = width / 16;
        int unitY = height / 16;
        int outerLeft = width - unitX * 12;
        int outerRight = width - unitX * 4;
        int outerTop = height - unitY * 12;
        int outerBottom = height - unitY * 4;
        int middleLeft = width - unitX * 11;
        int middleRight = width - unitX * 5;
        int middleTop = height - unitY * 11;
        int middleBottom = height - unitY * 5;
        int innerLeft = width - unitX * 10;
        int innerRight = width - unitX * 6;
        int innerTop = height - unitY * 10;
        int innerBottom = height - unitY * 6;
        // The four bands do not overlap: top and bottom span the full width, and the side strips
        // cover only the rows between outerTop and outerBottom, leaving the outer square clear.
        canvas.drawRect(0, 0, width, outerTop, paint);
        canvas.drawRect(0, outerBottom, width, height, paint);
        canvas.drawRect(0, outerTop, outerLeft, outerBottom, paint);
        canvas.drawRect(outerRight, outerTop, width, outerBottom, paint);

        // 绘制三个白框
        paint.setColor(Color.WHITE);
        canvas.drawLine(outerLeft, outerTop, outerRight, outerTop, paint);
        canvas.drawLine(outerRight, outerTop, outerRight, outerBottom, paint);
        canvas.drawLine(outerRight, outerBottom, outerLeft, outerBottom, paint);
        canvas.drawLine(outerLeft, outerBottom, outerLeft, outerTop, paint);

        canvas.drawLine(middleLeft, middleTop, middleRight, middleTop, paint);
        canvas.drawLine(middleRight, middleTop, middleRight, middleBottom, paint);
        canvas.drawLine(middleRight, middleBottom, middleLeft, middleBottom, paint);
        canvas.drawLine(middleLeft, middleBottom, middleLeft, middleTop, paint);

        canvas.drawLine(innerLeft, innerTop, innerRight, innerTop, paint);
        canvas.drawLine(innerRight, innerTop, innerRight, innerBottom, paint);
        canvas.drawLine(innerRight, innerBottom, innerLeft, innerBottom, paint);
        canvas.drawLine(innerLeft, innerBottom, innerLeft, innerTop, paint);

        // 绘制方块的四个角
        int markThickness = unitX / 3;
        paint.setColor(Color.parseColor("#FFA800"));

        // Corner marks are drawn only while AppGlobals.messageShown is false. The ring that gets them
        // is chosen from frameCounter / 30, so they move between rings as draws add up.
        if (!AppGlobals.messageShown) {
            // Odd phases pick the middle ring, phase % 4 == 2 the inner ring, and phases 0, 4, 8
            // and so on the outer ring; with only the 80 ms reposts, one phase lasts about 2.4 s.
            int phase = frameCounter++ / 30;
            if (phase % 2 == 1) {
                canvas.drawRect(middleLeft, middleTop, middleLeft + unitX, middleTop + markThickness, paint);//↖
                canvas.drawRect(middleLeft, middleTop, middleLeft + markThickness, middleTop + unitX, paint);
                canvas.drawRect(middleRight - unitX, middleTop, middleRight, middleTop + markThickness, paint);//↗
                canvas.drawRect(middleRight - markThickness, middleTop, middleRight, middleTop + unitX, paint);
                canvas.drawRect(middleRight - unitX, middleBottom - markThickness, middleRight, middleBottom, paint);//↘
                canvas.drawRect(middleRight - markThickness, middleBottom - unitX, middleRight, middleBottom, paint);
                canvas.drawRect(middleLeft, middleBottom - markThickness, middleLeft + unitX, middleBottom, paint);//↙
                canvas.drawRect(middleLeft, middleBottom - unitX, middleLeft + markThickness, middleBottom, paint);
            } else if ((phase % 4) == 2) {
                canvas.drawRect(innerLeft, innerTop, innerLeft + unitX, innerTop + markThickness, paint);//↖
                canvas.drawRect(innerLeft, innerTop, innerLeft + markThickness, innerTop + unitX, paint);
                canvas.drawRect(innerRight - unitX, innerTop, innerRight, innerTop + markThickness, paint);//↗
                canvas.drawRect(innerRight - markThickness, innerTop, innerRight, innerTop + unitX, paint);
                canvas.drawRect(innerRight - unitX, innerBottom - markThickness, innerRight, innerBottom, paint);//↘
                canvas.drawRect(innerRight - markThickness, innerBottom - unitX, innerRight, innerBottom, paint);
                canvas.drawRect(innerLeft, innerBottom - markThickness, innerLeft + unitX, innerBottom, paint);//↙
                canvas.drawRect(innerLeft, innerBottom - unitX, innerLeft + markThickness, innerBottom, paint);
            } else {
                canvas.drawRect(outerLeft, outerTop, outerLeft + unitX, outerTop + markThickness, paint);//↖
                canvas.drawRect(outerLeft, outerTop, outerLeft + markThickness, outerTop + unitX, paint);
                canvas.drawRect(outerRight - unitX, outerTop, outerRight, outerTop + markThickness, paint);//↗
                canvas.drawRect(outerRight - markThickness, outerTop, outerRight, outerTop + unitX, paint);
                canvas.drawRect(outerRight - unitX, outerBottom - markThickness, outerRight, outerBottom, paint);//↘
                canvas.drawRect(outerRight - markThickness, outerBottom - unitX, outerRight, outerBottom, paint);
                canvas.drawRect(outerLeft, outerBottom - markThickness, outerLeft + unitX, outerBottom, paint);//↙
                canvas.drawRect(outerLeft, outerBottom - unitX, outerLeft + markThickness, outerBottom, paint);
            }
        }

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // Draw the possible result points, scaled from preview to frame coordinates
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();

            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = frame.left;
            int frameTop = frame.top;
            // With no new points, the previous set is dropped, so the smaller points stay visible
            // for only one draw after the last report.
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // The field gets a fresh list before drawing, so points reported during this draw
                // go to the new list rather than the one being iterated; the drawn list becomes
                // the previous set.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(160);
                paint.setColor(possibleResultColor);
                synchronized (currentPossible) {
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                frameTop + (int) (point.getY() * scaleY),
                                3.0f, paint);
                    }
                }
            }
            // currentLast was read before the swap above, so this draws the set from the prior
            // draw at half the radius. The redraw requested afterwards covers the view from its
            // top-left corner to 3 px past the frame's right and bottom edges, matching the 3.0f
            // radius of new points.
            if (currentLast != null) {
                paint.setAlpha(80);
                paint.setColor(possibleResultColor);
                synchronized (currentLast) {
                    float radius = 1.5f;
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                                + (int) (point.getY() * scaleY), radius, paint);
                    }
                }
            }

            // Request another update at the animation interval.
            postInvalidateDelayed(80L,
                    0,
                    0,
                    frame.right + 3,
                    frame.bottom + 3);
        }
    }
}
