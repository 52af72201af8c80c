/*
 * Forwards each candidate point the ZXing decoder reports to its ViewfinderView, which queues it
 * through addPossibleResultPoint for the next draw.
 */
package com.TelbeVel.SecurityActivity.scanner.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderCallback implements ResultPointCallback {

    private final ViewfinderView view;

    public ViewfinderCallback(ViewfinderView view) {
        this.view = view;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        view.addPossibleResultPoint(point);
    }

}
