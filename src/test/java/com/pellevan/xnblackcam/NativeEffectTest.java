/*
 * Runs the native photo effect through MainBaseActivity's static entry points on small JPEGs
 * written to a temporary folder, then decodes each output and checks its size, single pixels, area
 * averages or average difference, each within a tolerance. source builds the input picture and out
 * names each output file in the same folder. camera calls invokeEffect, fails the test unless it
 * returns 0, and decodes the result; mean and diff reduce bitmaps to numbers the tests compare.
 * The in-memory path needs invokeSetData before an invokeEffect call with an empty source path,
 * and the last test pins the error codes.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The native library black-library through MainBaseActivity's static methods, on JPEGs made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeEffectTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so output names given to out never
     * clash between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by source and the assertions. The square-crop test expects an H by H result, so H
     * must stay the shorter side.
     */
    private static final int W = 120, H = 80;

    /** A 120x80 JPEG: orange with a red band left and a blue band right (20 columns each). */
    private String source() throws Exception {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 100, 60));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < 20; x++) {
                b.setPixel(x, y, Color.RED);
                // Mirrors x so the blue band fills columns W-20 to W-1, which is 100 to 119 when W
                // is 120.
                b.setPixel(W - 1 - x, y, Color.BLUE);
            }
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 95 is lossy, so later checks compare with tolerances rather than
            // exact channel values.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    private String out(String name) {
        // Only builds a path and creates no file. A path with a missing subfolder, such as
        // no/dir.jpg, stays unwritable.
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Passes the arguments in invokeEffect's order, with 1 fixed in the sixth place and quality 95
     * before the lookup bitmap. b, c and e at 50 are the neutral settings the tests start from.
     * Any nonzero return code fails the test before the output is read.
     */
    private static Bitmap camera(String src, int ratio, int b, int c, int e, int transp, int vignette, Bitmap lut, String dst)
            throws Exception {
        assertEquals(0, MainBaseActivity.invokeEffect(src, ratio, b, c, e, 1, transp, vignette, dst, 95, lut));
        return read(dst);
    }

    private static Bitmap read(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        // BitmapFactory returns null for bytes it cannot decode, so an unreadable output surfaces
        // as an exception in the caller, not here.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Mean of the channels over the rectangle. */
    private static double mean(Bitmap b, int x0, int y0, int x1, int y1) {
        double s = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int p = b.getPixel(x, y);
                s += Color.red(p) + Color.green(p) + Color.blue(p);
            }
        // Divides by three times the pixel count, giving the average channel value in 0..255. x1
        // and y1 are exclusive, so the rectangle 0,0,8,8 averages 64 pixels.
        return s / (3.0 * (x1 - x0) * (y1 - y0));
    }

    /** Mean absolute channel difference of two bitmaps of one size. */
    private static double diff(Bitmap a, Bitmap b) {
        double s = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                s += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        // Loops over a's size only, so b must be at least as large. The result is the average
        // difference per channel, where 2 means about two levels out of 255.
        return s / (3.0 * a.getWidth() * a.getHeight());
    }

    @Test
    public void neutralSettingsKeepPictureAndOrientationFromFileAndMemory() throws Exception {
        String src = source();
        ExifInterface exif = new ExifInterface(src);
        // EXIF orientation 6 is the rotate-90-clockwise value. The test expects the tag to be
        // copied into the output while the pixels stay 120 by 80, unrotated.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // Ratio 0, all three settings at 50, lookup opacity 100 without a lookup and vignette 0
        // form the neutral case. The output must stay within two levels of the source on average.
        Bitmap kept = camera(src, 0, 50, 50, 50, 100, 0, null, out("file.jpg"));
        assertEquals(W, kept.getWidth());
        assertEquals(H, kept.getHeight());
        assertTrue(diff(kept, read(src)) < 2);
        // the app reads the output's EXIF with this reader to add its tags
        it.sephiroth.android.library.exif2.ExifInterface read = new it.sephiroth.android.library.exif2.ExifInterface();
        read.readExif(out("file.jpg"), 63);
        assertEquals(6, (int) read.getTagIntValue(it.sephiroth.android.library.exif2.ExifInterface.TAG_ORIENTATION));

        // src "" reads the bytes of invokeSetData: code 3 before any, then the file path's picture
        assertEquals(3, MainBaseActivity.invokeEffect("", 0, 50, 50, 50, 1, 100, 0, out("mem.jpg"), 95, null));
        // Loads the source file's bytes into the native side. Code 0 means they were taken, and
        // later calls with an empty source path read them.
        assertEquals(0, MainBaseActivity.invokeSetData(Files.readAllBytes(new File(src).toPath())));
        camera("", 0, 50, 50, 50, 100, 0, null, out("mem.jpg"));
        // Byte-for-byte equality shows that the memory path and the file path give the identical
        // JPEG, metadata included.
        assertArrayEquals(Files.readAllBytes(new File(out("file.jpg")).toPath()),
                Files.readAllBytes(new File(out("mem.jpg")).toPath()));
    }

    @Test
    public void ratioOneCropsTheCentreSquare() throws Exception {
        Bitmap square = camera(source(), 1, 50, 50, 50, 100, 0, null, out("sq.jpg"));
        // Ratio 1 should turn the 120 by 80 source into 80 by 80, dropping 20 columns on each
        // side, which is exactly the width of the red and blue bands. Columns 4 and 75 then sit
        // near the square's edges, and the orange's green of 100 (not the bands' 0) must be found
        // there.
        assertEquals(H, square.getWidth());
        assertEquals(H, square.getHeight());
        // the red and blue side bands are cut off
        assertEquals(100, Color.green(square.getPixel(4, 40)), 12);
        assertEquals(100, Color.green(square.getPixel(H - 5, 40)), 12);
    }

    @Test
    public void greyLookupIsMixedInAtCluttransp() throws Exception {
        // each tile maps a pixel to the grey of its red coordinate
        int[] px = new int[512 * 512];
        // In each 64-wide tile of the 512 by 512 lookup image, the index i % 64 follows the red
        // coordinate. v therefore runs 0, 4, ..., 252 and repeats every 64 pixels.
        for (int i = 0; i < px.length; i++) {
            int v = (i % 64) * 4;
            px[i] = Color.rgb(v, v, v);
        }
        Bitmap lut = Bitmap.createBitmap(px, 512, 512, Bitmap.Config.ARGB_8888);
        String src = source();

        // Pixel 60,40 lies in the orange middle. At opacity 100 the grey lookup replaces the
        // colour fully, so red and blue must end within 6 of each other.
        int grey = camera(src, 0, 50, 50, 50, 100, 0, lut, out("grey.jpg")).getPixel(60, 40);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 6);
        // At opacity 0 the lookup has no effect, and the orange's red 200 against blue 60, a gap
        // of 140, must stay above 120.
        int colour = camera(src, 0, 50, 50, 50, 0, 0, lut, out("colour.jpg")).getPixel(60, 40);
        assertTrue(Color.red(colour) - Color.blue(colour) > 120);
    }

    @Test
    public void brightnessExposureAndVignetteMoveTheLight() throws Exception {
        String src = source();
        double neutral = mean(camera(src, 0, 50, 50, 50, 100, 0, null, out("n.jpg")), 0, 0, W, H);
        // Raising b to 70 must lift the whole-picture average by more than 20 levels, and lowering
        // e to 30 must drop it by more than 20.
        assertTrue(mean(camera(src, 0, 70, 50, 50, 100, 0, null, out("b.jpg")), 0, 0, W, H) > neutral + 20);
        assertTrue(mean(camera(src, 0, 50, 50, 30, 100, 0, null, out("e.jpg")), 0, 0, W, H) < neutral - 20);

        // the camera's vignette 100, and the editor's slider 100 at invokeEffect2's position 7
        Bitmap vignette = camera(src, 0, 50, 50, 50, 100, 100, null, out("v.jpg"));
        // The 8 by 8 corner must be over 40 levels darker than the 8 by 8 block around the centre
        // pixel 60,40.
        assertTrue(mean(vignette, 0, 0, 8, 8) < mean(vignette, 56, 36, 64, 44) - 40);
        // Grain opacity 0 with a null grain bitmap keeps this call comparable to the camera call
        // above. The two outputs must then agree within one level on average.
        assertEquals(0, MainBaseActivity.invokeEffect2(src, 0, 50, 50, 50, 1, 100, out("v2.jpg"), 95, null, 0, null));
        assertTrue(diff(vignette, read(out("v2.jpg"))) < 1);
    }

    @Test
    public void grainChangesPixelsInProportionToItsOpacity() throws Exception {
        int[] px = new int[64 * 64];
        // Seed 1 makes the noise tile identical on every run, so the measured differences repeat.
        Random random = new Random(1);
        for (int i = 0; i < px.length; i++) {
            int v = random.nextInt(256);
            px[i] = Color.rgb(v, v, v);
        }
        Bitmap noise = Bitmap.createBitmap(px, 64, 64, Bitmap.Config.ARGB_8888);
        String src = source();
        Bitmap plain = camera(src, 0, 50, 50, 50, 100, 0, null, out("plain.jpg"));

        double[] d = new double[3];
        for (int i = 0; i < 3; i++) {
            String dst = out("grain" + i + ".jpg");
            // Grain opacity 0, 50 and 100 with the 64 by 64 noise tile. diff against plain
            // measures how far each setting moves the pixels.
            assertEquals(0, MainBaseActivity.invokeEffect2(src, 0, 50, 50, 50, 1, 0, dst, 95, null, 50 * i, noise));
            d[i] = diff(plain, read(dst));
        }
        assertTrue(d[0] < 1);
        // Opacity 0 must leave the picture almost unchanged, and 100 must change it about twice as
        // much as 50, within 20% of d[2]. For example, with d[1] at 10, d[2] must lie between
        // about 16.7 and 25.
        assertTrue(d[1] > 5 && Math.abs(d[2] - 2 * d[1]) < 0.2 * d[2]);
    }

    @Test
    public void failuresReturnTheirCodes() throws Exception {
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a jpeg".getBytes());
        // Code 1 covers a missing source, a null source and a file that is not a JPEG. Code 2
        // covers a destination whose folder does not exist.
        assertEquals(1, MainBaseActivity.invokeEffect(out("missing.jpg"), 0, 50, 50, 50, 1, 100, 0, out("a.jpg"), 95, null));
        assertEquals(1, MainBaseActivity.invokeEffect(null, 0, 50, 50, 50, 1, 100, 0, out("a.jpg"), 95, null));
        assertEquals(1, MainBaseActivity.invokeEffect(text.getPath(), 0, 50, 50, 50, 1, 100, 0, out("a.jpg"), 95, null));
        assertEquals(2, MainBaseActivity.invokeEffect(source(), 0, 50, 50, 50, 1, 100, 0, out("no/dir.jpg"), 95, null));
    }
}
