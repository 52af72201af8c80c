/*
 * Straightens and crops a scanned code out of a bitmap using an origin and two reference points, A
 * and B. computeRotation gives the angle of the vector from A to the origin, and cropImage rotates
 * the whole bitmap by it. A and B are then carried from the source into the rotated bitmap as
 * polar coordinates about each image's center, and a box sized from their distance is cut out: a
 * wide rectangle for barcodes, a square for QR codes. Only the barcode path writes its rectangle
 * and the rotated bitmap into AppGlobals.
 */
package com.TelbeVel.SecurityActivity.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class ScanCropper {
    /**
     * The unrotated bitmap. cropImage rotates and crops it afresh on every call.
     */
    Bitmap source;
    double originX;
    double originY;
    /**
     * A comes from the horizontal point and B from the vertical point. A sets the rotation, and A
     * and B together set the crop box.
     */
    double pointAX;
    double pointAY;
    double pointBX;
    double pointBY;

    public ScanCropper(Bitmap pSource, double pStartPointX, double pStartPointY, double pHorizontal_pointX, double pHorizontal_pointY,
                       double pVertical_pointX, double pVertical_pointY, double pBottom_pointX, double pBottom_pointY) {
        source = pSource;
        originX = pStartPointX;
        originY = pStartPointY;
        pointAX = pHorizontal_pointX;
        pointAY = pHorizontal_pointY;
        pointBX = pVertical_pointX;
        pointBY = pVertical_pointY;
    }

    private double cosDeg(double pDegree) {
        return Math.cos(pDegree / 180 * Math.PI);
    }

    private double sinDeg(double pDegree) {
        return Math.sin(pDegree / 180 * Math.PI);
    }

    /**
     * asin of dx/radius gives -90 to 90 degrees, and the branches use the sign of dy to widen
     * this. Examples: dx 10, dy -10 gives 45, then 180 - 45 = 135. dx -10, dy -10 gives -45, then
     * 225. dx 0, dy -5 gives 0, then 180. If A equals the origin the radius is 0 and the angle is
     * NaN, which Math.round turns into 0. Results run from -90 to 270.
     */
    private int computeRotation() {
        double tmpAngle = 0.0;
        double dx = originX - pointAX;
        double dy = originY - pointAY;

        double radius = Math.sqrt(dx * dx + dy * dy);
        tmpAngle = Math.asin(dx / radius) / Math.PI * 180;

        if (dy < 0 & dx > 0) {
            tmpAngle = 90 - tmpAngle + 90; //2 quadrant
        } else if (dy < 0 & dx < 0) {
            tmpAngle = 90 - tmpAngle + 90; //3 quadrant
        } else if ((int) tmpAngle == -90) {
            tmpAngle = 270;
        } else if ((int) tmpAngle == 0) {
            if (dy < 0) {
                tmpAngle = 180;
            }
        }

        // The inner round returns a long. The outer call widens it to float and returns an int.
        return Math.round(Math.round(tmpAngle));
    }

    /**
     * Maps A and B into pRotatedImage and cuts a box from A' whose sides are 3.6 and 1.9 times the
     * scaled A'B' distance. It records the clamped box in AppGlobals.cropRect and the rotated
     * bitmap in lastBitmap.
     */
    private Bitmap cropRegion(Bitmap pSource, Bitmap pRotatedImage, int pRotate) {
        int width = pSource.getWidth();
        int height = pSource.getHeight();
        int rotatedWidth = pRotatedImage.getWidth(); // 取得圖片旋轉後的寬度
        int rotatedHeight = pRotatedImage.getHeight(); // 取得圖片旋轉後的高度
        int rotatedCenterX = rotatedWidth / 2;
        int rotatedCenterY = rotatedHeight / 2;

        System.out.println("Crope");

        double pointARotate = 0.0;
        double pointBRotate = 0.0;
        double pointARadius = 0.0;
        double pointBRadius = 0.0;
        double pointAX = 0.0;
        double pointAY = 0.0;
        double pointBX = 0.0;
        double pointBY = 0.0;
        double startX = 0.0;
        double startY = 0.0;
        double endX = 0.0;
        double endY = 0.0;
        double heightScale = 1.9;
        double widthScale = 3.6;
        double offsetScale = 0.39;
        double diagonalline = 0.0;

        System.out.println("1");
        // The centers use integer division, so a 641-pixel-wide source has its center x at 320.
        pointARadius = Math.sqrt((this.pointAX - (double) (width / 2)) * (this.pointAX - (double) (width / 2)) + (this.pointAY - (double) (height / 2)) * (this.pointAY - (double) (height / 2))); //取得A點與圖片中心的半徑
        pointBRadius = Math.sqrt((this.pointBX - (double) (width / 2)) * (this.pointBX - (double) (width / 2)) + (this.pointBY - (double) (height / 2)) * (this.pointBY - (double) (height / 2)));//取得B點與圖片中心的半徑
        // asin of |dy|/radius gives 0 to 90 degrees whatever the side. The quadrant tests below
        // widen it so that x = center - r·cos and y = center - r·sin give the point back.
        pointARotate = Math.asin(Math.abs(this.pointAY - (double) (height / 2)) / pointARadius) / Math.PI * 180;//計算A點的角度
        pointBRotate = Math.asin(Math.abs(this.pointBY - (double) (height / 2)) / pointBRadius) / Math.PI * 180;//計算B點的角度

        System.out.println("2");
        if (this.pointAX < (double) (width / 2) && this.pointAY > (double) (height / 2)) {//判斷A點在第幾象限
            pointARotate = 360 - pointARotate;
        } else if (this.pointAX > (double) (width / 2) && this.pointAY < (double) (height / 2)) {
            pointARotate = 180 - pointARotate;
        } else if (this.pointAX > (double) (width / 2) && this.pointAY > (double) (height / 2)) {
            pointARotate = 180 + pointARotate;
        }

        if (this.pointBX < (double) (width / 2) && this.pointBY > (double) (height / 2)) {//判斷B點在第幾象限
            pointBRotate = 360 - pointBRotate;
        } else if (this.pointBX > (double) (width / 2) && this.pointBY < (double) (height / 2)) {
            pointBRotate = 180 - pointBRotate;
        } else if (this.pointBX > (double) (width / 2) && this.pointBY > (double) (height / 2)) {
            pointBRotate = 180 + pointBRotate;
        }

        System.out.println("3");
        // Values in [0, 90) stay as they are, and any other value ends up 360 lower. For example,
        // 135 becomes -225 and -45 stays -45. cos and sin place the point the same either way.
        if (pRotate < 0) {
            pRotate = 360 + pRotate;
        }
        if (pRotate < 0 || pRotate >= 90) {
            pRotate = pRotate - 360;
        }

        // Adding the same angle the bitmap was turned by moves each point around the center as
        // Matrix.setRotate moved the pixels. Positive degrees turn clockwise on screen because y
        // grows downward.
        pointARotate = pointARotate + (double) (pRotate);
        pointBRotate = pointBRotate + (double) (pRotate);
        System.out.println("4");
        // The rotated bitmap's own center is used because a turn that is not a multiple of 90
        // degrees enlarges the bitmap.
        pointAX = rotatedCenterX - pointARadius * cosDeg(pointARotate);
        pointAY = rotatedCenterY - pointARadius * sinDeg(pointARotate);
        pointBX = rotatedCenterX - pointBRadius * cosDeg(pointBRotate);
        pointBY = rotatedCenterY - pointBRadius * sinDeg(pointBRotate);

        // Example: A' at (500, 400) and B' 91 pixels away give a diagonal of 100, a start of (461,
        // 361) and a 360 by 190 box. In an 800-pixel-wide rotated image the width is then clamped
        // to 339.
        diagonalline = (Math.sqrt((pointAX - pointBX) * (pointAX - pointBX) + (pointAY - pointBY) * (pointAY - pointBY))) / 0.91;//計算對角線長度

        startX = pointAX - (diagonalline * offsetScale);
        startY = pointAY - (diagonalline * offsetScale);
        endX = startX + (diagonalline * widthScale);
        endY = startY + (diagonalline * heightScale);

        System.out.println("Width:" + pRotatedImage.getWidth());
        System.out.println("Height:" + pRotatedImage.getHeight());

        System.out.println("point5:" + startX + "," + startY);
        System.out.println("point6:" + endX + "," + endY);

        AppGlobals.cropRect[0] = (int) startX;
        AppGlobals.cropRect[1] = (int) startY;
        // Width and height are clamped to what remains right of x and below y in the rotated image.
        if ((int) (endX - startX) > pRotatedImage.getWidth() - AppGlobals.cropRect[0]) {
            AppGlobals.cropRect[2] = pRotatedImage.getWidth() - AppGlobals.cropRect[0];
        } else {
            AppGlobals.cropRect[2] = (int) (endX - startX);
        }
        if ((int) (endY - startY) > pRotatedImage.getHeight() - AppGlobals.cropRect[1]) {
            AppGlobals.cropRect[3] = pRotatedImage.getHeight() - AppGlobals.cropRect[1];
        } else {
            AppGlobals.cropRect[3] = (int) (endY - startY);
        }
        // A start left of or above the image moves to its edge, and the size shrinks by as much.
        if (AppGlobals.cropRect[0] < 0) {
            AppGlobals.cropRect[2] += AppGlobals.cropRect[0];
            AppGlobals.cropRect[0] = 0;
        }
        if (AppGlobals.cropRect[1] < 0) {
            AppGlobals.cropRect[3] += AppGlobals.cropRect[1];
            AppGlobals.cropRect[1] = 0;
        }
        // cropRect is in lastBitmap's pixel coordinates, so the two together describe this crop.
        AppGlobals.lastBitmap = pRotatedImage;

        // createBitmap throws IllegalArgumentException if the rectangle lies wholly outside the
        // rotated bitmap, which leaves a zero or negative size.
        return Bitmap.createBitmap(pRotatedImage, AppGlobals.cropRect[0], AppGlobals.cropRect[1], AppGlobals.cropRect[2], AppGlobals.cropRect[3]);
    }

    /**
     * Uses the same point mapping as cropRegion, but cuts a square whose side is twice the
     * diagonal and keeps its rectangle local, leaving AppGlobals untouched. With a diagonal of 100
     * and A' at (500, 400), the square starts at (461, 361) with side 200.
     */
    private Bitmap cropQrCode(Bitmap pSource, Bitmap pRotatedImage, int pRotate) {
        int width = pSource.getWidth();
        int height = pSource.getHeight();
        int rotatedWidth = pRotatedImage.getWidth();
        int rotatedHeight = pRotatedImage.getHeight();
        int rotatedCenterX = rotatedWidth / 2;
        int rotatedCenterY = rotatedHeight / 2;

        System.out.println("CropeQRCode");

        double pointARotate = 0.0;
        double pointBRotate = 0.0;
        double pointARadius = 0.0;
        double pointBRadius = 0.0;
        double pointAX = 0.0;
        double pointAY = 0.0;
        double pointBX = 0.0;
        double pointBY = 0.0;
        double startX = 0.0;
        double startY = 0.0;
        double endX = 0.0;
        double endY = 0.0;
        double offsetScale = 0.39;
        double sizeScale = 2.0;
        double diagonalline = 0.0;

        System.out.println("1");
        pointARadius = Math.sqrt((this.pointAX - (double) (width / 2)) * (this.pointAX - (double) (width / 2)) + (this.pointAY - (double) (height / 2)) * (this.pointAY - (double) (height / 2))); //取得A點與圖片中心的半徑
        pointBRadius = Math.sqrt((this.pointBX - (double) (width / 2)) * (this.pointBX - (double) (width / 2)) + (this.pointBY - (double) (height / 2)) * (this.pointBY - (double) (height / 2)));//取得B點與圖片中心的半徑
        pointARotate = Math.asin(Math.abs(this.pointAY - (double) (height / 2)) / pointARadius) / Math.PI * 180;//計算A點的角度
        pointBRotate = Math.asin(Math.abs(this.pointBY - (double) (height / 2)) / pointBRadius) / Math.PI * 180;//計算B點的角度

        System.out.println("2");
        if (this.pointAX < (double) (width / 2) && this.pointAY > (double) (height / 2)) {//判斷A點在第幾象限
            pointARotate = 360 - pointARotate;
        } else if (this.pointAX > (double) (width / 2) && this.pointAY < (double) (height / 2)) {
            pointARotate = 180 - pointARotate;
        } else if (this.pointAX > (double) (width / 2) && this.pointAY > (double) (height / 2)) {
            pointARotate = 180 + pointARotate;
        }

        if (this.pointBX < (double) (width / 2) && this.pointBY > (double) (height / 2)) {//判斷B點在第幾象限
            pointBRotate = 360 - pointBRotate;
        } else if (this.pointBX > (double) (width / 2) && this.pointBY < (double) (height / 2)) {
            pointBRotate = 180 - pointBRotate;
        } else if (this.pointBX > (double) (width / 2) && this.pointBY > (double) (height / 2)) {
            pointBRotate = 180 + pointBRotate;
        }

        System.out.println("3");
        if (pRotate < 0) {
            pRotate = 360 + pRotate;
        }

        if (pRotate < 0 || pRotate >= 90) {
            pRotate = pRotate - 360;
        }

        pointARotate = pointARotate + (double) (pRotate);
        pointBRotate = pointBRotate + (double) (pRotate);
        System.out.println("4");
        pointAX = rotatedCenterX - pointARadius * cosDeg(pointARotate);
        pointAY = rotatedCenterY - pointARadius * sinDeg(pointARotate);
        pointBX = rotatedCenterX - pointBRadius * cosDeg(pointBRotate);
        pointBY = rotatedCenterY - pointBRadius * sinDeg(pointBRotate);

        diagonalline = (Math.sqrt((pointAX - pointBX) * (pointAX - pointBX) + (pointAY - pointBY) * (pointAY - pointBY))) / 0.91;

        startX = pointAX - (diagonalline * offsetScale);
        startY = pointAY - (diagonalline * offsetScale);
        endX = startX + (diagonalline * sizeScale);
        endY = startY + (diagonalline * sizeScale);

        System.out.println("5");
        // The square is clamped to the rotated image as cropRegion clamps its rectangle.
        int left = (int) startX;
        int top = (int) startY;
        int cropWidth = Math.min((int) (endX - startX), pRotatedImage.getWidth() - left);
        int cropHeight = Math.min((int) (endY - startY), pRotatedImage.getHeight() - top);
        if (left < 0) {
            cropWidth += left;
            left = 0;
        }
        if (top < 0) {
            cropHeight += top;
            top = 0;
        }
        return Bitmap.createBitmap(pRotatedImage, left, top, cropWidth, cropHeight);
    }

    /**
     * isBarCode selects the wide barcode box, and a null value throws NullPointerException on
     * unboxing. Each call makes a full rotated copy of the source before cropping.
     */
    public Bitmap cropImage(Boolean isBarCode) {
        Bitmap result = null;
        BitmapDrawable originDrawable = new BitmapDrawable(source);
        //Step 1: rotate
        Bitmap originalBitmap = source;
        int width = originalBitmap.getWidth();      // 取得圖片原始的寬度
        int height = originalBitmap.getHeight();    // 取得圖片原始的高度
        Matrix rotateMatrix = new Matrix();         //旋转矩阵
        // A whole number of degrees from -90 to 270.
        int rotate = computeRotation();             //旋转角度
        rotateMatrix.setRotate(rotate);             // 旋转图片 动作
        // With filtering on and a rotation that is not a multiple of 90, the result is larger than
        // width by height.
        Bitmap rotateBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, rotateMatrix, true);
        //Step 2: Crop
        if (isBarCode) {
            result = cropRegion(originalBitmap, rotateBitmap, rotate);
        } else {
            result = cropQrCode(originalBitmap, rotateBitmap, rotate);
        }
        return result;
    }
}
