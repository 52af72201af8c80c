/*
 * Static helpers that pick a camera id and open it through the legacy android.hardware.Camera API;
 * open first resolves the id with findCameraId, then opens it.
 */
package com.TelbeVel.SecurityActivity.hardware.camera;

import android.hardware.Camera;

/**
 * Opens the device camera.
 */
public final class CameraProvider {

    private CameraProvider() {
    }

    /**
     * Gives the camera id to open: a given id stays as it is; -1 means the first back-facing
     * camera, or camera 0 when there is none.
     */
    public static int findCameraId(int id) {
        if (id >= 0) {
            return id;
        }
        // One CameraInfo is reused for every index because getCameraInfo overwrites it; with a
        // front camera at 0 and a back camera at 1, the loop returns 1.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens camera id, -1 for the first back-facing one. Throws RuntimeException when the camera
     * cannot be opened.
     */
    public static Camera open(int id) {
        return Camera.open(findCameraId(id));
    }
}
