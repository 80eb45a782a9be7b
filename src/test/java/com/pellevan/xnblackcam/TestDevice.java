/*
 * Prepares Robolectric's device for the app before an activity starts: it reports OpenGL ES 2,
 * registers a back camera and optionally a front one through ShadowCamera, and can grant the
 * camera, location and image permissions. It must run before the activity is built, since the
 * values are read from the shadows at start.
 */
package com.pellevan.xnblackcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** Sets up Robolectric's stand-in device as the app needs it: OpenGL ES 2, cameras, permissions. */
public class TestDevice {
    public static Application setUp(boolean frontCamera, boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The back camera always gets id 0, so an added front camera takes id 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (frontCamera) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_IMAGES);
        }
        return app;
    }

    /**
     * Registers the CameraInfo with ShadowCamera under the given id, where Camera.getCameraInfo
     * will find it.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
