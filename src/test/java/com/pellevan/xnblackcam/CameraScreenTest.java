/*
 * Tests MainActivity's camera screen under Robolectric native graphics, on a device prepared by
 * TestDevice with or without a front camera and with or without permissions. Private state is read
 * by field name through ReflectionHelpers (mCamera, mCurrentFilter, mParams, mAdapter, mGPUImage
 * and filter fields), so renaming those fields breaks these tests. Touch helpers dispatch
 * MotionEvents built with fixed times. Values set on the object from cameraParameters before start
 * change what the screen sees. The last tests pin down the orientation arithmetic in CameraHelper.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevan.common.HorizontalListView;

import java.io.File;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera screen's jobs, run from MainActivity on Robolectric's stand-in device. NATIVE graphics as in
 * NativeEffectTest: black-library loads in one Robolectric sandbox per JVM only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * Default shared preferences of the application, where the screen stores keys such as camera_0
     * and grid_line.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** A camera in use by another app. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Only open(int) is replaced, and every call throws, so the screen's attempt to open a
         * camera fails.
         */
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static ActivityController<MainActivity> start(boolean frontCamera) {
        // The second argument, true here, lets the screen start without the permission request
        // that the test passing false checks.
        TestDevice.setUp(frontCamera, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The unchecked generic cast takes its type from the call site. A field of another type fails
     * with ClassCastException where the value is used.
     */
    private static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private static Camera camera(Activity a) {
        // The camera sits inside the mCamera wrapper as mCameraInstance, which is null when
        // opening failed.
        return field(field(a, "mCamera"), "mCameraInstance");
    }

    private static MyGPUImageFilter filter(Activity a) {
        return field(a, "mCurrentFilter");
    }

    /** A value the current filter holds. */
    private static float filterValue(Activity a, String name) {
        return field(filter(a), name);
    }

    private static int effect(Activity a) {
        return field(field(a, "mParams"), "mEffect");
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Camera parameters the stand-in device hands out for camera 0 (the same object each time). */
    private static Camera.Parameters cameraParameters() {
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        // Releasing right away leaves camera 0 free for the screen to open.
        c.release();
        return p;
    }

    private static void touch(View v, int action, float x, float y, long time) {
        // Every event of a gesture has down time 0, so the view sees one gesture with rising event
        // times.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
        // Up comes 10 ms after down at the same point, so it counts as a tap.
        touch(v, MotionEvent.ACTION_UP, x, y, 10);
    }

    private static void swipe(View v, float dx) {
        // The gesture starts mid-view and covers dx within 20 ms. At 300 px, that is far beyond
        // the 100 px distance and 100 px/s speed that OnSwipeTouchListener needs for a swipe.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y, 10);
        touch(v, MotionEvent.ACTION_UP, x + dx, y, 20);
    }

    private static void tapThumbnail(Activity a, int index) {
        HorizontalListView strip = a.findViewById(R.id.thumbScrollView);
        View child = strip.getChildAt(index);
        // Aims at the centre of the chosen child in the strip's own coordinates, so scrolling does
        // not matter.
        tap(strip, (child.getLeft() + child.getRight()) / 2f, child.getHeight() / 2f);
    }

    /** Effect chosen, filter rebuilt (with the effect's table), thumbnail highlighted, name shown. */
    private static void assertEffect(Activity a, int effect) {
        // Checks four places that must agree: the effect index in mParams, the highlighted
        // thumbnail, the filter class with its lookup bitmap resource, and the filter set in
        // GPUImage, plus the label shown.
        assertEquals(effect, effect(a));
        assertEquals(effect, ((EffectThumbnailAdapter) field(a, "mAdapter")).currentIndex());
        MyGPUImageFilter f = filter(a);
        // Effect 0 uses a plain MyGPUImageFilter; every other effect uses a MyGPULookupFilter.
        assertEquals(effect != 0, f instanceof MyGPULookupFilter);
        if (effect != 0)
            assertEquals(EffectThumbnailAdapter.lookup(effect), shadowOf((Bitmap) field(f, "mBitmap")).getCreatedFromResId());
        assertSame(f, field(field(a, "mGPUImage"), "filter"));
        assertEquals(EffectThumbnailAdapter.label(effect), ((TextView) a.findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void startOpensCameraZeroForGpuImageAndKeepsA43PictureSize() {
        // With "off" the only flash mode, the flash button stays hidden.
        cameraParameters().set("flash-mode-values", "off");
        MainActivity a = start(false).get();

        // The back camera at display rotation 0 is drawn with a 90 degree turn.
        assertEquals(Rotation.ROTATION_90, ((GPUImage) field(a, "mGPUImage")).getRenderer().getRotation());
        Camera.Size size = camera(a).getParameters().getPictureSize();
        // A 4:3 size satisfies 3w = 4h; for 640 x 480, both sides are 1920.
        assertEquals(3 * size.width, 4 * size.height);
        // The chosen size is stored as "width height" under the camera's key.
        assertEquals(size.width + " " + size.height, prefs.getString("camera_0", ""));
        assertFalse(shown(a, R.id.errorText));
        assertTrue(field(a.findViewById(R.id.overlay), "mUseGrid"));
        // one camera, no flash, no zoom
        assertFalse(shown(a, R.id.switch_camera));
        assertFalse(shown(a, R.id.flash_camera));
        assertFalse(shown(a, R.id.zoomBar));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenShowsErrorAndHidesGrid() {
        MainActivity a = start(false).get();

        // The failed open leaves no camera, and the error text takes the preview's place.
        assertNull(camera(a));
        assertTrue(shown(a, R.id.errorText));
        assertFalse(field(a.findViewById(R.id.overlay), "mUseGrid"));
    }

    @Test
    public void withoutPermissionAsksForCameraAndLocationAndARefusalShowsTheErrorDialog() {
        TestDevice.setUp(false, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both permissions are asked for in one request.
        assertArrayEquals(asked, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // location is only for geotags: refusing it alone leaves the camera usable
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Makes any dialog committed during the result handler present before it is looked up.
        a.getSupportFragmentManager().executePendingTransactions();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MainBaseActivity.ErrorDialog);
    }

    @Test
    public void thumbnailsSwipesDiceAndResetChooseTheFilter() {
        MainActivity a = start(false).get();
        assertEffect(a, 0);

        tapThumbnail(a, 2);
        assertEffect(a, 2);
        View overlay = a.findViewById(R.id.overlay);
        // A swipe to the left moves to the next effect, 2 to 3. Three swipes to the right go back
        // from 3 to 0.
        swipe(overlay, -300);
        assertEffect(a, 3);
        swipe(overlay, 300);
        swipe(overlay, 300);
        swipe(overlay, 300);
        assertEffect(a, 0);
        click(a, R.id.dice);
        // The dice pick is random, so the test checks only that every part agrees with whichever
        // effect was picked.
        assertEffect(a, effect(a));
        click(a, R.id.reset);
        assertEffect(a, 0);
    }

    @Test
    public void intensitySliderShowsPercentAndSetsLookupIntensity() {
        MainActivity a = start(false).get();
        tapThumbnail(a, 1);
        idle();
        View slider = a.findViewById(R.id.effect_slider);
        assertTrue(shown(a, R.id.effect_slider));

        // Dragging from the left edge to 40% of the track sets progress 40. That shows as "40%"
        // and becomes a lookup intensity of 0.4.
        touch(slider, MotionEvent.ACTION_DOWN, 0, 1, 0);
        touch(slider, MotionEvent.ACTION_MOVE, (slider.getWidth() - 1) * 0.4f, 1, 10);
        assertEquals("40%", ((TextView) a.findViewById(R.id.label)).getText().toString());
        assertEquals(0.4f, filterValue(a, "mIntensity"), 0.001f);
    }

    @Test
    public void proFilterShowsBannerLocksShutterAndShutterDoesNothing() {
        MainActivity a = start(false).get();
        // Effect 3 needs pro, so the banner shows and the shutter is locked.
        tapThumbnail(a, 3);
        assertTrue(shown(a, R.id.bannerPro));
        ImageView shutter = a.findViewById(R.id.camera_button);
        assertEquals(R.drawable.camera_locked, shadowOf(shutter.getDrawable()).getCreatedFromResId());
        shutter.performClick();
        idle();
        // An empty output folder shows the locked shutter saved no picture.
        assertEquals(0, new File(SettingsHelper.getOutputFolder(a)).list().length);
    }

    @Test
    public void closingWhileTheProBannerGrowsLetsTheScreenStartAgain() {
        ActivityController<MainActivity> controller = start(false);
        tapThumbnail(controller.get(), 3);
        // Destroying the screen while the banner animation runs must leave nothing that keeps the
        // next start from showing its controls.
        controller.pause().stop().destroy();
        idle();
        assertTrue(shown(start(false).get(), R.id.camera_button));
    }

    @Test
    public void adjustPanelCyclesAndSlidersUpdateTheFilterAfterADelay() throws Exception {
        MainActivity a = start(false).get();
        // Opening the adjust panel hides the effect slider and shows the adjust items and reset.
        click(a, R.id.adjust);
        assertFalse(shown(a, R.id.effect_slider));
        assertTrue(shown(a, R.id.adjust_items));
        assertTrue(shown(a, R.id.reset));
        // Each button switches to the next slider: brightness, contrast, exposure, then back to
        // brightness.
        click(a, R.id.brightnessButton);
        assertTrue(shown(a, R.id.contrastLayout));
        assertFalse(shown(a, R.id.brightnessLayout));
        click(a, R.id.contrastButton);
        assertTrue(shown(a, R.id.exposureLayout));
        click(a, R.id.exposureButton);
        assertTrue(shown(a, R.id.brightnessLayout));

        ((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(60);
        ((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(70);
        ((SeekBar) a.findViewById(R.id.contrastBar)).setProgress(75);
        // Still 0 right after setProgress, because the filter is updated only after a delay.
        assertEquals(0f, filterValue(a, "mBrightness"), 0);
        // The half-second real sleep lets the delayed update come due, and the idle runs it. Only
        // the last brightness value, 70, takes effect.
        Thread.sleep(500);
        idle();
        assertEquals(0.2f, filterValue(a, "mBrightness"), 0.001f);
        assertEquals(1.5f, filterValue(a, "mContrast"), 0.001f);
    }

    @Test
    public void vignetteRatioGridFlashAndZoomToggle() {
        // Zoom support with a maximum of 60 makes the zoom bar show. Progress 50 on the bar then
        // gives camera zoom 30.
        Camera.Parameters params = cameraParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "60");
        MainActivity a = start(false).get();

        click(a, R.id.vignette);
        assertTrue(a.findViewById(R.id.vignette).isSelected());
        // The vignette toggles from 0 to 1 on the filter.
        assertEquals(1f, filterValue(a, "mVignette"), 0);

        OverlayPreview overlay = a.findViewById(R.id.overlay);
        assertTrue(overlay.isSquare());
        // held sideways, the square leaves a black band on each side and the middle clear
        overlay.layout(0, 0, 400, 300);
        Bitmap drawn = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(10, 150));
        assertEquals(Color.BLACK, drawn.getPixel(390, 150));
        assertEquals(0, Color.alpha(drawn.getPixel(200, 150)));
        // The filter crops to a square together with the overlay, and the ratio button turns both
        // off.
        assertTrue(field(filter(a), "mSquare"));
        click(a, R.id.ratio_camera);
        assertFalse(overlay.isSquare());
        assertFalse(field(filter(a), "mSquare"));

        click(a, R.id.grid);
        // Turning the grid off is stored under grid_line as well as applied to the overlay.
        assertFalse(prefs.getBoolean("grid_line", true));
        assertFalse(field(overlay, "mUseGrid"));

        ImageView flash = a.findViewById(R.id.flash_camera);
        assertTrue(shown(a, R.id.flash_camera));
        // One click turns the flash mode from off to on and shows the matching icon.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(a).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        assertTrue(shown(a, R.id.zoomBar));
        ((SeekBar) a.findViewById(R.id.zoomBar)).setProgress(50);
        assertEquals(30, camera(a).getParameters().getZoom());
    }

    @Test
    public void switchCameraOpensTheFrontCameraInANewGlViewAndKeepsTheFilter() {
        MainActivity a = start(true).get();
        tapThumbnail(a, 2);
        ViewGroup layout = a.findViewById(R.id.previewLayout);
        // The GL view is the first child of the preview layout.
        View oldGlView = layout.getChildAt(0);

        click(a, R.id.switch_camera);

        // Switching opens camera 1, the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
        // A new GL view takes index 0 in place of the old one, and the layout holds 3 children.
        assertNotSame(oldGlView, layout.getChildAt(0));
        assertEquals(3, layout.getChildCount());
        GPUImageRenderer renderer = ((GPUImage) field(a, "mGPUImage")).getRenderer();
        // The front camera is drawn with a 270 degree turn and flipped.
        assertEquals(Rotation.ROTATION_270, renderer.getRotation());
        assertTrue(renderer.isFlippedVertically()); // GPUImage's flip of a turned camera image
        // The effect chosen before the switch stays in place.
        assertEffect(a, 2);
    }

    @Test
    public void tapFocusesAndMetersThereAndDrawsTheRectangleForOneSecond() {
        MainActivity a = start(false).get();
        View overlay = a.findViewById(R.id.overlay);

        // Camera areas use coordinates from −1000 to 1000. A tap at 3/4 of the width gives −1000 +
        // 0.75 × 2000 = 500, and mid-height gives 0.
        tap(overlay, overlay.getWidth() * 0.75f, overlay.getHeight() / 2f);

        Camera.Parameters params = camera(a).getParameters();
        Camera.Area area = params.getFocusAreas().get(0);
        assertEquals(500, area.rect.centerX(), 2);
        assertEquals(0, area.rect.centerY(), 2);
        // The metering areas equal the focus areas, and an autofocus has been requested.
        assertEquals(params.getFocusAreas(), params.getMeteringAreas());
        assertTrue(shadowOf(camera(a)).hasRequestedAutoFocus());
        FocusRectView focus = a.findViewById(R.id.focusRect);
        assertTrue(field(focus, "mHaveTouch"));
        // The drawn rectangle is centred on the tap in view pixels.
        assertEquals(overlay.getWidth() * 3 / 4, ((Rect) field(focus, "mTouchArea")).centerX(), 1);
        // After one second of looper time, the rectangle is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(field(focus, "mHaveTouch"));
    }

    @Test
    public void menuSettingsAlbumAndPreviewButtons() {
        MainActivity a = start(false).get();
        View menu = a.findViewById(R.id.menu);
        // The first click opens the settings menu and marks the button selected; the second click
        // closes it.
        menu.performClick();
        assertTrue(shown(a, R.id.menu_settings));
        assertTrue(menu.isSelected());
        menu.performClick();
        assertFalse(shown(a, R.id.menu_settings));

        click(a, R.id.settings);
        // Settings start for a result and receive the camera's picture sizes as width and height
        // lists with the camera id.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
        assertArrayEquals(new int[] {320, 640, 800}, settings.getIntArrayExtra("width_list"));
        assertArrayEquals(new int[] {240, 480, 600}, settings.getIntArrayExtra("height_list"));
        assertEquals(0, settings.getIntExtra("cameraId", -1));

        click(a, R.id.preview);
        assertEquals(AlbumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(a, R.id.album_button);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The photo screen receives the picked URI both as its path and as the whole string.
        Uri picked = Uri.parse("content://media/picker/7");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(picked.getPath(), photo.getStringExtra("filename"));
        assertEquals(picked.toString(), photo.getStringExtra("uri"));
    }

    @Test
    public void settingsComeBackOnTheNextStartAndSlidersSurviveRecreation() throws Exception {
        ActivityController<MainActivity> controller = start(false);
        MainActivity a = controller.get();
        tapThumbnail(a, 2);
        click(a, R.id.ratio_camera);
        click(a, R.id.vignette);
        click(a, R.id.grid);
        ((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(70);

        // Recreation keeps the slider at 70, and the brightness reaches the filter after the usual
        // delay.
        a = controller.recreate().get();
        assertEquals(70, ((SeekBar) a.findViewById(R.id.brightnessBar)).getProgress());
        Thread.sleep(500);
        idle();
        assertEquals(0.2f, filterValue(a, "mBrightness"), 0.001f);
        controller.pause().stop().destroy();

        // A fresh start after destroy reads the effect, ratio, vignette and grid settings saved by
        // the last screen.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEffect(a, 2);
        assertFalse(field(filter(a), "mSquare"));
        assertEquals(1f, filterValue(a, "mVignette"), 0);
        assertFalse(a.findViewById(R.id.grid).isSelected());
        assertFalse(field(a.findViewById(R.id.overlay), "mUseGrid"));
    }

    @Test
    public void turningTheDeviceRotatesTheButtons() {
        MainActivity a = start(false).get();
        OrientationEventListener listener = field(a, "mOrientationEventListener");

        // Passed straight to the listener so no sensor is needed.
        listener.onOrientationChanged(80);

        // 80 degrees rounds to 90: the buttons turn back by a quarter
        assertEquals(-90f, (float) field(a.findViewById(R.id.camera_button).getAnimation(), "mToDegrees"), 0);
    }

    // Rules the jobs rest on

    @Test
    public void roundOrientationKeepsTheLastQuarterUntilCloserToAnother() {
        // From 0, 47 stays 0 although it is past the 45 degree halfway mark, and 55 moves to 90. A
        // change needs a margin beyond halfway. 310 is 40 from 270 and 50 from 0, so it goes to
        // 270. An unknown previous value rounds 44 to the nearest quarter, 0.
        assertEquals(0, CameraHelper.roundOrientation(47, 0));
        assertEquals(90, CameraHelper.roundOrientation(55, 0));
        assertEquals(270, CameraHelper.roundOrientation(310, 0));
        assertEquals(0, CameraHelper.roundOrientation(359, 270));
        assertEquals(0, CameraHelper.roundOrientation(44, OrientationEventListener.ORIENTATION_UNKNOWN));
    }

    @Test
    public void displayOrientationOfBackAndFrontCameras() {
        MainActivity a = start(true).get();
        CameraHelper helper = new CameraHelper(a);
        // At display rotation 0, the back camera gives 90 and the front gives 270.
        assertEquals(90, helper.getCameraDisplayOrientation(a, 0));
        assertEquals(270, helper.getCameraDisplayOrientation(a, 1));
        assertEquals(90, CameraHelper.getDisplayOrientation(0, 0));
        assertEquals(0, CameraHelper.getDisplayOrientation(90, 0));
        assertEquals(90, CameraHelper.getDisplayOrientation(0, 1));
        assertEquals(180, CameraHelper.getDisplayOrientation(270, 1));

        // With the display turned a quarter, the rotation reads as 90 degrees and both cameras
        // give 0.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(90, CameraHelper.getDisplayRotation(a));
        assertEquals(0, helper.getCameraDisplayOrientation(a, 0));
        assertEquals(0, helper.getCameraDisplayOrientation(a, 1));
    }

    @Test
    public void withoutA43PictureSizeTheSmallestIsKept() {
        // Neither offered size is 4:3. The smaller one, 1280 x 720, is kept and is the only width
        // settings offer.
        cameraParameters().set("picture-size-values", "1920x1080,1280x720");
        MainActivity a = start(false).get();

        assertEquals("1280 720", prefs.getString("camera_0", ""));
        click(a, R.id.settings);
        assertArrayEquals(new int[] {1280}, shadowOf(a).getNextStartedActivityForResult().intent.getIntArrayExtra("width_list"));
    }
}
