package com.pellevan.xnblackcam;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading (scaled down, EXIF orientation applied) and the rounded thumbnails.
 */
public class ImageTools {
    private static final String TAG = "ImageTools";

    /**
     * The image is read up to three times (EXIF, size, pixels), so each call must return a new
     * stream from the start.
     */
    private interface StreamSource {
        InputStream open() throws IOException;
    }

    /**
     * Loads the image at uri (file or content) upright and scaled to fit maxWidth x maxHeight.
     * Returns null for a null uri, an empty size or when it can't be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        if (uri == null)
            return null;
        final ContentResolver resolver = context.getContentResolver();
        // The ContentResolver opens both content: and file: uris.
        return load(() -> resolver.openInputStream(uri), maxWidth, maxHeight, true);
    }

    /**
     * Loads the file scaled to fit width x height; with useExifOrientation the image is turned
     * upright first. Returns null for an empty size or when it can't be read.
     */
    public static Bitmap loadBitmap(String path, int width, int height, boolean useExifOrientation) {
        if (path == null)
            return null;
        return load(() -> new FileInputStream(path), width, height, useExifOrientation);
    }

    private static Bitmap load(StreamSource source, int maxWidth, int maxHeight, boolean useExifOrientation) {
        // e.g. a view that is not laid out yet
        if (maxWidth <= 0 || maxHeight <= 0)
            return null;
        try {
            // EXIF 1 means stored upright; it also stands for "not read".
            int orientation = 1;
            if (useExifOrientation) {
                try (InputStream in = source.open()) {
                    orientation = readOrientation(in);
                }
            }
            // 5..8 are turned by a quarter: the stored width becomes the shown height.
            boolean swap = orientation >= 5 && orientation <= 8;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = source.open()) {
                // With inJustDecodeBounds only the size is read into outWidth/outHeight, and no
                // bitmap is returned.
                BitmapFactory.decodeStream(in, null, options);
            }
            // Not a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            // Width and height as shown, so the sampling compares with the box the image is shown
            // in.
            int width = swap ? options.outHeight : options.outWidth;
            int height = swap ? options.outWidth : options.outHeight;

            // Decodes at the largest power-of-two reduction that still covers the requested size.
            // Example: 4000x3000 into 1000x1000 gives 2 (2000x1500), then scaled to 1000x750.
            int sample = 1;
            // Both sides must stay at least the requested size. Example: 1500x800 into 1000x1000
            // keeps 1.
            while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight)
                sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = source.open()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null)
                return null;

            // The scale is applied after the turn, so it is worked out on the shown sizes.
            Matrix matrix = orientationMatrix(orientation);
            int shownWidth = swap ? bitmap.getHeight() : bitmap.getWidth();
            int shownHeight = swap ? bitmap.getWidth() : bitmap.getHeight();
            float scale = Math.min((float) maxWidth / shownWidth, (float) maxHeight / shownHeight);
            // Images smaller than the box are not enlarged.
            if (scale < 1.0f)
                matrix.postScale(scale, scale);
            // Upright and small enough: the decoded bitmap is returned as is.
            if (matrix.isIdentity())
                return bitmap;
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return its source, which must then stay alive.
            if (result != bitmap)
                bitmap.recycle();
            return result;
        } catch (Exception | OutOfMemoryError e) {
            Log.d(TAG, "Could not load bitmap: " + e);
            return null;
        }
    }

    /**
     * Transformation that shows an image stored with the given EXIF orientation (1..8) upright.
     */
    private static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setScale(1, -1);
                break;
            // 5 and 7 turn first and then mirror the turned image.
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }

    private static int readOrientation(InputStream in) {
        try {
            ExifInterface exif = new ExifInterface();
            // Only IFD0 is read, which holds the orientation tag.
            exif.readExif(in, ExifInterface.Options.OPTION_IFD_0);
            Integer value = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
            // Values outside 1..8 count as upright.
            if (value != null && value >= 1 && value <= 8)
                return value;
        } catch (Exception e) {
            // no EXIF: stored upright
        }
        return 1;
    }

    /**
     * EXIF orientation (1..8) of the JPEG file; 1 when it has none or can't be read.
     */
    public static int getOrientationFromPath(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readOrientation(in);
        } catch (Exception e) {
            // Also 1 when the file can't be opened.
            return 1;
        }
    }

    /**
     * New bitmap of the same size with its corners rounded by radius pixels (transparent outside).
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        // ARGB_8888 so the cut-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * New square bitmap: the centre of the image in a circle, ringed by border pixels of color.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int border, int color) {
        // The shorter side. Example: 400x300 gives 300, and the shader moves the image 50 px left
        // so its centre fills the circle.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // A full circle of the border colour first, then the image in a circle border pixels
        // smaller, which leaves a ring.
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2.0f, -(bitmap.getHeight() - size) / 2.0f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f - border, paint);
        return output;
    }
}
