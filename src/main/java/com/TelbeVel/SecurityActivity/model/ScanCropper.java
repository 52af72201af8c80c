package com.TelbeVel.SecurityActivity.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class ScanCropper {
    Bitmap source;
    double originX;
    double originY;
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
     * Gives the angle of the vector from A to the origin point, in degrees. Examples: (dx, dy) =
     * (100, 0) gives 90; (0, -100) gives 180; (-100, 0) gives 270; (-70.7, -70.7) gives 225.
     */
    private int computeRotation() {
        double tmpAngle = 0.0;
        double tmpStartPointX = originX - pointAX;
        double tmpStartPointY = originY - pointAY;

        double tmpX = tmpStartPointX;
        double tmpY = tmpStartPointY;

        double tmpRadius = Math.sqrt(tmpX * tmpX + tmpY * tmpY);
        // asin only yields -90..90, so the branches below lift the result into 0..360 by sign of
        // dx and dy.
        tmpAngle = Math.asin(tmpX / tmpRadius) / Math.PI * 180;

        if (tmpY < 0 & tmpX > 0) {
            tmpAngle = 90 - tmpAngle + 90; //2 quadrant
        } else if (tmpY < 0 & tmpX < 0) {
            tmpAngle = 90 - tmpAngle + 90; //3 quadrant
        } else if ((int) tmpAngle == -90) {
            tmpAngle = 270;
        } else if ((int) tmpAngle == 0) {
            if (tmpY < 0) {
                tmpAngle = 180;
            }
        }

        // If the two points coincide the radius is 0 and the angle is NaN. Math.round(NaN) is 0,
        // so no rotation is applied.
        return Math.round(Math.round(tmpAngle));
    }

    /**
     * Maps A and B from the source image into the rotated image. It then builds a rectangle scaled
     * from their distance, records it in AppGlobals.cropRect and AppGlobals.lastBitmap, and
     * returns that region.
     */
    private Bitmap cropRegion(Bitmap pSource, Bitmap pRotatedImage, int pRotate) {
        int width = pSource.getWidth();
        int height = pSource.getHeight();
        int originalWidth = pRotatedImage.getWidth(); // 取得圖片旋轉後的寬度
        int originalHeight = pRotatedImage.getHeight(); // 取得圖片旋轉後的高度
        int originalSourceImageWidth = originalWidth / 2;
        int originalSourceImageHeight = originalHeight / 2;
        Bitmap CroppedImage = null;

        System.out.println("Crope");

        double pointARotate = 0.0;
        double pointBRotate = 0.0;
        double pointARadius = 0.0;
        double pointBRadius = 0.0;
        double pointAX = 0.0;
        double pointAY = 0.0;
        double pointBX = 0.0;
        double pointBY = 0.0;
        double point5X = 0.0;
        double point5Y = 0.0;
        double point6X = 0.0;
        double point6Y = 0.0;
        double point8Scale = 1.9;
        double point6Scale = 3.6;
        double point5MoveScale = 0.39;
        double diagonalline = 0.0;

        System.out.println("1");
        // Radii are taken from the source center; integer division means a 101-pixel width uses
        // 50.
        pointARadius = Math.sqrt((this.pointAX - (double) (width / 2)) * (this.pointAX - (double) (width / 2)) + (this.pointAY - (double) (height / 2)) * (this.pointAY - (double) (height / 2))); //取得A點與圖片中心的半徑
        pointBRadius = Math.sqrt((this.pointBX - (double) (width / 2)) * (this.pointBX - (double) (width / 2)) + (this.pointBY - (double) (height / 2)) * (this.pointBY - (double) (height / 2)));//取得B點與圖片中心的半徑
        pointARotate = Math.asin(Math.abs(this.pointAY - (double) (height / 2)) / pointARadius) / Math.PI * 180;//計算A點的角度
        pointBRotate = Math.asin(Math.abs(this.pointBY - (double) (height / 2)) / pointBRadius) / Math.PI * 180;//計算B點的角度

        System.out.println("2");
        // asin above gives 0..90 from |dy|. The quadrant tests extend it to a full turn, while
        // points exactly on a center line keep the raw value.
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
        // Folds the rotation into -270..89. For example 135 becomes -225, and 45 stays 45.
        if (pRotate < 0) {
            pRotate = 360 + pRotate;
        }
        if (pRotate < 0 || pRotate >= 90) {
            pRotate = pRotate - 360;
        }

        pointARotate = pointARotate + (double) (pRotate);
        pointBRotate = pointBRotate + (double) (pRotate);
        System.out.println("4");
        // The rotated bitmap is a larger bounding box, so positions are measured from its own
        // center rather than the source center.
        pointAX = originalSourceImageWidth - pointARadius * cosDeg(pointARotate);
        pointAY = originalSourceImageHeight - pointARadius * sinDeg(pointARotate);
        pointBX = originalSourceImageWidth - pointBRadius * cosDeg(pointBRotate);
        pointBY = originalSourceImageHeight - pointBRadius * sinDeg(pointBRotate);

        // A distance of 91 between A and B gives a diagonal of 100. The region then starts 39 up
        // and left of A and spans 360 by 190.
        diagonalline = (Math.sqrt((pointAX - pointBX) * (pointAX - pointBX) + (pointAY - pointBY) * (pointAY - pointBY))) / 0.91;//計算對角線長度

        point5X = pointAX - (diagonalline * point5MoveScale);
        point5Y = pointAY - (diagonalline * point5MoveScale);
        point6X = point5X + (diagonalline * point6Scale);
        point6Y = point5Y + (diagonalline * point8Scale);

        System.out.println("Width:" + pRotatedImage.getWidth());
        System.out.println("Height:" + pRotatedImage.getHeight());

        System.out.println("point5:" + point5X + "," + point5Y);
        System.out.println("point6:" + point6X + "," + point6Y);

        AppGlobals.cropRect[0] = (int) point5X;
        AppGlobals.cropRect[1] = (int) point5Y;
        // Width and height are clamped to what remains right of x and below y in the rotated image.
        if ((int) (point6X - point5X) > pRotatedImage.getWidth() - AppGlobals.cropRect[0]) {
            AppGlobals.cropRect[2] = pRotatedImage.getWidth() - AppGlobals.cropRect[0];
        } else {
            AppGlobals.cropRect[2] = (int) (point6X - point5X);
        }
        if ((int) (point6Y - point5Y) > pRotatedImage.getHeight() - AppGlobals.cropRect[1]) {
            AppGlobals.cropRect[3] = pRotatedImage.getHeight() - AppGlobals.cropRect[1];
        } else {
            AppGlobals.cropRect[3] = (int) (point6Y - point5Y);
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
        AppGlobals.lastBitmap = pRotatedImage;

        // createBitmap throws IllegalArgumentException if the rectangle lies wholly outside the
        // rotated bitmap, which leaves a zero or negative size.
        CroppedImage = Bitmap.createBitmap(pRotatedImage, AppGlobals.cropRect[0], AppGlobals.cropRect[1], AppGlobals.cropRect[2], AppGlobals.cropRect[3]);
        return CroppedImage;
    }

    /**
     * Same mapping as cropRegion, but it returns a square without touching AppGlobals. A diagonal
     * of 100 gives a 200 by 200 region starting 39 up and left of A.
     */
    private Bitmap cropQrCode(Bitmap pSource, Bitmap pRotatedImage, int pRotate) {
        int width = pSource.getWidth();
        int height = pSource.getHeight();
        int originalWidth = pRotatedImage.getWidth();
        int originalHeight = pRotatedImage.getHeight();
        int originalSourceImageWidth = originalWidth / 2;
        int originalSourceImageHeight = originalHeight / 2;

        System.out.println("CropeQRCode");

        double pointARotate = 0.0;
        double pointBRotate = 0.0;
        double pointARadius = 0.0;
        double pointBRadius = 0.0;
        double pointAX = 0.0;
        double pointAY = 0.0;
        double pointBX = 0.0;
        double pointBY = 0.0;
        double point5X = 0.0;
        double point5Y = 0.0;
        double point7X = 0.0;
        double point7Y = 0.0;
        double point5MoveScale = 0.39;
        double point6MoveScale = 2.0;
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
        pointAX = originalSourceImageWidth - pointARadius * cosDeg(pointARotate);
        pointAY = originalSourceImageHeight - pointARadius * sinDeg(pointARotate);
        pointBX = originalSourceImageWidth - pointBRadius * cosDeg(pointBRotate);
        pointBY = originalSourceImageHeight - pointBRadius * sinDeg(pointBRotate);

        diagonalline = (Math.sqrt((pointAX - pointBX) * (pointAX - pointBX) + (pointAY - pointBY) * (pointAY - pointBY))) / 0.91;

        point5X = pointAX - (diagonalline * point5MoveScale);
        point5Y = pointAY - (diagonalline * point5MoveScale);
        point7X = point5X + (diagonalline * point6MoveScale);
        point7Y = point5Y + (diagonalline * point6MoveScale);

        System.out.println("5");
        // The square is clamped to the rotated image as cropRegion clamps its rectangle.
        int left = (int) point5X;
        int top = (int) point5Y;
        int cropWidth = Math.min((int) (point7X - point5X), pRotatedImage.getWidth() - left);
        int cropHeight = Math.min((int) (point7Y - point5Y), pRotatedImage.getHeight() - top);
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
     * Rotates the whole source by the angle between the origin point and point A, then crops from
     * the rotated copy. A null isBarCode throws on unboxing.
     */
    public Bitmap cropImage(Boolean isBarCode) {
        Bitmap result = null;
        Bitmap Source = source;                     //Original Image
        BitmapDrawable OriginDrawable = new BitmapDrawable(Source);
        //Step 1: rotate
        Bitmap originalBitmap = Source;
        int w = originalBitmap.getWidth();          // 取得圖片原始的寬度
        int h = originalBitmap.getHeight();         // 取得圖片原始的高度
        Matrix rotateMatrix = new Matrix();         //旋转矩阵
        int rotate = computeRotation();             //旋转角度
        rotateMatrix.setRotate(rotate);             // 旋转图片 动作
        // With filtering on and a rotation that is not a multiple of 90, the result is larger than
        // w by h.
        Bitmap rotateBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, rotateMatrix, true);
        //Step 2: Crop
        if (isBarCode) {
            result = cropRegion(originalBitmap, rotateBitmap, rotate);
        } else {
            result = cropQrCode(originalBitmap, rotateBitmap, rotate);
        }
        return result;
    }
}
