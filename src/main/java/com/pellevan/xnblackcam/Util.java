package com.pellevan.xnblackcam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;

public class Util {
    private static final String TAG = "Util";

    /**
     * Registers the JPEG file in the MediaStore so galleries show it. A null title uses the file
     * name without extension, a date of 0 means now, the location is stored when given.
     * Providers of Android 10 and later refuse a given path: there the file is named by its folder
     * relative to the storage root and its name; a file outside that root keeps its path.
     */
    public static Uri addFile(ContentResolver resolver, String title, long date, Location location, String path) {
        File file = new File(path);
        String name = file.getName();
        if (title == null) {
            int dot = name.lastIndexOf('.');
            // A leading dot keeps the whole name, e.g. ".jpg" stays ".jpg", while "IMG_1.jpg"
            // gives "IMG_1".
            title = (dot > 0) ? name.substring(0, dot) : name;
        }
        if (date == 0)
            date = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        // For example, root /storage/emulated/0/ and path /storage/emulated/0/Pictures/B/x.jpg
        // store "Pictures/B/".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && path.startsWith(root))
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, file.getParent().substring(root.length()) + File.separator);
        else
            values.put(MediaStore.Images.ImageColumns.DATA, path);
        // The size is read now, so a file not yet written reports 0.
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        // Returns the new row's Uri, or null if the provider refuses the insert.
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Rewrites the EXIF orientation tag (1..8) of the JPEG file in place.
     */
    public static void applyExifOrientation(String path, int orientation) {
        try {
            ExifInterface exif = new ExifInterface();
            exif.readExif(path, ExifInterface.Options.OPTION_ALL);
            // The value is narrowed to short with no range check.
            exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION, (short) orientation));
            exif.writeExif(path);
        } catch (IOException e) {
            // The failure is only logged; the caller is not told.
            Log.d(TAG, "Could not write orientation: " + e);
        }
    }
}
