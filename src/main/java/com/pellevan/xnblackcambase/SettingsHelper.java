/*
 * Reads and writes the app's settings in the default SharedPreferences through static methods that
 * each take a Context, so every call reads the stored value afresh. Each getter supplies its own
 * default when a key is missing, and settings kept as strings (quality, border size and color) are
 * parsed to ints, with a fallback when parsing fails. getOutputFolder builds on
 * getBaseOutputFolder to choose and create the folder where pictures are written. setUseGridLine
 * writes the key that useGridLine reads.
 */
package com.pellevan.xnblackcambase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Helper class for Settings
 *
 */
public class SettingsHelper {

  static public boolean isInApp(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("inapp", false);
  }
  
  /**
   * Returns true on the first call only: when the flag is still missing it is stored as false at
   * once, so every later call sees false.
   */
  static public boolean isFirstTime(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    boolean first_time = settings.getBoolean("first_startup", true);
    
    if(first_time) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean("first_startup", false);
      // commit writes synchronously, so the flag is already cleared if the app stops right after
      // this call.
      edit.commit();
    }
    
    return first_time;
  }  

  /**
   * Uses fullscreen?
   * 
   * @param context Context
   * @return boolean
   */
  static public boolean isFullscreen(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("use_fullscreen", true);
  }
  
  /**
   * The quality is stored as a string, so "80" gives 80, while a value that is not a number, such
   * as "high", leaves the fallback of 95.
   */
  static public int getOutputQuality(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    String quality = settings.getString("quality", "95");
    int output_quality = 95;
    
    try { 
    	output_quality = Integer.parseInt(quality);
    } 
    catch (Exception e) { }
    
    return output_quality;
  }
  
  /**
   * The default is the absolute path of the shared public Pictures directory and is used only when
   * no "folder" value has been saved.
   */
  public static String getBaseOutputFolder(Context context) {
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  return settings.getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
  }

  /**
   * Gets the Output Folder
   * 
   * @param context
   * @return Path
   */
  @SuppressLint("NewApi") public static String getOutputFolder(Context context) {
	  String saved_folder;  
	  if (Build.VERSION.SDK_INT>=19) {
	      String base_dir = SettingsHelper.getBaseOutputFolder(context);
	      File dir = new File(base_dir + File.separator + "BlackCam");
	      // mkdirs creates any missing parent folders as well; its result is not used here, and
	      // the check on the next line decides what happens.
	      if (!dir.exists() || !dir.isDirectory())
			  dir.mkdirs();				
	      if (!dir.exists() || !dir.isDirectory()) {
			  File folders[] = context.getExternalFilesDirs(null);
			  // Index 1 is the secondary volume, null while it is unavailable; without it the code
			  // drops through to the base-folder path below.
			  if (folders.length>1 && folders[1] != null) {
				saved_folder = folders[1].getAbsolutePath() + "/Pictures";
				File f = new File(saved_folder);
				f.mkdirs();
				saved_folder += File.separator;
				return saved_folder;
			  }
		  }
	  }
	
	  // On API 19 and later this is reached when the BlackCam folder exists or no second volume is
	  // available, so mkdirs below is tried a second time for the same folder.
	  saved_folder = SettingsHelper.getBaseOutputFolder(context) + File.separator + "BlackCam" + File.separator;
	
	  File dir = new File(saved_folder);
	  if (!dir.exists() || !dir.isDirectory())
		  dir.mkdirs();
	  
	  return saved_folder;
  }

  /**
   * Is the Shutter Sound disabled?
   * 
   * @param context
   * @return isSilentOn
   */
  public static boolean getSilentMode(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("silent_mode", false);
  }
  
  /**
   * Is the auto focus enabled?
   * 
   * @param context
   * @return Auto Focus
   */  
  public static boolean useAutoFocus(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("auto_focus", false);   
  }
  
  /**
   * Use the volume key as trigger?
   * 
   * @param context
   * @return Volume key as trigger
   */
  public static boolean useVolumeKeyToTakePhoto(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("volume_key", false);
  }
  
  /**
   * Use grid lines?
   * 
   * @param context
   * @return grid lines on/off
   */
  public static boolean useGridLine(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("grid_line", true);
  }  
  
  /**
   * Keep original image?
   * 
   * @return Keep original on/off
   */
  public static boolean keepOriginal(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("keep_org", true);
  } 
  
 
  /**
   * Self Timer time
   * 
   * @param context
   * @return Timer setting
   */
  public static int getTimer(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    // Read with getInt, so the value must have been stored as an int; a default of 0 is returned
    // when the key is missing.
    return settings.getInt("timer", 0);
  }
  
  /**
   * Writes the same "grid_line" key that useGridLine reads, committing synchronously so the next
   * read sees the new value.
   */
  public static void setUseGridLine(Context context, boolean use_grid) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("grid_line", use_grid);
    edit.commit();		
  }
  
  /**
   * Get border size
   * 
   * @param context
   * @return Border size
   */
  public static int getBorderSize(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    String size = settings.getString("border_size", "1");
    int size_out = 0;
    
    try { size_out = Integer.parseInt(size); } catch (Exception e) { }
    
    if (size_out==1)
    	size_out = 2;
    else
    if (size_out==2)
    	size_out = 5;
    
    return size_out;  
  } 
  
  /**
   * Get border color
   * 
   * @param context
   * @return Border color
   */
  public static int getBorderColor(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    String color = settings.getString("border_color", "0");
    int color_out = 0;
    
    // A value that cannot be parsed leaves 0, which is also the result for the default "0".
    try { color_out = Integer.parseInt(color); } catch (Exception e) { }
      
    return color_out;  
  }
  
  public static String getArtistLabel(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    String artist = settings.getString("artist", "");
      
    return artist;  	  
  }

  /**
   * Use Geo Tag?
   * 
   * @return Use Geo Tag?
   */
  public static boolean useGeoTag(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("geo_tag", true);
  }
}
