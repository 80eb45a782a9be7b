/*
 * Drives MainActivity's shutter under Robolectric. A shadowed Camera holds back the picture
 * callback until develop() runs it, so each test decides when the JPEG arrives. setUp makes async
 * tasks run inline and puts external storage at the parent of the public Pictures folder; the
 * helpers build one-colour JPEGs, press the button and read back the output folder and MediaStore
 * rows. The saved filtered copy is compared pixel for pixel with a direct
 * MainBaseActivity.invokeEffect call on the same source. JpegCamera keeps its state in static
 * fields, and setUp resets only the shot count.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The shutter on MainActivity, with a camera that hands over a JPEG made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.JpegCamera.class)
public class CaptureTest {
    /** Camera stand-in: like a device it stops the preview, and hands the picture over when develop() is called. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Bytes given to the picture callback; each test sets them before shooting, and later
         * shots in the same test reuse them.
         */
        static byte[] jpeg;
        /**
         * Number of takePicture calls; only setUp resets it, so it also counts shots fired by the
         * volume keys and the timer.
         */
        static int shots;
        /**
         * Uptime of the latest takePicture, which the timer test compares with the time of the
         * button press.
         */
        static long shotAt;
        /**
         * Shutter callback from the latest call, or null when the app passes none, as in silent
         * mode.
         */
        static Camera.ShutterCallback shutter;
        /**
         * Shadow that took the latest picture, so tests can check afterwards whether the preview
         * was started again.
         */
        static JpegCamera last;
        /**
         * Delivery waiting for develop(); each takePicture replaces it, so only the latest shot
         * can still be delivered.
         */
        static Runnable pending;
        /**
         * Real Camera instance that is handed to onPictureTaken along with the bytes.
         */
        @RealObject Camera camera;

        /**
         * Records the call, stops the preview and fires the shutter callback at once, but defers
         * the JPEG; the raw callback is ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            shots++;
            shotAt = SystemClock.uptimeMillis();
            JpegCamera.shutter = shutter;
            last = this;
            // Stopping the preview here is what lets a test tell, through isPreviewing(), whether
            // the app restarts it after saving or failing.
            stopPreview();
            if (shutter != null)
                shutter.onShutter();
            // The lambda reads the static jpeg when it runs, not when it is created.
            pending = () -> picture.onPictureTaken(jpeg, camera);
        }

        /**
         * Delivers the held picture, then drains the main looper so posted UI work such as toasts,
         * dialogs and the preview is done before asserts; pending must be set by an earlier
         * takePicture, or run() throws.
         */
        static void develop() {
            pending.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Holds source and expected files for the direct native call; JUnit deletes them after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestDevice.setUp(true, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // as on a device, the public Pictures folder lies in the storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Any AsyncTask the app starts runs on the spot, so a save finishes inside develop(); one
        // test swaps in a collecting executor instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JpegCamera.shots = 0;
    }

    /** A 320x240 JPEG of one colour with the EXIF orientation given (0: no EXIF). */
    private byte[] jpeg(int color, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        // Orientation 0 skips EXIF entirely, so the bytes carry no orientation tag at all.
        if (orientation == 0)
            return out.toByteArray();
        // The bytes go through a temporary file because this ExifInterface is opened by path and
        // saveAttributes rewrites that file.
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before clicks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Works only when the click calls takePicture at once, as it does with no timer set.
     */
    private static void shoot(MainActivity activity) {
        activity.findViewById(R.id.camera_button).performClick();
        JpegCamera.develop();
    }

    private File folder() {
        // Follows the "folder" setting, which the failure test points at a plain file.
        return new File(SettingsHelper.getOutputFolder(app));
    }

    private static Bitmap read(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private Cursor rows() {
        // All rows of the external images table, unfiltered, so counts include every registered
        // file.
        return app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void shutterWritesFilteredCopyWithTagsAndRegistersIt() throws Exception {
        // keep_org off means only the filtered copy is written, which is why the folder must hold
        // exactly one file.
        prefs.edit().putInt("effect", 1).putBoolean("vignette", true).putInt("brightness", 60).putInt("contrast", 45)
                .putInt("exposure", 55).putString("quality", "80").putString("artist", "Ann")
                .putBoolean("keep_org", false).commit();
        // Last known GPS fix, expected back in the EXIF tags and in the MediaStore latitude.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        JpegCamera.jpeg = jpeg(Color.rgb(200, 100, 60), 0);
        MainActivity activity = start();
        View slider = activity.findViewById(R.id.effect_slider);
        // A move to 60% of the slider width sets the intensity; the label then shows it as "NN%",
        // and the parsed value feeds the expected render so the test needn't know the slider's
        // mapping.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.6f, 1, 0));
        String percent = ((TextView) activity.findViewById(R.id.label)).getText().toString();
        int intensity = Integer.parseInt(percent.replace("%", ""));

        shoot(activity);

        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        File bw = files[0];
        // Example of the name shape: IMG_, four digits, two two-digit groups joined by dashes,
        // four more two-digit groups, then _bw.jpg.
        assertTrue(bw.getName(), bw.getName().matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d_bw\\.jpg"));
        // the same pixels as the native call gives for the screen's settings: square, Classic, vignette
        File src = tmp.newFile(), expected = tmp.newFile();
        Files.write(src.toPath(), JpegCamera.jpeg);
        // Passes the stored 60, 45 and 55, quality 80 and the label's intensity; the call must
        // return 0 before its output serves as the reference.
        assertEquals(0, MainBaseActivity.invokeEffect(src.getPath(), 1, 60, 45, 55, EffectThumbnailAdapter.index(1), intensity,
                100, expected.getPath(), 80, MainBaseActivity.getFilterBitmap(app, 1)));
        Bitmap result = read(bw);
        // sameAs demands equal size and identical pixels, so the filtered copy must match the
        // direct call exactly.
        assertTrue(read(expected).sameAs(result));

        ExifInterface exif = new ExifInterface(bw.getPath());
        assertEquals("Ann", exif.getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("BlackCam", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        float[] latLong = new float[2];
        // getLatLong returns false when the GPS tags are absent.
        assertTrue(exif.getLatLong(latLong));
        assertArrayEquals(new float[] {48.85f, 2.35f}, latLong, 1e-4f);
        Bitmap thumb = exif.getThumbnailBitmap();
        // The embedded thumbnail is 160 by 160 although the source is 320 by 240.
        assertEquals(160, thumb.getWidth());
        assertEquals(160, thumb.getHeight());

        try (Cursor c = rows()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(bw.getName(), c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
            assertEquals("Pictures/BlackCam/", c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.RELATIVE_PATH)));
            assertEquals(bw.length(), c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE)));
            assertEquals(48.85, c.getDouble(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE)), 1e-6);
        }
        // The output folder path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(SettingsHelper.getOutputFolder(app)));
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The on-screen preview is compared with the saved result by the red channel within 8, and
        // its corner must be fully transparent.
        assertEquals(Color.red(result.getPixel(120, 120)), Color.red(centre), 8);
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

        // the volume keys shoot once the setting is on, and are used up on the way down and up
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Before volume_key is set, the key press fires no shot, so the count stays at one.
        assertEquals(1, JpegCamera.shots);
        prefs.edit().putBoolean("volume_key", true).commit();
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            // Both the down and the up event must report being consumed.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            // Each key shot leaves a picture pending; developing it completes the save before the
            // next key.
            JpegCamera.develop();
        }
        assertEquals(3, JpegCamera.shots);
    }

    @Test
    public void settingsChangedWhileTheSaveWaitsDoNotReachIt() throws Exception {
        // Only the effect is stored; all other levels keep their defaults.
        prefs.edit().putInt("effect", 1).commit();
        JpegCamera.jpeg = jpeg(Color.rgb(200, 100, 60), 0);
        MainActivity activity = start();
        List<Runnable> saves = new ArrayList<>();
        // Collects save tasks instead of running them, so the slider can move between the shot and
        // the save.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        shoot(activity);
        View slider = activity.findViewById(R.id.effect_slider);
        // A move to x = 0 after the shot would lower the intensity if the save read the settings
        // late.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
        saves.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // the picture has the full intensity the shot was taken with
        File src = tmp.newFile(), expected = tmp.newFile();
        Files.write(src.toPath(), JpegCamera.jpeg);
        // The expected render uses 50 for each level, intensity 100 and quality 95, with 0 where
        // the first test passed 100.
        assertEquals(0, MainBaseActivity.invokeEffect(src.getPath(), 1, 50, 50, 50, EffectThumbnailAdapter.index(1), 100,
                0, expected.getPath(), 95, MainBaseActivity.getFilterBitmap(app, 1)));
        // keep_org is on by default, so the original is saved too; only the _bw file is compared.
        File[] bw = folder().listFiles((dir, name) -> name.contains("_bw"));
        assertTrue(read(expected).sameAs(read(bw[0])));
    }

    @Test
    public void timerCountsDownOnTheButtonThenShootsAndSecondPressCancels() throws Exception {
        // A two-second timer, stored in milliseconds.
        prefs.edit().putInt("timer", 2000).commit();
        JpegCamera.jpeg = jpeg(Color.GRAY, 0);
        MainActivity activity = start();
        ImageView button = activity.findViewById(R.id.camera_button);

        long pressedAt = SystemClock.uptimeMillis();
        button.performClick();
        // During the countdown the button shows the timer drawable and no shot has been fired.
        assertEquals(R.drawable.timer_move, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(0, JpegCamera.shots);
        // Advancing three seconds of looper time runs the delayed shot that was posted for two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, JpegCamera.shots);
        assertTrue(JpegCamera.shotAt - pressedAt >= 2000);
        assertEquals(R.drawable.btn_camera, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The camera switch stays disabled while the picture is being taken.
        assertFalse(activity.findViewById(R.id.switch_camera).isEnabled());

        // pressed while the camera takes the picture: it is kept as taken, but not filtered
        button.performClick();
        // The second press re-enables the switch at once, before the picture arrives.
        assertTrue(activity.findViewById(R.id.switch_camera).isEnabled());
        JpegCamera.develop();
        String[] names = folder().list();
        assertEquals(1, names.length);
        // Only the unfiltered original is written, since keep_org is on by default.
        assertFalse(names[0].contains("_bw"));
    }

    @Test
    public void frontCameraMirrorsTheOrientationBeforeTheFilter() throws Exception {
        MainActivity activity = start();
        // Switches to the front camera before any shot.
        activity.findViewById(R.id.switch_camera).performClick();

        // Pairs of source EXIF orientation and the orientation expected in both saved files: 1
        // becomes 2, 3 becomes 4, 8 becomes 7, and 6 stays 6.
        int[][] mirrors = {{1, 2}, {3, 4}, {8, 7}, {6, 6}};
        for (int[] m : mirrors) {
            // Emptying the folder leaves only this round's two files in the listing.
            for (File f : folder().listFiles())
                f.delete();
            JpegCamera.jpeg = jpeg(Color.GRAY, m[0]);
            shoot(activity);
            String[] names = folder().list();
            assertEquals(2, names.length);
            for (String name : names)
                assertEquals(name, m[1], new ExifInterface(new File(folder(), name).getPath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        }
        // with keep_org on (the default) the original is kept and registered too
        try (Cursor c = rows()) {
            // Deleting files does not remove MediaStore rows, so four rounds of two files leave
            // eight rows.
            assertEquals(2 * mirrors.length, c.getCount());
        }
    }

    @Test
    public void failuresShowTheMessageAndRestartThePreview() throws Exception {
        // With keep_org off, a successful run would keep no original.
        prefs.edit().putBoolean("keep_org", false).commit();
        MainActivity activity = start();

        // These bytes are not a JPEG at all, so the native call fails on its input.
        JpegCamera.jpeg = "not a jpeg".getBytes();
        shoot(activity);
        // native code 1 (source not a JPEG); mask 16: no output written
        assertEquals("Error : 1 | 16", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the shot itself, the only copy, stays although keep_org is off
        assertArrayEquals("not a jpeg".getBytes(), Files.readAllBytes(folder().listFiles()[0].toPath()));
        // The preview must be running again after the error.
        assertTrue(JpegCamera.last.isPreviewing());

        // An existing plain file given as the output folder makes saving fail.
        File notAFolder = tmp.newFile();
        prefs.edit().putString("folder", notAFolder.getPath()).commit();
        JpegCamera.jpeg = jpeg(Color.GRAY, 0);
        shoot(activity);
        assertEquals("Problem to save picture file!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Even after the save fails, the preview is restarted.
        assertTrue(JpegCamera.last.isPreviewing());
    }

    @Test
    public void startShowsTheNewestFilteredPictureRounded() throws Exception {
        // Three files a second apart; IMG_3.jpg is newest but has no _bw, so the newest filtered
        // one is IMG_2, which is blue.
        File folder = folder();
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        String[] names = {"IMG_1_bw.jpg", "IMG_2_bw.jpg", "IMG_3.jpg"};
        for (int i = 0; i < 3; i++) {
            File f = new File(folder, names[i]);
            Files.write(f.toPath(), jpeg(colors[i], 0));
            f.setLastModified(1_000_000_000_000L + i * 1000);
        }

        MainActivity activity = start();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
        int size = shown.getWidth();
        assertEquals(size, shown.getHeight());
        int centre = shown.getPixel(size / 2, size / 2);
        // A blue centre shows that the newest _bw file was picked, not the newer unfiltered one.
        assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 50);
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        // Corner transparent and the top middle white: the shown picture is square, with both a
        // cut-out shape and a white edge.
        assertEquals(Color.WHITE, shown.getPixel(size / 2, 1));
    }

    @Test
    public void silentModePassesNoShutterCallback() throws Exception {
        JpegCamera.jpeg = jpeg(Color.GRAY, 0);
        MainActivity activity = start();

        shoot(activity);
        // With default settings, the shutter callback is passed.
        assertNotNull(JpegCamera.shutter);
        prefs.edit().putBoolean("silent_mode", true).commit();
        shoot(activity);
        // Both shots are counted, yet in silent mode the second passes no callback.
        assertEquals(2, JpegCamera.shots);
        assertNull(JpegCamera.shutter);
    }
}
