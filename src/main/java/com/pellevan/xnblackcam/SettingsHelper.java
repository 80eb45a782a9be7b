/*
 * Reads and writes the app's settings through the context's default shared preferences, with each
 * getter supplying its own default when a key is missing. Some settings are stored as strings and
 * parsed into numbers, falling back to a fixed value when parsing fails. Output-folder lookup also
 * creates the folder on disk. A pair of helpers stores string arrays as one size key plus one key
 * per index, and the filter-name and filter-state loaders build on them.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class SettingsHelper {
    public static boolean isInApp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("inapp", false);
    }
    /**
     * Returns true only on the first call for this preference file: the flag is cleared with a
     * synchronous commit before returning, so every later call sees false.
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean res =  prefs.getBoolean("first_startup", true);

        if (res) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putBoolean("first_startup", false);
            edit.commit();
        }

        return res;
    }
    public static boolean isFullscreen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("use_fullscreen", true);
    }

    public static int getOutputQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is kept as a string, so it is parsed here; a missing key yields "95" and
        // unparsable text also gives 95.
        String qualityStr = prefs.getString("quality", "95");
        try {
            return Integer.parseInt(qualityStr);
        }
        catch (Exception err) {
            return 95;
        }
    }

    public static String getBaseOutputFolder(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no folder has been chosen, the default is the absolute path of the shared public
        // Pictures directory.
        return prefs.getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    /**
     * Returns a path ending in a separator and creates directories as a side effect. It tries the
     * "BlackCam" subfolder of the base folder first, and switches to the second external files
     * directory only when that subfolder cannot be made to exist. For example, a creatable base of
     * /sdcard/Pictures gives /sdcard/Pictures/BlackCam/.
     */
    public static String getOutputFolder(Context context) {
        String rootFolder = getBaseOutputFolder(context);

        File fd = new File(rootFolder + File.separator + "BlackCam");
        if (!fd.exists() || !fd.isDirectory()) {
            fd.mkdirs();
        }
        if (fd.exists() && fd.isDirectory()) {
            return rootFolder + File.separator + "BlackCam" + File.separator;
        }

        // fall back to the secondary external storage when the folder cannot be created
        File [] fds = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage, so a second entry is needed to try other storage; it is
        // null while that volume is unavailable. The mkdirs result is not checked on this path.
        if (fds.length > 1 && fds[1] != null) {
            rootFolder = fds[1].getAbsolutePath() + "/Pictures";
            fd = new File(rootFolder);
            fd.mkdirs();
            return rootFolder + File.separator;
        }

        // Reached when no second volume is available: the base subfolder is tried again, and its
        // path is returned whether or not this mkdirs succeeds.
        fd = new File(getBaseOutputFolder(context) + File.separator + "BlackCam" + File.separator);
        if (fd.exists() && fd.isDirectory()) {
            return getBaseOutputFolder(context) + File.separator + "BlackCam" + File.separator;
        }
        fd.mkdirs();

        return getBaseOutputFolder(context) + File.separator + "BlackCam" + File.separator;
    }

    public static boolean getSilentMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("silent_mode", false);
    }

    public static boolean useAutoFocus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("auto_focus", false);
    }

    public static boolean useVolumeKeyToTakePhoto(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("volume_key", false);
    }

    public static boolean useGridLine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("grid_line", true);
    }

    public static boolean keepOriginal(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("keep_org", true);
    }

    public static int getTimer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("timer", 0);
    }

    public static void setUseGridLine(Context context, boolean enabled) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("grid_line", enabled);
        edit.commit();
    }

    /**
     * Stored values 1 and 2 map to sizes 2 and 5, other numbers pass through unchanged, and
     * unparsable text leaves size at 0. For example "1" (also the default) returns 2, "3" returns
     * 3 and "x" returns 0.
     */
    public static int getBorderSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sizeStr = prefs.getString("border_size", "1");
        int size = 0;
        try {
            size = Integer.parseInt(sizeStr);
        }
        catch (Exception err) {
        }
        if (size == 1) size = 2;
        else if (size == 2) size = 5;
        return size;
    }

    public static int getBorderColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorStr = prefs.getString("border_color", "0");
        try {
            return Integer.parseInt(colorStr);
        }
        catch (Exception err) {
        }
        return 0;
    }

    public static String getArtistLabel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("artist", "");
    }

    public static boolean useGeoTag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("geo_tag", true);
    }

    /**
     * Writes the length under arrayName + "_size" and each element under arrayName + "_" + index,
     * then commits synchronously and returns the commit result. Entries left past the new length
     * by an earlier, longer save are never read back, because loadArray stops at the size key.
     */
    public static boolean saveArray(String[] array, String arrayName, SharedPreferences prefs)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    /**
     * Reverses saveArray using the default preferences; an absent size key yields an empty array,
     * and a missing element key yields null at that index.
     */
    public static String[] loadArray(String arrayName, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * When nothing is saved, the default list is every LOOKUP_NAME entry except the first, so it
     * is one shorter than that array.
     */
    public static String[] loadFilterNames(Context context) {
        String [] names = loadArray("filters", context);
        if (names.length == 0) {
            names = new String [EffectThumbnailAdapter.LOOKUP_NAME.length-1];
            for (int idx = 1; idx < EffectThumbnailAdapter.LOOKUP_NAME.length; ++idx) {
                names[idx-1] = EffectThumbnailAdapter.LOOKUP_NAME[idx];
            }
        }
        return names;
    }

    /**
     * Saved states are used only when their count matches the names; otherwise every filter gets
     * the string "true". For example, five names with four saved states give five "true" values.
     */
    public static String[] loadFilterStates(String [] names, Context context) {
        String [] states = loadArray("states", context);
        if (states.length != names.length) {
            states = new String[names.length];
            for (int idx = 0; idx < states.length; ++idx) {
                states[idx] = "true";
            }
        }
        return states;    }
}
