package com.pellevan.xnblackcam;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Camera facts and orientation arithmetic for the camera screen (android.hardware.Camera).
 */
public class CameraHelper {
    /**
     * Degrees the device must turn past the half-way point between two orientations before the
     * rounded orientation changes, so the controls don't flicker near 45 degrees.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Copy of the two android.hardware.Camera.CameraInfo fields this screen uses.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }

    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 info = new CameraInfo2();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            getCameraInfo(i, info);
            if (info.facing == facing)
                return true;
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * Clockwise degrees the camera image must turn to show upright on the current display, as
     * GPUImage.setUpCamera takes them (mirroring of the front camera is passed there apart).
     * Example: back sensor at 90 on a portrait display gives 90.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = getDisplayRotation(activity);
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        // Front: sensor angle plus display angle. Back: minus, with 360 added to keep the result
        // non-negative. Example: front sensor at 270 on display 90 gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation + degrees) % 360;
        else
            return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds a device orientation in degrees to 0, 90, 180 or 270. The previous result is kept
     * until the device is clearly closer to another one. Example: history 0, 47 gives 0, 55 gives 90.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        // With no earlier orientation, the first reading is rounded straight away.
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            // Distance across the 0/360 wrap, e.g. 350 against 10 gives 20. A change needs at
            // least 50 degrees.
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation)
            return ((orientation + 45) / 90 * 90) % 360;
        return orientationHistory;
    }

    /**
     * Rotation of the display from its natural orientation, in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // Surface.ROTATION_0.
                return 0;
        }
    }

    /**
     * Angle between the camera sensor and the device held at the given orientation in degrees
     * (see Camera.setDisplayOrientation); the front camera's result is mirrored. Example: back
     * sensor at 90, device at 0 gives 90; at 90 gives 0.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Undoes the front camera's mirroring. Example: front sensor at 270 with the device at
            // 0 gives 270, then 90.
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
}
