/*
 * Runs a camera screen: CameraLoader opens and configures a device camera, and GPUImage draws its
 * preview through the current filter on a GLSurfaceView. The on-screen controls change the effect,
 * intensity, vignette, ratio and brightness, contrast and exposure held in mParams. A shot goes
 * from pressTakePhoto, through an optional timer animation, to startCapture, startTakePhoto
 * (autofocus) and takePhoto, whose picture callback writes the JPEG and stores its path in mUri.
 * finishCapture hands mUri and a copy of mParams to SavingTask, which calls the native
 * invokeEffect to write a "_bw" copy, rewrites its EXIF and refreshes the thumbnail. The camera is
 * opened in onResume and released in onPause.
 */
package com.pellevan.xnblackcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellevan.common.HorizontalListView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class MainBaseActivity extends BaseActivity {
    static {
        // The native methods declared at the end of the class need this library loaded first; if
        // it cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class fails
        // to initialize.
        System.loadLibrary("black-library");
    }
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String TAG = "AlbumActivity";
    private static final String LOG_TAG = "MainActivity";
    /**
     * Request code for PrefsActivity; onActivityResult matches on it to reload the effect list
     * after the settings screen closes.
     */
    private static final int PREFS_ACTIVITY_REQUEST_CODE = 2;
    final private boolean DEBUGGING = true;

    /**
     * Recreated together with mGLSurfaceView when the camera is switched; setFilter and
     * CameraLoader.setUpCamera both call into it, so createGPUImage must run before either.
     */
    private GPUImage mGPUImage = null;
    /**
     * The filter last handed to GPUImage; updateAdjust, updateFilterPercent and
     * updateCurrentFilter change its settings in place instead of building a new filter.
     */
    private GPUImageFilter mCurrentFilter;
    private CameraHelper mCameraHelper = null;
    private CameraLoader mCamera = null;
    /**
     * Absolute path of the latest raw JPEG written by takePhoto; finishCapture passes it to
     * SavingTask, and SaveTask's onPostExecute reads it to keep or delete the original.
     */
    private String mUri = null;
    private EffectThumbnailAdapter mAdapter;
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Device orientation after CameraHelper.roundOrientation; takePhoto uses it to choose the JPEG
     * rotation.
     */
    private int mCurrentOrientation = 0;
    /**
     * Last value of (mCurrentOrientation + display rotation) % 360; onOrientationChanged compares
     * against it so the buttons are only animated when it changes.
     */
    private int mOrientationCompensation = 0;
    /**
     * When true, takePhoto passes the JPEG bytes to invokeSetData instead of writing a file, and
     * mUri is left unchanged.
     */
    private boolean mUseJpegMemory = false;

    /**
     * Filter and adjustment state. The brightness, contrast and exposure sliders work on 0..100
     * with 50 as neutral. SavingTask gets a copy.
     */
    class Params implements Cloneable
    {
        /**
         * Position in the EffectThumbnailAdapter list; 0 selects the plain MyGPUImageFilter with
         * no look-up bitmap, any other value a MyGPULookupFilter.
         */
        int mEffect = 0;
        /**
         * Percentage 0..100; divided by 100 for the shader and passed unscaled to the native
         * effect.
         */
        int mEffectIntensity = 100;
        /**
         * Either RATIO_11 or RATIO_43; the native effect receives 1 for square and 0 otherwise.
         */
        int mRatio = 0;

        boolean mHasVignette = false;
        int mBrightness = 50;
        int mContrast = 50;
        int mExposure = 50;
        /**
         * Set to 0 or 4 by applyFade and handed unchanged to setFade.
         */
        int mFading;

        @Override
        public Params clone() {
            try {
                return (Params) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
    /**
     * Replaced as a whole in onCreate when an instance survives a configuration change, so code
     * must not keep references to an older Params.
     */
    private Params mParams = new  Params();

    final int DELAY = 100;
    /**
     * Shared by the slider debounce and the pro banner hide task; onDestroy cancels it, after
     * which schedule throws IllegalStateException.
     */
    Timer mTimer = new Timer();
    /**
     * The pending debounce task; startAdjustTask cancels it before scheduling a new one.
     */
    TimerTask mAdjustTask;

    /**
     * Picture sizes close to 4:3, in ascending area order as filled by updateSizeList; passed to
     * PrefsActivity and searched by determineBestPictureSize.
     */
    private ArrayList<Camera.Size> mSupportedSizeList = new ArrayList<Camera.Size>();
    private int mCurrentPictureWidth;
    private int mCurrentPictureHeight;
    private int mCameraRatio = 0;

    public final ArrayList<Camera.Size> getSupportedSizeList() {
        return mSupportedSizeList;
    }

    /**
     * Keeps each size whose width/height lies within 0.001 of ratio. With ratio 1.333, 4000x3000
     * (1.3333) is kept and 1920x1080 (1.7778) is dropped. If nothing matches, the first entry of
     * sizeList is used, which is the smallest size because setUpCamera sorts the list by area
     * first; an empty sizeList throws at get(0).
     */
    private void updateSizeList(List<Camera.Size> sizeList, float ratio) {
        mSupportedSizeList.clear();

        for (Camera.Size size : sizeList) {
            double r = (float) (size.width) / (float) (size.height);
            if ((r >= (ratio - 0.001)) && (r <= (ratio + 0.001))) {
                mSupportedSizeList.add(size);
            }
        }

        if (mSupportedSizeList.size() == 0)
            mSupportedSizeList.add(sizeList.get(0));
    }

    public static String getCameraPreferenceKey(int cameraId) {
        // Preference key under which setUpCamera caches each camera's picture size as "width
        // height", e.g. "camera_1" holding "4000 3000".
        return "camera_" + cameraId;
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The picked image is handed to PhotoActivity as both its
     * path and its full URI string; a cancelled picker delivers null and nothing happens.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        // Callback is invoked after the user selects a media item or closes the
        // photo picker.
        if (uri != null) {
            Log.d("PhotoPicker", "Selected URI: " + uri);

            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("filename", uri.getPath());
            i.putExtra("uri", uri.toString());
            startActivity(i);
        }
    });

    /**
     * RATIO_11 is the square crop and RATIO_43 the 4:3 frame; the value is also stored in
     * preferences and the instance state under "ratio".
     */
    final static public int RATIO_11 = 0;
    final static public int RATIO_43 = 1;

    /**
     * Takes a photo with the volume keys when enabled in the settings.
     *
     * @param event the key event.
     *
     * @return {@code true} if the key event was consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!SettingsHelper.useVolumeKeyToTakePhoto(this))
            return super.dispatchKeyEvent(event);

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only the down event takes a photo, so one press gives one shot; the matching up
                // event is still consumed so the system volume does not change.
                if (action == KeyEvent.ACTION_DOWN)
                    pressTakePhoto();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN)
                    pressTakePhoto();
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Cancelled by stopTask in onDestroy.
     */
    private AsyncTask<?, ?, ?> mTask;
    private GLSurfaceView mGLSurfaceView;

    /**
     * Background save that reads mParams directly rather than a copy. doInBackground runs the
     * native effect on the path passed as the first parameter and rewrites EXIF; onPreExecute
     * shows a progress dialog and reads the location on the UI thread; onPostExecute reports
     * errors, keeps or deletes the original and shows the result in the preview.
     */
    class SaveTask extends AsyncTask<Object, Void, String>
    {
        /**
         * Return code of invokeEffect; nonzero is treated as failure in onPostExecute.
         */
        private int mCurrentError = 0;
        private Location mCurrentLocation;
        private ProgressDialog mDialog;

        @Override
        protected String doInBackground(Object... params) {
            // The whole run holds the static lockObject, so any other code synchronizing on it
            // waits until this effect and EXIF rewrite finish.
            synchronized (lockObject) {
                String input = (String) params[0];
                String[] parts;
                if (input == null) {
                    parts = new String[1];
                    parts[0] = "";
                } else
                    parts = input.toString().split("\\.(?=[^\\.]+$)");

                String str;
                if (parts.length == 2)
                    str = parts[0] + "_bw." + parts[1];
                else {
                    String fname = "IMG_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".jpg";
                    String folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
                    // The folder and the file name are joined without a separator, so the folder
                    // string must end with one for the file to be created inside it.
                    str = folder + fname;
                }

                int borderSize = SettingsHelper.getBorderSize(MainBaseActivity.this);
                int borderColor = SettingsHelper.getBorderColor(MainBaseActivity.this);
                int outputQuality = SettingsHelper.getOutputQuality(MainBaseActivity.this);
                int IndexFilter;

                Bitmap filterBitmap = getFilterBitmap(MainBaseActivity.this, mParams.mEffect);
                // The adapter's index for the effect goes to the native code as the look-up table
                // index, next to the decoded look-up bitmap itself.
                IndexFilter = EffectThumbnailAdapter.index(mParams.mEffect);

                // Brightness, contrast and exposure go to the native code as raw 0..100 slider
                // values, and the vignette as 100 or 0.
                mCurrentError = invokeEffect((input == null) ? "" : input.toString(),
                        (mParams.mRatio == RATIO_11) ? 1 : 0,
                        mParams.mBrightness, mParams.mContrast, mParams.mExposure,
                        IndexFilter, mParams.mEffectIntensity,
                        mParams.mHasVignette?100:0,
                        str, outputQuality,
                        filterBitmap);

                // Recycled only after the native call has returned, because invokeEffect reads it;
                // the bitmap is not needed afterwards.
                if (filterBitmap != null)
                    filterBitmap.recycle();

                // Rewrites the output's EXIF: the old thumbnail is replaced by a 160x160 version
                // of the filtered image, the artist is set only if one is configured, and GPS is
                // added only when a location was found. Any exception is just logged, so the path
                // is still returned and the image is kept without the new tags.
                try {
                    ExifInterface exif = new ExifInterface();
                    exif.readExif(str, ExifInterface.Options.OPTION_ALL);
                    exif.removeCompressedThumbnail();
                    Bitmap b = ImageTools.loadBitmap(str, 160, 160, true);
                    if (b != null)
                        exif.setCompressedThumbnail(b);

                    String s = SettingsHelper.getArtistLabel(MainBaseActivity.this);
                    if (!s.isEmpty()) {
                        exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, s));
                    }

                    exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));

                    if (mCurrentLocation != null) {
                        Log.d("PelleVan", "GPS >> " + mCurrentLocation.getLatitude() + " " + mCurrentLocation.getLongitude());
                        exif.addGpsTags(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    }

                    Log.d("PelleVan", "Artist >>" + exif.getTagStringValue(ExifInterface.TAG_ARTIST));

                    exif.writeExif(str);
                } catch (Exception e) {
                    Log.d("PelleVan", "Problem");
                }

                return str;
            }
        }

        @Override
        protected void onPreExecute() {
            String s1 = getResources().getString(R.string.please_wait);
            String s2 = getResources().getString(R.string.saving_image);
            mDialog = ProgressDialog.show(MainBaseActivity.this, s1, s2, true);

            // getBestProvider may return null and the location lookup can throw without
            // permission; any exception is swallowed and mCurrentLocation stays null, so the image
            // simply gets no GPS tags.
            if (SettingsHelper.useGeoTag(MainBaseActivity.this)) {
                try {
                    LocationManager locationManager = (LocationManager) MainBaseActivity.this.getSystemService(Context.LOCATION_SERVICE);
                    mCurrentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));
                } catch (Exception e) {
                }

            }

        }

        @Override
        protected void onPostExecute(String str) {
            // Builds a diagnostic sum: 1 when the output folder is not a directory, 4 when the
            // original is missing, 8 for a null result and 16 when the result file is missing. A
            // missing folder and missing original show as "Error : <code> | 5".
            if (mCurrentError != 0)
            {
                int err;
                String folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
                err  = (!new File(folder).isDirectory()) ? 1 : 0;
                err += (!new File(mUri).exists()) ? 4 : 0;
                err += (str == null) ? 8 : 0;
                err += ((str != null) && !new File(str).exists()) ? 16 : 0;
                Helper.showMessage(MainBaseActivity.this, "Error : " + mCurrentError + " | " + err);
            }

            // On a result the saved image is registered with the media store, the analytics event
            // is sent, and the preview shows a rounded copy with the taken-image animation.
            if (str != null) {
                Toast.makeText(MainBaseActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
                ContentResolver cr = getContentResolver();
                try {
                    if (SettingsHelper.keepOriginal(MainBaseActivity.this) || mCurrentError != 0) {
                        // Registers the original when it is kept or the effect failed. Otherwise
                        // the file is deleted before the filtered copy is registered.
                        Util.addFile(cr, null, 0, mCurrentLocation, mUri);
                    } else {
                        // delete
                        File f = new File(mUri);
                        f.delete();
                    }
                    Util.addFile(cr, null, 0, mCurrentLocation, str);
                } catch (Exception e) {
                    // Empty
                }

                Uri uri = Uri.parse("file://" + str);
                if (uri != null) {
                    AnalyticsHelper.sendEvent(MainBaseActivity.this, "save", "filter", EffectThumbnailAdapter.label(mParams.mEffect));

                    try {
                        // Decoding is bounded to the preview's current size; an OutOfMemoryError
                        // is caught and the preview keeps its old image.
                        ImageView iv = (ImageView) findViewById(R.id.preview);
                        Bitmap b = ImageTools.loadBitmap(str, iv.getWidth(), iv.getHeight(), true);
                        if (b != null) {
                            Bitmap roundedBitmap = ImageTools.getRoundedCornerBitmap(b, 6);
                            b.recycle();
                            iv.setImageBitmap(roundedBitmap);
                            iv.startAnimation(AnimationUtils.loadAnimation(MainBaseActivity.this, R.anim.image_taken));
                        }
                    } catch (OutOfMemoryError e) {}
                }

                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                }


            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Pairs a file name with its modification time so searchLastImage can sort files by age.
     */
    private class FileItem implements Comparable<FileItem>
    {
        public String filename;
        public long modified;

        FileItem(String file, long modification)
        {
            filename = file;
            modified = modification;
        }

        @Override
        public int compareTo(FileItem b)
        {
            if (b.modified == modified)
                return 0;
            else if (b.modified > modified)
                return 1;
            else
                return -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: requestWindowFeature must come before setContentView, createGPUImage
        // before setFilter and the camera setup, and initUI, which builds
        // mOrientationEventListener, before the first onResume enables it.
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (SettingsHelper.isFullscreen(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main2);

        // hide menu_settings
        findViewById(R.id.menu_settings).setVisibility(View.GONE);

        Params p = null;
        // A Params kept across a configuration change takes priority; otherwise the values come
        // from the default preferences, with 50 as the neutral slider value.
        if (getLastNonConfigurationInstance() instanceof Params)
            p = (Params) getLastNonConfigurationInstance();

        if (p != null)
            mParams = p;
        else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mParams.mRatio = prefs.getInt("ratio", RATIO_11);
            mParams.mHasVignette = prefs.getBoolean("vignette", false);
            mParams.mFading = prefs.getInt("fade", 0);
            mParams.mEffect = prefs.getInt("effect", 0);

            mParams.mBrightness = prefs.getInt("brightness", 50);
            mParams.mContrast = prefs.getInt("contrast", 50);
            mParams.mExposure = prefs.getInt("exposure", 50);
        }

        createGPUImage();
        int cameraId = 0;
        // The camera id saved in onSaveInstanceState; CameraLoader.onResume resets an id outside
        // the device's camera count to 0.
        if (savedInstanceState != null)
            cameraId = savedInstanceState.getInt("cameraId", 0);
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader(cameraId);
        mCamera.setFlashMode(0);

        initUI();

        initFilterList();
        initBounce();

        findViewById(R.id.vignette).setSelected(mParams.mHasVignette);

        OverlayPreview overlay = (OverlayPreview) findViewById(R.id.overlay);
        overlay.setSquare(mParams.mRatio == RATIO_11);

        // The grid is on by default when the preference has never been written.
        boolean use_grid = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("grid_line", true);
        overlay.setUseGrid(use_grid);

        setFilter(mParams.mEffect);
        init();

        AnalyticsHelper.setScreenName(this, "MainActivity");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 only the camera permission is checked here. In the else branch the
            // version is below that level, so the ternary picks READ_EXTERNAL_STORAGE.
            if (!checkPermissions(this, android.Manifest.permission.CAMERA))
                requestAllPermissions();
        } else {
            if (!checkPermissions(this, android.Manifest.permission.CAMERA,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE))
                requestAllPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCamera != null)
            outState.putInt("cameraId", mCamera.getCameraId());

        outState.putInt("effect", mParams.mEffect);
        outState.putInt("ratio", mParams.mRatio);
        outState.putBoolean("vignette", mParams.mHasVignette);
        outState.putInt("fade", mParams.mFading);

        outState.putInt("brightness", mParams.mBrightness);
        outState.putInt("contrast", mParams.mContrast);
        outState.putInt("exposure", mParams.mExposure);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mParams.mEffect = savedInstanceState.getInt("effect");
        mParams.mRatio = savedInstanceState.getInt("ratio");
        mParams.mHasVignette = savedInstanceState.getBoolean("vignette");
        mParams.mFading = savedInstanceState.getInt("fade");

        mParams.mBrightness = savedInstanceState.getInt("brightness");
        mParams.mContrast = savedInstanceState.getInt("contrast");
        mParams.mExposure = savedInstanceState.getInt("exposure");

        findViewById(R.id.vignette).setSelected(mParams.mHasVignette);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode)
        {
            // The settings screen may change the effect list, so the adapter is reinitialized; an
            // effect index that is now past the end falls back to 0 and its filter is applied. The
            // case then falls into the default branch, whose return ends the method either way.
            case PREFS_ACTIVITY_REQUEST_CODE:
            {
                HorizontalListView v = (HorizontalListView) findViewById(R.id.thumbScrollView);
                EffectThumbnailAdapter a = (EffectThumbnailAdapter) v.getAdapter();
                a.init(this);
                a.notifyDataSetChanged();

                if (mParams.mEffect >= a.getCount()) {
                    mParams.mEffect = 0;
                    setFilter(0);
                }
            }
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            // Opens the camera again; the new camera instance starts at its default zoom, so the
            // seek bar's position is applied to it, and the flash and zoom controls are shown
            // according to what this camera supports.
            mCamera.onResume();
            int v = ((SeekBar) findViewById(R.id.zoomBar)).getProgress();
            mCamera.setZoom(v);
            findViewById(R.id.flash_camera).setVisibility(mCamera.flashIsSupported() ? View.VISIBLE : View.GONE);
            findViewById(R.id.zoomBar).setVisibility(mCamera.zoomIsSupported() ? View.VISIBLE : View.GONE);

            // A null instance means opening failed: the error text is shown and the grid is
            // hidden.
            if (mCamera.mCameraInstance == null) {
                findViewById(R.id.errorText).setVisibility(View.VISIBLE);
                ((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(false);
            } else {
                findViewById(R.id.errorText).setVisibility(View.GONE);
                ((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(SettingsHelper.useGridLine(this));
            }
        }
        mOrientationEventListener.enable();

        // Fullscreen is applied again because it may have been changed in the settings screen
        // while this activity was paused.
        try {
            if (SettingsHelper.isFullscreen(this))
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            // empty
        }

    }

    /**
     * TimerTask whose run posts a shot to the UI thread, after an autofocus when that setting is
     * on. cancel also ends the capture state, clears takePictureTimerTask and re-enables the flash
     * and switch buttons, so it touches views and must be called from the UI thread.
     */
    private class TakePictureTimerTask extends TimerTask {
        private boolean mMustBeStarted = true;

        @Override
        public boolean cancel() {
            // Cleared so that a later run() does nothing.
            mMustBeStarted = false;
            mCaptureIsRunning = false;
            takePictureTimerTask = null;

            findViewById(R.id.flash_camera).setEnabled(true);
            findViewById(R.id.switch_camera).setEnabled(true);

            return super.cancel();
        }

        @Override
        public void run() {
            if (mMustBeStarted) {
                runOnUiThread(() -> {
                    if (!SettingsHelper.useAutoFocus(MainBaseActivity.this)) {
                        takePhoto();
                        return;
                    }

                    mCamera.mCameraInstance.autoFocus((success, camera) -> takePhoto());
                });
            }
        }
    }

    private TimerTask takePictureTimerTask = null;
    private Timer takePictureTimer = new Timer();

    @Override
    protected void onPause() {
        super.onPause();

        if (takePictureTimerTask != null)
            takePictureTimerTask.cancel();


        if (mCamera != null)
            mCamera.onPause();

        mOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy()
    {
        // Both timers are cancelled, so nothing can be scheduled on them afterwards. Only the
        // effect, ratio and vignette are written back, with commit writing synchronously before
        // the activity goes away.
        super.onDestroy();
        stopTask();
        mTimer.cancel();
        takePictureTimer.cancel();

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = p.edit();

        editor.putInt("effect", mParams.mEffect);
        editor.putInt("ratio", mParams.mRatio);
        editor.putBoolean("vignette", mParams.mHasVignette);

        editor.commit();
    }

    private RotateAnimation getAnim(float from, float to) {
        // Rotates around the view's center for 500 ms at constant speed; setFillAfter keeps the
        // end angle so the buttons stay turned after the animation.
        RotateAnimation anim = new RotateAnimation(from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());

        return anim;
    }

    private void animateButtons(float from, float to) {
        findViewById(R.id.camera_button).startAnimation(getAnim(from, to));
        if (findViewById(R.id.switch_camera).getVisibility() == View.VISIBLE)
            findViewById(R.id.switch_camera).startAnimation(getAnim(from, to));

        // One animation instance is shared by the flash, ratio, grid and settings buttons so they
        // turn together; the camera, switch and album buttons each get their own.
        RotateAnimation anim = getAnim(from, to);
        if (findViewById(R.id.flash_camera).getVisibility() == View.VISIBLE)
            findViewById(R.id.flash_camera).startAnimation(anim);
        if (findViewById(R.id.ratio_camera).getVisibility() == View.VISIBLE)
            findViewById(R.id.ratio_camera).startAnimation(anim);
        if (findViewById(R.id.grid).getVisibility() == View.VISIBLE)
            findViewById(R.id.grid).startAnimation(anim);
        if (findViewById(R.id.settings).getVisibility() == View.VISIBLE)
            findViewById(R.id.settings).startAnimation(anim);
        if (findViewById(R.id.album_button).getVisibility() == View.VISIBLE)
            findViewById(R.id.album_button).startAnimation(getAnim(from, to));
    }

    private void onOrientationChanged(int orientation)
    {
        // The rounded orientation plus the display rotation gives the angle the buttons must
        // counter-rotate. 270 is animated as +90 and 90 as -90, so a turn from 0 to 90 animates 0
        // to -90, and a turn from 90 to 270 animates -90 to +90; 180 stays 180.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        mCurrentOrientation = CameraHelper.roundOrientation(orientation, mCurrentOrientation);
        // When the screen is unlocked, display rotation may change. Always
        // calculate the up-to-date orientationCompensation.
        int orientationCompensation = (mCurrentOrientation
                + CameraHelper.getDisplayRotation(this)) % 360;
        if (mOrientationCompensation != orientationCompensation) {
            {
                float from, to;
                from = mOrientationCompensation;
                to = orientationCompensation;

                if (orientationCompensation == 270) {
                    to = +90;
                } else if (orientationCompensation == 90) {
                    to = -90;
                }
                if (mOrientationCompensation == 270) {
                    from = +90;
                } else if (mOrientationCompensation == 90) {
                    from = -90;
                }

                animateButtons(from, to);
                Log.d(LOG_TAG, "Orientation changed: " + mOrientationCompensation);
            }
            mOrientationCompensation = orientationCompensation;
        }
    }

    private void closeMenu() {
        // Toggles only when the menu is visible, so calling it while closed changes nothing.
        if (findViewById(R.id.menu_settings).getVisibility() == View.VISIBLE)
            openSettingsMenu();
    }
    private void openSettingsMenu() {
        // Toggles visibility, plays the on or off animation and marks the menu button selected
        // while open.
        boolean isVisible =  findViewById(R.id.menu_settings).getVisibility() == View.VISIBLE;
        findViewById(R.id.menu_settings).setVisibility(isVisible ? View.GONE : View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(this, isVisible ? R.anim.menu_settings_off : R.anim.menu_settings_on);
        findViewById(R.id.menu_settings).startAnimation(a);
        findViewById(R.id.menu).setSelected(!isVisible);
    }

    private void initUI()
    {
        // Listeners are attached here to the camera, grid, album, settings, menu, adjust, ratio
        // and effect controls; the orientation listener is also created here.
        mFocusRectView = (FocusRectView) findViewById(R.id.focusRect);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            findViewById(R.id.flash_camera).setVisibility(View.GONE);
        }

        findViewById(R.id.flash_camera).setOnClickListener(view -> mCamera.setFlash()
        );
        // Switching is offered only when both a front and a back camera exist.
        if (mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera()) {
            findViewById(R.id.switch_camera).setOnClickListener(view -> {
                        // The GPUImage and its GLSurfaceView are discarded and rebuilt before the
                        // next camera is opened, because switchCamera's setUpCamera hands the new
                        // instance to mGPUImage. The new GPUImage starts with its default filter,
                        // so setFilter applies the current effect again, and the zoom bar is reset
                        // to 0.
                        mCamera.releaseCamera();
                        PreviewLayout previewLayout = (PreviewLayout) findViewById(R.id.previewLayout);
                        mGPUImage = null;
                        previewLayout.removeView(mGLSurfaceView);
                        mGLSurfaceView = null;
                        createGPUImage();

                        mCamera.switchCamera();
                        ((SeekBar) findViewById(R.id.zoomBar)).setProgress(0);
                        findViewById(R.id.flash_camera).setVisibility(mCamera.flashIsSupported() ? View.VISIBLE : View.GONE);
                        findViewById(R.id.zoomBar).setVisibility(mCamera.zoomIsSupported() ? View.VISIBLE : View.GONE);
                        setFilter(mParams.mEffect);
                    }
            );
        } else
            findViewById(R.id.switch_camera).setVisibility(View.GONE);

        findViewById(R.id.grid).setSelected(SettingsHelper.useGridLine(this));
        findViewById(R.id.grid).setOnClickListener(view -> {
            // The grid's new state is the inverse of the current selection; it is stored in the
            // settings and applied to the overlay.
            boolean isVisible = !findViewById(R.id.grid).isSelected();
            SettingsHelper.setUseGridLine(MainBaseActivity.this, isVisible);
            findViewById(R.id.grid).setSelected(isVisible);
            ((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(isVisible);
        });
        findViewById(R.id.album_button).setOnClickListener(view -> {
            AnalyticsHelper.sendEvent(MainBaseActivity.this, "import");

            // disableButtons turns this button off, and the listener checks isEnabled before
            // opening the picker.
            if (findViewById(R.id.album_button).isEnabled()) {
                loadAlbum();
            }
        });
        findViewById(R.id.camera_button).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("filter", EffectThumbnailAdapter.label(mParams.mEffect));
            bundle.putBoolean("vignette", mParams.mHasVignette);
            bundle.putInt("ratio", mParams.mRatio);
            // The capture event is logged even when the shot is then blocked, as it is for a pro
            // effect, whose button shows a lock icon set by setFilter.
            FirebaseAnalytics.getInstance(getBaseContext()).logEvent("capture", bundle);

            if (findViewById(R.id.camera_button).isEnabled() && !(EffectThumbnailAdapter.isPro(mParams.mEffect)))
                pressTakePhoto();
        });
        findViewById(R.id.dice).setOnClickListener(view -> {
            animateClickButton(R.id.dice);
            applyDice();
        });
        findViewById(R.id.reset).setOnClickListener(view -> {
            animateClickButton(R.id.reset);
            applyReset();
        });

        ((SeekBar) findViewById(R.id.zoomBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setZoom treats progress as a percentage of the camera's maximum zoom.
                mCamera.setZoom(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.settings).setOnClickListener(view -> {

            // Ignored while a capture is running.
            if (mCaptureIsRunning)
                return;
            Intent intent = new Intent(this,
                    PrefsActivity.class);

            // Camera.Size cannot be put in an Intent, so the sizes travel as two parallel int
            // arrays in which width[i] and height[i] describe the same size, in the ascending
            // order of mSupportedSizeList.
            List<Camera.Size> lst = getSupportedSizeList();
            if (lst != null) {
                int[] width = new int[lst.size()];
                int[] height = new int[lst.size()];
                int cntLoop = 0;

                Iterator<Camera.Size> i = lst.iterator();
                while (i.hasNext()) {
                    Camera.Size size = i.next();
                    width[cntLoop] = size.width;
                    height[cntLoop] = size.height;
                    cntLoop++;
                }
                intent.putExtra("width_list", width);
                intent.putExtra("height_list", height);
            }
            intent.putExtra("cameraId", mCamera.getCameraId());

            startActivityForResult(intent,
                    PREFS_ACTIVITY_REQUEST_CODE);
        });

        findViewById(R.id.menu).setOnClickListener(view -> {
            if (!mCaptureIsRunning)
                openSettingsMenu();
        });

        // The adjust panel and reset button start hidden; showAdjustPanel toggles them against the
        // effect slider.
        findViewById(R.id.adjust_items).setVisibility(View.GONE);
        findViewById(R.id.reset).setVisibility(View.GONE);
        findViewById(R.id.adjust).setOnClickListener(view -> showAdjustPanel());
        findViewById(R.id.vignette).setOnClickListener(view -> applyVignette());
        findViewById(R.id.bannerPro).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(this))));

        // Created here and enabled in onResume, so initUI must run before the first onResume.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                MainBaseActivity.this.onOrientationChanged(orientation);
            }
        };

        findViewById(R.id.overlay).setOnTouchListener(new OnSwipeTouchListener(MainBaseActivity.this) {
            public void onSingleTap(float x, float y) {
                onSingleTapToFocus(x, y);
            }

            public void onSwipeRight() {
                // Swiping right steps to the previous effect and swiping left to the next, both
                // stopping at the ends of the list (0 and count()-1).
                if (mParams.mEffect != 0) {
                    mParams.mEffect--;
                    setFilter(mParams.mEffect);
                    if (mAdapter != null) {
                        mAdapter.setCurrentIndex(mParams.mEffect);
                    }
                }
            }

            public void onSwipeLeft() {
                if (mParams.mEffect != EffectThumbnailAdapter.count() - 1){
                    mParams.mEffect++;
                    setFilter(mParams.mEffect);
                    if (mAdapter != null) {
                        mAdapter.setCurrentIndex(mParams.mEffect);
                    }
                }
            }

        });

        findViewById(R.id.ratio_camera).setSelected(mParams.mRatio == RATIO_11);
        findViewById(R.id.ratio_camera).setOnClickListener(view -> {
            // A selected ratio button means square; the new state is the inverse of the current
            // selection, and changeRatio ignores a request for the state already shown.
            boolean isSquare = !findViewById(R.id.ratio_camera).isSelected();
            findViewById(R.id.ratio_camera).setSelected(isSquare);
            changeRatio(isSquare);
        });

        initAdjust();

        findViewById(R.id.preview).setOnClickListener(view -> {
            startActivity(new Intent(MainBaseActivity.this, AlbumActivity.class));
        });

        ((SliderBar)findViewById(R.id.effect_slider)).setOnValueChangeListener(progress -> {
            // Shown as a percentage label and stored as the intensity; only a look-up filter
            // reacts to it.
            setLabel(String.valueOf(progress) + "%");
            mParams.mEffectIntensity = progress;
            updateFilterPercent();
        });

        // The preview has no size before the first layout pass, so the thumbnail is decoded once
        // the layout is known. The listener removes itself first, so this runs only once.
        findViewById(R.id.preview).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                findViewById(R.id.preview).getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Shows the newest "_bw" image in the output folder, with a white rounded border.
                String img = searchLastImage(new File(SettingsHelper.getOutputFolder(MainBaseActivity.this)));
                if (img != null)
                {
                    try {
                        ImageView iv = (ImageView) findViewById(R.id.preview);
                        Bitmap b = ImageTools.loadBitmap(img, iv.getWidth(), iv.getHeight(), true);
                        if (b != null) {
                            Bitmap roundedBitmap = ImageTools.getRoundedBitmap(b, 4, Color.WHITE);
                            b.recycle();
                            iv.setImageBitmap(roundedBitmap);
                        }
                    } catch (OutOfMemoryError e) {}
                }

            }
        });
    }

    private void applyReset()
    {
        // mParams is set to 50 before the bars are moved, so the bar listeners see no change and
        // schedule no adjust task; setFilter then pushes the neutral values into the new filter.
        mParams.mExposure = mParams.mContrast = mParams.mBrightness = 50;

        mParams.mHasVignette = false;
        mParams.mEffect = 0;

        ((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);

        findViewById(R.id.vignette).setSelected(false);
        setFilter(mParams.mEffect);
        if (mAdapter != null)
            mAdapter.setCurrentIndex(mParams.mEffect);
    }

    private void applyDice() {
        AnalyticsHelper.sendEvent(this, "UX", "random");
        // Math.random is in [0,1), so truncating random times count gives 0..count-1; with 20
        // effects, 0.999 gives 19.
        mParams.mEffect = (int)(Math.random()* EffectThumbnailAdapter.count());
        setFilter(mParams.mEffect);
        if (mAdapter != null)
            mAdapter.setCurrentIndex(mParams.mEffect);
    }

    private String searchLastImage(final File dir)
    {
        // Returns null for a missing folder, a non-directory or an unreadable folder (listFiles
        // returning null).
        if (dir == null) {
            debug("Could not change folder: dir was null");
            return null;
        } else if (!dir.isDirectory()) {
            debug("Could not change folder: dir is no directory");
            return null;
        }

        final File[] files = dir.listFiles();
        if (files != null) {
            // Newest "_bw" file first
            ArrayList<FileItem> files2 = new ArrayList<>();
            files2.clear();

            // Only regular files whose name contains "_bw" are considered; FileItem sorts them
            // newest first, so index 0 is the latest.
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String str = files[i].getName();
                    if (str.contains("_bw")) {
                        files2.add(new FileItem(files[i].getName(), files[i].lastModified()));
                    }
                }
            }
            Collections.sort(files2);

            if (files2.size()==0)
                return null;
            else
                return dir.getPath()+File.separator+files2.get(0).filename;
        } else {
            debug("Could not change folder: contents of dir were null");
            return null;
        }
    }

    private void startAdjustTask() {
        // Debounce: each slider change cancels the pending task and schedules a new one DELAY
        // (100) ms later, so updateAdjust runs on the UI thread only once the sliders have been
        // still for that long.
        if (mAdjustTask != null)
            mAdjustTask.cancel();

        mAdjustTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    MainBaseActivity.this.updateAdjust();
                });
            }
        };
        mTimer.schedule(mAdjustTask, DELAY);
    }

    private void initAdjust() {
        // Each button advances to the next slider: brightness shows contrast, contrast shows
        // exposure, and exposure shows brightness again.
        findViewById(R.id.brightnessButton).setOnClickListener(view -> {
            findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
            findViewById(R.id.contrastLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.exposureLayout).setVisibility(View.GONE);

        });
        findViewById(R.id.contrastButton).setOnClickListener(view -> {
            findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
            findViewById(R.id.contrastLayout).setVisibility(View.GONE);
            findViewById(R.id.exposureLayout).setVisibility(View.VISIBLE);

        });
        findViewById(R.id.exposureButton).setOnClickListener(view -> {
            findViewById(R.id.brightnessLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.contrastLayout).setVisibility(View.GONE);
            findViewById(R.id.exposureLayout).setVisibility(View.GONE);

        });

        ((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);

        ((SeekBar)findViewById(R.id.brightnessBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The task is started only for an actual change, and the value is stored after the
                // comparison so the comparison sees the old value.
                if (mParams.mBrightness != progress)
                    startAdjustTask();
                mParams.mBrightness = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)findViewById(R.id.contrastBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mParams.mContrast != progress)
                    startAdjustTask();
                mParams.mContrast = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)findViewById(R.id.exposureBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mParams.mExposure != progress)
                    startAdjustTask();
                mParams.mExposure = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showAdjustPanel() {
        if (findViewById(R.id.adjust_items).getVisibility() == View.GONE) {
            findViewById(R.id.effect_slider).setVisibility(View.GONE);
            findViewById(R.id.adjust_items).setVisibility(View.VISIBLE);
            findViewById(R.id.reset).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.effect_slider).setVisibility(View.VISIBLE);
            findViewById(R.id.adjust_items).setVisibility(View.GONE);
            findViewById(R.id.reset).setVisibility(View.GONE);
        }
    }

    static class DecodeLock {
    }
    /**
     * Static monitor that SaveTask synchronizes on; being static, it is shared by every instance
     * of this activity.
     */
    public static DecodeLock lockObject = new DecodeLock();

    public static int getFilterBitmapId(int id) {
        // Effect 0 and negative ids map to 0, meaning no look-up bitmap; any other id is looked up
        // through EffectThumbnailAdapter, and a 0 from the lookup also means none.
        return id > 0 ? EffectThumbnailAdapter.lookup(id):0;
    }

    /**
     * Returns null for effects without a bitmap and also when decoding fails, including out of
     * memory, so callers must handle null.
     */
    public static Bitmap getFilterBitmap(Context c, int id) {
        if (getFilterBitmapId(id) == 0)
            return null;

        Bitmap b = null;
        try {
            b =  BitmapFactory.decodeResource(c.getResources(), getFilterBitmapId(id));
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        return b;
    }

    /**
     * Maps the sliders to shader values. Brightness 0..100 gives -0.5..0.5. Contrast gives
     * 0..2. Exposure gives -1..1.
     */
    private void updateAdjust() {
        // Brightness 75 gives 0.25, contrast 25 gives 0.5 and exposure 100 gives 1.0; 50 on every
        // bar gives 0, 1 and 0.
        if (mCurrentFilter != null)
            if (mCurrentFilter instanceof MyGPUImageFilter) {
                ((MyGPUImageFilter) mCurrentFilter).setAdjust(
                        (mParams.mBrightness - 50.0f) / 100.0f,
                        (mParams.mContrast - 50.0f) / 50.0f + 1.0f,
                        (mParams.mExposure - 50.0f) / 50.0f);
            }
    }
    private void updateFilterPercent() {
        // Intensity 80 becomes 0.8; other filter types are left alone.
        if (mCurrentFilter != null)
            if (mCurrentFilter instanceof MyGPULookupFilter) {
                ((MyGPULookupFilter) mCurrentFilter).setIntensity(
                        mParams.mEffectIntensity / 100.0f);
            }
    }

    private void updateCurrentFilter() {
        // Pushes every Params value into the current filter. A look-up filter passes both checks,
        // because setFilter stores it in a MyGPUImageFilter variable, so it gets the shared
        // settings and its intensity.
        if (mCurrentFilter != null) {
            if (mCurrentFilter instanceof MyGPUImageFilter) {
                ((MyGPUImageFilter) mCurrentFilter).setVignette((mParams.mHasVignette ? 1.0f : 0.0f), 1.0f);
                ((MyGPUImageFilter) mCurrentFilter).setSquare((mParams.mRatio == RATIO_11));
                ((MyGPUImageFilter) mCurrentFilter).setAdjust(
                        (mParams.mBrightness-50.0f)/100.0f,
                        (mParams.mContrast-50.0f)/50.0f+1.0f,
                        (mParams.mExposure-50.0f)/50.0f);
                ((MyGPUImageFilter) mCurrentFilter).setFade(mParams.mFading);
            }
            if (mCurrentFilter instanceof MyGPULookupFilter)
                ((MyGPULookupFilter) mCurrentFilter).setIntensity(mParams.mEffectIntensity/100.0f);
        }
    }

    private void setFilter(int filterId) {
        // Builds a new filter each time and applies the current Params before handing it to
        // GPUImage, so the first frame it draws already uses them.
        MyGPUImageFilter filter;
        if (filterId == 0)
            filter = new MyGPUImageFilter();
        else {
            filter = new MyGPULookupFilter();

            ((MyGPULookupFilter)filter).setBitmap(getFilterBitmap(this, filterId));
        }

        mCurrentFilter = filter;
        updateCurrentFilter();
        mGPUImage.setFilter(filter);
        ImageView cameraButton = (ImageView) findViewById(R.id.camera_button);

        // Pro effects show the banner and a locked camera button; the camera button's listener
        // then refuses to capture.
        if (EffectThumbnailAdapter.isPro(filterId)) {
            showBannerPro();
            cameraButton.setImageResource(R.drawable.camera_locked);
        } else {
            cameraButton.setImageResource(R.drawable.btn_camera);
        }

        String label = EffectThumbnailAdapter.label(filterId);
        setLabel(label);
        // The intensity slider is hidden for effect 0, which has no look-up table to scale.
        findViewById(R.id.effect_slider).setVisibility(filterId == 0? View.GONE:View.VISIBLE);

    }

    private void setLabel(String label) {
        // Shows the label with the effect_label animation and hides it again when the animation
        // ends.
        findViewById(R.id.label).setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.effect_label);
        ((MyTextView) findViewById(R.id.label)).setText(label);
        findViewById(R.id.label).setAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.label).setVisibility(View.GONE);
            }
        });
    }

    private void  showBannerPro() {
        // A banner that still has an animation attached is left alone, so repeated pro selections
        // do not restart it.
        if (findViewById(R.id.bannerPro).getAnimation() != null)
            return;

        Animation a = AnimationUtils.loadAnimation(this, R.anim.ad_scale);
        findViewById(R.id.bannerPro).setVisibility(View.VISIBLE);
        findViewById(R.id.bannerPro).startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the banner two seconds after its animation ends, unless a new animation
                // has been attached by then.
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (findViewById(R.id.bannerPro).getAnimation() == null)
                                    findViewById(R.id.bannerPro).setVisibility(View.GONE);
                            }
                        });

                    }
                };

                // The screen may have closed, and cancelled mTimer, before the animation ended.
                if (!isDestroyed())
                    mTimer.schedule(task, 2000);
            }
        });
    }

    private void initFilterList()
    {
        // Runs only once; a later call keeps the existing adapter.
        if (mAdapter != null)
            return;

        HorizontalListView v = (HorizontalListView) findViewById(R.id.thumbScrollView);
        mAdapter = new EffectThumbnailAdapter(this);

        v.setAdapter(mAdapter);
        // A click only moves the adapter's highlight; the effect itself changes in onItemSelected,
        // which also rebuilds the filter.
        v.setOnItemClickListener((adapterView, view, position, id) -> mAdapter.setCurrentIndex(position));
        v.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int index, long id) {
                MainBaseActivity.this.mAdapter.setCurrentIndex(index);
                MainBaseActivity.this.mParams.mEffect = index;
                MainBaseActivity.this.setFilter(index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        v.setSelection(mParams.mEffect);
    }

    private void disableButtons() {
        // The camera and album listeners check isEnabled, so disabled buttons ignore clicks.
        findViewById(R.id.album_button).setEnabled(false);
        findViewById(R.id.camera_button).setEnabled(false);
    }

    private void enableButtons() {
        findViewById(R.id.album_button).setEnabled(true);
        findViewById(R.id.camera_button).setEnabled(true);
    }

    private void animateClickButton(int id) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.select_button);
        findViewById(id).startAnimation(anim);
    }

    private void initBounce() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce_button);
        findViewById(R.id.camera_button).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.menu_button);
        findViewById(R.id.slidemenu).startAnimation(anim);
    }

    private void applyVignette() {
        // Toggles the button and the flag together, then updates the current filter in place
        // instead of rebuilding it.
        if (findViewById(R.id.vignette).isSelected()) {
            findViewById(R.id.vignette).setSelected(false);
            mParams.mHasVignette = false;
        } else {
            findViewById(R.id.vignette).setSelected(true);
            mParams.mHasVignette = true;
        }
        updateCurrentFilter();
    }

    private void applyFade() {
        // Toggles between 0 and 4 and applies the value to the current filter.
        if (findViewById(R.id.fade).isSelected()) {
            findViewById(R.id.fade).setSelected(false);
            mParams .mFading = 0;
        } else {
            findViewById(R.id.fade).setSelected(true);
            mParams .mFading = 4;
        }
        updateCurrentFilter();
    }

    private void createGPUImage() {
        mGPUImage = new GPUImage(MainBaseActivity.this);
        mGLSurfaceView = new GLSurfaceView(this);
        ((PreviewLayout) findViewById(R.id.previewLayout)).addView(mGLSurfaceView, 0);
        mGPUImage.setGLSurfaceView(mGLSurfaceView);

    }

    final static private String FRAGMENT_DIALOG = "dialog";


    private void changeRatio(boolean isSquare)
    {
        PreviewLayout previewLayout = (PreviewLayout) findViewById(R.id.previewLayout);
        OverlayPreview p = (OverlayPreview) findViewById(R.id.overlay);
        // Nothing happens when the overlay already shows the requested shape; otherwise the
        // overlay, mParams.mRatio and the filter's square crop are switched together.
        if ((p.isSquare() && isSquare) || (!p.isSquare() && !isSquare))
            return;
        p.setSquare(!p.isSquare());

        mParams.mRatio = isSquare?RATIO_11:RATIO_43;

        updateCurrentFilter();
    }

    /****************************************
											BUTTONS SOUNDS

		*****************************************/
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        // Plays the key-click sound at shutter time; takePhoto passes this callback only when
        // silent mode is off.
        public void onShutter() {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };

    /****************************************
											FOCUS
		*****************************************/
    FocusRectView mFocusRectView;

    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // On success the focus run is cancelled; on failure nothing is done.
            if (success) {
                mCamera.mCameraInstance.cancelAutoFocus();
            }
        }
    };

    public void doTouchFocus(final Rect focusRect) {
        // The tapped rectangle becomes the single focus area and also the metering area, with
        // weight 1000. Any exception, including a closed camera, is logged and the tap simply has
        // no effect.
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = mCamera.mCameraInstance.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            mCamera.mCameraInstance.setParameters(param);

            mCamera.mCameraInstance.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Unable to autofocus");
        }
    }

    private void onSingleTapToFocus(float x, float y) {
        // Maps a 100 px square around the tap into camera coordinates of -1000..1000. On a
        // 1000x2000 overlay a tap at (500, 1000) gives a touch square of 450..550 by 950..1050,
        // which maps to -100..100 horizontally and -50..50 vertically.
        Rect touchRect = new Rect((int)(x - 50), (int)(y - 50), (int)(x + 50), (int)(y + 50));
        final Rect targetFocusRect = new Rect(
                touchRect.left * 2000 / (findViewById(R.id.overlay).getWidth()) - 1000,
                touchRect.top * 2000 / (findViewById(R.id.overlay).getHeight()) - 1000,
                touchRect.right * 2000 / (findViewById(R.id.overlay).getWidth()) - 1000,
                touchRect.bottom * 2000 / (findViewById(R.id.overlay).getHeight()) - 1000);
        doTouchFocus(targetFocusRect);
        if (mFocusRectView != null) {
            mFocusRectView.setHaveTouch(true, touchRect);
            mFocusRectView.invalidate();
            // Remove the square after some time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFocusRectView.setHaveTouch(false, new Rect(0, 0, 0, 0));
                    mFocusRectView.invalidate();
                }
            }, 1000);
        }
    }

    /**************************************
											   CAMERA
		***************************************/

    // Do the camera initialization stuff.
    private class CameraLoader {

        private int mCurrentCameraId;

        private List<Camera.Size> mPreviewSizeList;
        private List<Camera.Size> mPictureSizeList;
        private List<String> mSupportedFlashModes;

        private Camera mCameraInstance;

        CameraLoader(int id) {
            mCurrentCameraId = id;
        }

        /**
         * Lists are filled by setUpCamera, so these debug strings need a successful setup first.
         */
        public String previewList() {
            String s = "";
            Iterator<Camera.Size> i = mPreviewSizeList.iterator();
            while (i.hasNext()) {
                Camera.Size size = i.next();
                s += size.width + "x" + size.height + "    ";
            }
            return s;
        }

        public String pictureList() {
            String s = "";
            Iterator<Camera.Size> i = mPictureSizeList.iterator();
            while (i.hasNext()) {
                Camera.Size size = i.next();
                s += size.width + "x" + size.height + "    ";
            }
            return s;
        }

        public int getCameraId() {
            return mCurrentCameraId;
        }

        public void onResume() {
            // An id outside 0..count-1 falls back to camera 0 before the camera is opened.
            if (mCurrentCameraId < 0 || mCurrentCameraId >= mCameraHelper.getNumberOfCameras())
                mCurrentCameraId = 0;
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Cycles through the cameras: with two cameras the id goes 0, 1, 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * True for a front-facing camera; takePhoto uses it to pick the rotation and to mirror the
         * EXIF orientation.
         */
        public boolean isFacing() {
            CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, info);
            return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        public boolean flashIsSupported() {
            // The flash counts as supported only when auto or on is offered;
            // getSupportedFlashModes returns null on cameras without flash modes.
            if (mSupportedFlashModes == null)
                return false;
            else if (!mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) && !mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                return false;
            return true;
        }

        public boolean zoomIsSupported() {
            if (mCameraInstance == null)
                return false;
            Camera.Parameters params = mCameraInstance.getParameters();
            return params.isZoomSupported();
        }

        public void setFlashMode(int mode) {
            try {
                if (mCameraInstance != null) {
                    Camera.Parameters params = mCameraInstance.getParameters();
                    // Mode 1 turns the flash on and any other value off, with the button icon
                    // changed to match; with no open camera nothing happens.
                    if (mode == 1) {
                        ((ImageView) findViewById(R.id.flash_camera)).setImageResource(R.drawable.flash_on);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else
                    {
                        ((ImageView) findViewById(R.id.flash_camera)).setImageResource(R.drawable.flash_off);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    mCameraInstance.setParameters(params);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        public void setFlash() {
            try {
                if (mCameraInstance != null) {
                    Camera.Parameters params = mCameraInstance.getParameters();
                    // Any current mode other than on, including auto, switches to on.
                    if (Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
                        ((ImageView) findViewById(R.id.flash_camera)).setImageResource(R.drawable.flash_off);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else
                    {
                        ((ImageView) findViewById(R.id.flash_camera)).setImageResource(R.drawable.flash_on);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                    mCameraInstance.setParameters(params);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        public void setZoom(int cameraZoom) {
            if (mCameraInstance == null)
                return;
            Camera.Parameters params = mCameraInstance.getParameters();
            if (params.isZoomSupported()) {
                int maxZoom = params.getMaxZoom();
                // Treats the value as a percentage of the maximum zoom, truncated: with maxZoom
                // 30, 50 gives 15.
                int nZoom = cameraZoom * maxZoom / 100;
                params.setZoom(nZoom);
                mCameraInstance.setParameters(params);
            }
        }
        public void setExposure(int exp) {
            if (mCameraInstance == null)
                return;
            Camera.Parameters params = mCameraInstance.getParameters();
            int minexp = params.getMinExposureCompensation();
            int maxexp = params.getMaxExposureCompensation();
            // Maps 0..100 linearly onto the compensation range: with min -12 and max 12, 50 gives
            // -12 + 50*24/100 = 0.
            params.setExposureCompensation(params.getMinExposureCompensation()+exp*(params.getMaxExposureCompensation()-params.getMinExposureCompensation())/100);
            mCameraInstance.setParameters(params);
        }

        /**
         * Holds facing and orientation copied from Camera.CameraInfo by getCameraInfo.
         */
        public class CameraInfo2 {
            public int facing;
            public int orientation;
        }

        public void getCameraInfo(int cameraId, CameraInfo2 c) {
            Camera.CameraInfo i = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, i);
            c.facing = i.facing;
            c.orientation = i.orientation;
        }

        public boolean isPortrait() {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        private void setUpCamera(final int id) {
            // On failure the method returns with mCameraInstance null; onResume then shows the
            // error text.
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null)
                return;

            Camera.Parameters parameters = mCameraInstance.getParameters();
            mSupportedFlashModes = parameters.getSupportedFlashModes();

            // Sort the list in ascending order
            mPreviewSizeList = parameters.getSupportedPreviewSizes();
            Collections.sort(mPreviewSizeList, new MyComparator());
            mPictureSizeList = parameters.getSupportedPictureSizes();
            Collections.sort(mPictureSizeList, new MyComparator());

            // Always create picture with 4:3 ratio
            updateSizeList(mPictureSizeList, 1.333f);

            int screenWidth = MainBaseActivity.this.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = MainBaseActivity.this.getResources().getDisplayMetrics().heightPixels;

            // The request is built from the screen height and 4:3 of it: for a height of 2000 it
            // is 2000 by 2666, which determinePreviewSize swaps to 2666x2000 and matches to the
            // largest 4:3 preview size within it.
            int max = Math.max((int)(1.3333f * screenHeight), screenHeight);
            int min = Math.min((int)(1.3333f * screenHeight), screenHeight);

            int previewWidth = screenWidth;
            int previewHeight = screenHeight;

            Camera.Size size = determinePreviewSize(true, min, max);
            previewWidth = size.width;
            previewHeight = size.height;

            // Default picture size for the preview's ratio; a cached choice below overrides it.
            Camera.Size nSize = determinePictureSize(previewWidth, previewHeight);
            // Camera picture size config
            int pictureWidth = nSize.width;
            int pictureHeight = nSize.height;


            // Read the cached picture size
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainBaseActivity.this);
            String key = getCameraPreferenceKey(id);
            // A cached value such as "4000 3000" splits at the space into 4000 and 3000 and is
            // used only if that exact size is in the camera's full picture size list. An empty or
            // unparsable value leaves the default, which is then written back under the camera's
            // key.
            String str = pref.getString(key, "");
            int pos = str.indexOf(' ');
            boolean hasValue = false;
            if (pos > 0) {
                String w = str.substring(0, pos);
                String h = str.substring(pos + 1);
                try {
                    int i1 = Integer.parseInt(w);
                    int i2 = Integer.parseInt(h);
                    for (Camera.Size iSize : mPictureSizeList) {
                        if ((iSize.width == i1) && (iSize.height == i2)) {
                            pictureWidth = i1;
                            pictureHeight = i2;
                            hasValue = true;
                            break;
                        }
                    }
                } catch (NumberFormatException exception) {
                    // Invalid preferences
                    // Set to default value
                }
            }

            if (!hasValue) {
                String s = pictureWidth + " " + pictureHeight;
                pref = PreferenceManager.getDefaultSharedPreferences(MainBaseActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                key = getCameraPreferenceKey(id);
                editor.putString(key, s);
                editor.commit();
            }

            parameters.setPreviewSize(previewWidth, previewHeight);

            parameters.setPictureSize(pictureWidth, pictureHeight);
            mCurrentPictureWidth = pictureWidth;
            mCurrentPictureHeight = pictureHeight;

            // Autofocus mode is chosen when the setting is on and the camera offers it, otherwise
            // continuous-picture if offered; with neither, the camera's own mode is kept.
            if ((parameters.getSupportedFocusModes() != null)) {
                if (SettingsHelper.useAutoFocus(MainBaseActivity.this) && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }

            mCameraInstance.setParameters(parameters);

            final int displayOrientation = mCameraHelper.getCameraDisplayOrientation(MainBaseActivity.this, mCurrentCameraId);

            CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, info);
            // The front camera's preview is flipped horizontally so it shows as a mirror.
            boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, displayOrientation, flipHorizontal, false);
        }

        public Camera.Size determinePreviewSize(boolean portrait, int reqWidth, int reqHeight) {
            int pw = reqWidth;
            int ph = reqHeight;

            int reqPreviewWidth; // requested width in terms of camera hardware
            int reqPreviewHeight; // requested height in terms of camera hardware

            // In portrait the requested width and height are swapped so they compare against the
            // hardware sizes, listed width first.
            if (portrait) {
                reqPreviewWidth = ph;
                reqPreviewHeight = pw;
            } else {
                reqPreviewWidth = pw;
                reqPreviewHeight = ph;
            }

            boolean DEBUG = true;
            if (DEBUG) Log.v("XnBooth", "Listing all supported preview sizes");
            for (Camera.Size size : mPreviewSizeList) {
                if (DEBUG) Log.v("XnInstant", "  w: " + size.width + ", h: " + size.height);
            }

            float targetRatio = (float) reqPreviewWidth
                    / (float) reqPreviewHeight;
            Camera.Size optimalSize = null;

            float minDiff = Float.MAX_VALUE;
            float myRatio;

            for (Camera.Size size1 : mPreviewSizeList) {
                myRatio = (float) size1.width / (float) size1.height;
                float diff = Math.abs(targetRatio - myRatio);

                //  should make sure image is all on screen
                //  and we want biggest allowed
                if ((diff < minDiff + 0.001)) {
                    if (size1.width <= reqPreviewWidth
                            && size1.height <= reqPreviewHeight) {
                        optimalSize = size1;
                        minDiff = diff;
                    }
                }
            }

            // No preview size fitting the request ends in a NullPointerException whose message
            // lists the sizes.
            if (optimalSize == null) {
                String sizes = "Preview size null (" + reqWidth + "x" + reqHeight + ")\n";
                for (Camera.Size size1 : mPreviewSizeList)
                    sizes += "  " + size1.width + ", h: " + size1.height + "\n";

                throw new NullPointerException(sizes);
            }

            Log.v("XnInstant", "  Preview size w: " + optimalSize.width + ", h: " + optimalSize.height);
            return optimalSize;
        }

        /**
         * With next set, returns the largest 4:3 size strictly smaller in both dimensions (the
         * last match in the ascending list); otherwise the smallest strictly larger one. From
         * 640x480, 1600x1200 and 4000x3000, starting at 1600x1200, next gives 640x480 and
         * otherwise 4000x3000; null when there is none.
         */
        public Camera.Size determineBestPictureSize(int width, int height, boolean next) {
            Camera.Size result = null;
            if (next) {
                for (Camera.Size s : getSupportedSizeList()) {
                    if (s.width < width && s.height < height)
                        result = s;
                }
            }
            else {
                for (Camera.Size s: getSupportedSizeList())
                {
                    if (s.width>width && s.height>height) {
                        result = s;
                        break;
                    }
                }
            }
            return result;
        }

        public Camera.Size determinePictureSize(int previewWidth, int previewHeight) {
            Camera.Size nSize = null, s;

            Log.v("MainActivity", "Same picture size not found.");

            // Find the largest picture size with the preview ratio that fits in the screen
            float previewRatio = ((float) previewWidth) / ((float) previewHeight);
            // Bounds are the screen with 150 px taken off the height, turned to landscape when the
            // screen is portrait: a 1080x2400 screen gives maxWidth 2250 and maxHeight 1080.
            int maxWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
            int maxHeight = getBaseContext().getResources().getDisplayMetrics().heightPixels-150;
            int aw, ah;
            if (maxWidth < maxHeight) {
                aw = maxWidth; ah = maxHeight;
                maxHeight = aw;
                maxWidth = ah;
            }

            float minDiff = Float.MAX_VALUE;
            float sizeRatio;
            for (ListIterator<Camera.Size> it = mPictureSizeList.listIterator(); it.hasNext();)
            {
                s = it.next();
                sizeRatio = ((float) s.width) / ((float) s.height);
                // The first size is accepted because nSize is still null; later ones need a ratio
                // within tolerance, must fit the bounds and be at least as large. With a 1.333
                // preview and the bounds above, 320x240 then 640x480 are taken, 1280x720 fails on
                // ratio and 1600x1200 on height, giving 640x480.
                if ((Math.abs(sizeRatio - previewRatio) <= minDiff + 0.001f) && ((nSize == null) || (nSize!=null) && (s.width <= maxWidth) && (s.height <= maxHeight) && (s.width >= nSize.width) && (s.height >= nSize.height))) {
                    minDiff = Math.abs(sizeRatio - previewRatio);
                    nSize = s;
                }
            }
            if (nSize == null) {
                minDiff = Float.MAX_VALUE;
                for (ListIterator<Camera.Size> it = mPictureSizeList.listIterator(); it.hasNext();)
                {
                    s = it.next();
                    sizeRatio = ((float) s.width) / ((float) s.height);
                    if (Math.abs(sizeRatio - previewRatio) < minDiff) {
                        minDiff = Math.abs(sizeRatio - previewRatio);
                        nSize = s;
                    }
                }
            }
            Log.v("XnInstant", "  Picture size w: " + nSize.width + ", h: " + nSize.height );
            return nSize;
        }

        private Camera getCameraInstance(int cameraId){
            try {
                // Any exception while opening, such as the camera being busy or permission
                // missing, gives null.
                return mCameraHelper.openCamera(cameraId);
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        private void releaseCamera()
        {
            if (mCameraInstance != null) {
                // The preview callback is cleared before release, and the field is set to null so
                // later checks see the camera as closed.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        private class MyComparator implements Comparator<Camera.Size> {
            /**
             * Orders sizes by pixel area, smallest first; sizes with equal area compare as equal.
             */
            public int compare(Camera.Size s1, Camera.Size s2) {
                if (s1.width * s1.height > s2.width * s2.height)
                    return 1;
                else if (s1.width * s1.height < s2.width * s2.height)
                    return -1;
                else
                    return 0;
            }
        }
    }

    /**
     * True from startCapture until finishCapture, a failed takePicture or a cancel; while set, the
     * settings and menu buttons are ignored and pressTakePhoto cancels instead of shooting.
     */
    private boolean mCaptureIsRunning = false;

    private int mTaskCount = 0;

    private void startCapture() {
        // Without an open camera nothing happens. The flash and switch buttons are disabled so the
        // camera cannot change during the shot, and the picture size is applied again before
        // shooting.
        if (mCamera.mCameraInstance == null)
            return;

        findViewById(R.id.flash_camera).setEnabled(false);
        findViewById(R.id.switch_camera).setEnabled(false);

        mCaptureIsRunning = true;
        setPictureSize();
        startTakePhoto();
    }

    private void startTakePhoto()
    {
        // Autofocus runs first only when the setting is on and the camera is not in
        // continuous-picture mode; its callback takes the photo whether or not focus succeeded.
        if (SettingsHelper.useAutoFocus(MainBaseActivity.this) && !mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            mCamera.mCameraInstance.autoFocus((success, camera) -> takePhoto());
        else
            takePhoto();
    }

    private void startCaptureWithTimer()
    {
        int timer = SettingsHelper.getTimer(MainBaseActivity.this);

        Animation timerAnimation = AnimationUtils.loadAnimation(MainBaseActivity.this, R.anim.camera_rotate);
        // The timer value is used as the duration of the rotation animation, and the capture
        // starts when that animation ends.
        timerAnimation.setDuration(timer);
        ((ImageView) findViewById(R.id.camera_button)).setImageResource(R.drawable.timer_move);
        timerAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageView) findViewById(R.id.camera_button)).setImageResource(R.drawable.btn_camera);
                startCapture();
            }
        });
        findViewById(R.id.camera_button).startAnimation(timerAnimation);

    }

    private void finishCapture()
    {
        // Buttons come back and the flag is cleared before the save task starts for mUri.
        findViewById(R.id.flash_camera).setEnabled(true);
        findViewById(R.id.switch_camera).setEnabled(true);

        mCaptureIsRunning = false;
        startSaveTask(mUri);
    }

    private void pressTakePhoto()
    {
        String folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
        File f = new File(folder);
        // mkdirs also creates missing parent folders, so the output folder exists before any file
        // is written.
        f.mkdir();
        f.mkdirs();

        // A press during a running capture cancels it instead of starting a new one.
        if (mCaptureIsRunning) {
            if (takePictureTimerTask != null)
                takePictureTimerTask.cancel();

            findViewById(R.id.flash_camera).setEnabled(true);
            findViewById(R.id.switch_camera).setEnabled(true);
            mCaptureIsRunning = false;
        }
        else {
            int timer = SettingsHelper.getTimer(this);
            if (timer != 0)
                startCaptureWithTimer();
            else
                startCapture();
        }
    }

    @SuppressWarnings("deprecation")
    private void setPictureSize()
    {
        Camera.Parameters params = mCamera.mCameraInstance.getParameters();

        int screenWidth = MainBaseActivity.this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = MainBaseActivity.this.getResources().getDisplayMetrics().heightPixels;

        // getRealSize reports the full display including system bars; on platforms without it the
        // older width and height calls are used.
        try {
            Point realSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } catch (NoSuchMethodError e) {
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        }

        int max = Math.max(screenWidth, screenHeight);
        int min = Math.min(screenWidth, screenHeight);

        int pictureWidth = mCurrentPictureWidth;
        int pictureHeight = mCurrentPictureHeight;

        // Applies the size chosen in setUpCamera (cached preference or computed default).
        params.setPictureSize(pictureWidth, pictureHeight);

        mCamera.mCameraInstance.setParameters(params);
    }

    /****************************************
											SHOT
		*****************************************/
    private void takePhoto()
    {
        if (mCamera.mCameraInstance != null) {

            Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
            int rotation_degrees;

            int res = CameraHelper.getDisplayOrientation(mCurrentOrientation, mCamera.getCameraId());
            // Maps the display orientation to the JPEG rotation: 90 gives 90 on a back camera and
            // 270 on a front one, 270 the reverse, 180 gives 0 and any other value 180.
            switch (res) {
                case 90:
                    rotation_degrees = mCamera.isFacing() ? 270 : 90;
                    break;
                case 180:
                    mCamera.isFacing();
                    rotation_degrees = 0;
                    break;
                case 270:
                    rotation_degrees = mCamera.isFacing() ? 90 : 270;
                    break;
                default:
                    mCamera.isFacing();
                    rotation_degrees = 180;
                    break;
            }
            Log.d("XnInstant", " rot "+mCurrentOrientation +" "+ CameraHelper.getDisplayRotation(MainBaseActivity.this)+" "+rotation_degrees+" "+CameraHelper.getDisplayOrientation(mCurrentOrientation, mCamera.getCameraId()));

            parameters.setRotation(rotation_degrees);
            mCamera.mCameraInstance.setParameters(parameters);

            boolean silent_mode = SettingsHelper.getSilentMode(MainBaseActivity.this);

            try {
                // The preview is started before takePicture, which needs a running preview;
                // failures here are only logged.
                mCamera.mCameraInstance.startPreview();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    File dst = null;
                    boolean success = true;
                    if (mUseJpegMemory) {
                        Log.d("libxnview", "buffer: " + data.length);
                        int c = invokeSetData(data);
                        if (c != 0)
                            success = false;
                    }
                    else {
                        // The raw shot is written to a timestamped name in the output folder; a
                        // write failure restarts the preview, shows a message and skips the save.
                        String fname = "IMG_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".jpg";
                        String folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);

                        dst = new File(folder + File.separator + fname);
                        try (FileOutputStream fileOutputStream = new FileOutputStream(dst)) {
                            fileOutputStream.write(data);
                        } catch (FileNotFoundException e) {
                            Log.d("ASDF", "File not found: " + e.getMessage());
                            success = false;
                        } catch (IOException e) {
                            Log.d("ASDF", "Error accessing file: " + e.getMessage());
                            success = false;
                        }
                    }
                    final GLSurfaceView glView = mGLSurfaceView;
                    if (!success) {
                        runOnUiThread(() -> {
                            camera.startPreview();
                            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            Helper.showMessage(MainBaseActivity.this, "Problem to save picture file!");
                        });
                        return;
                    }

                    if (!mUseJpegMemory) {
                        String str = dst.getAbsolutePath();
                        MainBaseActivity.this.mUri = str;

                        // if front camera, rewrite exif orientation as mirrored
                        if (mCamera.isFacing()) {
                            int orientation = ImageTools.getOrientationFromPath(str);
                            if (orientation == 1)
                                Util.applyExifOrientation(str, 2);
                            else if (orientation == 3)
                                Util.applyExifOrientation(str, 4);
                            else if (orientation == 8)
                                Util.applyExifOrientation(str, 7);
                        }
                    }

                    // takePicture stops the preview, so it is restarted on the UI thread along
                    // with continuous rendering; finishCapture runs only if the capture was not
                    // cancelled in the meantime.
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    runOnUiThread(() -> {
                        camera.startPreview();
                        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        if (!mCaptureIsRunning)
                            return;
                        finishCapture();
                    });
                    takePictureTimerTask = null;
                }
            };
            try {
                mCamera.mCameraInstance.takePicture(silent_mode?null:shutterCallback, null, pictureCallback);
            } catch (RuntimeException e) {
                // takePicture throws when called again before the previous shot finished. No shot
                // runs, so the capture ends here.
                Toast.makeText(this, "Take picture failed", Toast.LENGTH_SHORT).show();
                findViewById(R.id.flash_camera).setEnabled(true);
                findViewById(R.id.switch_camera).setEnabled(true);
                mCaptureIsRunning = false;
            }

        }
    }

    /**************************************
   SCREEN FLASH ANIM
     ***************************************/
    private void startFlash() {
        // Flashes the screen white from 0.6 alpha to clear over 30 ms, then sets the view back to
        // transparent.
        findViewById(R.id.flashView).setBackgroundColor(Color.WHITE);
        Animation flashAnimation = new AlphaAnimation(0.6f,0.0f);
        flashAnimation.setDuration(30);
        flashAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flashView).setBackgroundColor(Color.TRANSPARENT);
            }
        });
        findViewById(R.id.flashView).startAnimation(flashAnimation);
    }

    /****************************************
											APPLY FILTER TASK
		*****************************************/
    private String getPath(Uri uri) {
        // Reads the file path from the media store's DATA column; with no cursor, an empty one or
        // any exception, it falls back to the URI's own path.
        if (uri == null) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } catch (Exception e) {
            }
        }
        return uri.getPath();
    }

    private void stopTask()
    {
        // cancel(true) interrupts a running task; the field is cleared in every case.
        if ((mTask != null) && (mTask.getStatus() == AsyncTask.Status.RUNNING))
            mTask.cancel(true);
        mTask = null;
    }

    private void debug(String message, Object... args) {
        // message is a format string, so a literal percent sign in it must be written as %%.
        Log.d(TAG, String.format(message, args));
    }

    /**
     * Save task fed by startSaveTask, whose public fields must be set before execution starts. It
     * works on a copy of Params, so edits made on screen during the save do not reach it;
     * doInBackground calls process and onPostExecute calls postProcess and plays the waiting
     * animation.
     */
    private class SavingTask extends AsyncTask<Void, Void, String>
    {
        public Params mParams;
        public String mUri;
        public Location mLocation;
        public int mQuality;
        public String mFolder;
        private int mCurrentError = 0;

        @Override
        protected String doInBackground(Void... inputs) {
            return process();
        }

        /**
         * Same steps as SaveTask.doInBackground without the lock: a "_bw" name next to mUri, or a
         * timestamped name in mFolder, the native effect, then the EXIF rewrite, whose errors are
         * only logged.
         */
        public String process() {
            String[] parts;
            if (mUri == null) {
                parts = new String[1];
                parts[0] = "";
            } else
                parts = mUri.toString().split("\\.(?=[^\\.]+$)");

            String str;
            if (parts.length == 2)
                str = parts[0] + "_bw." + parts[1];
            else {
                String fname = "IMG_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".jpg";
                // mFolder and the file name are joined without a separator, so mFolder must end
                // with one.
                str = mFolder + fname;
            }


            Bitmap filterBitmap = getFilterBitmap(MainBaseActivity.this, mParams.mEffect);
            int IndexFilter = EffectThumbnailAdapter.index(mParams.mEffect);

            mCurrentError = invokeEffect((mUri == null) ? "" : mUri.toString(),
                    (mParams.mRatio == RATIO_11) ? 1 : 0,
                    mParams.mBrightness, mParams.mContrast, mParams.mExposure,
                    IndexFilter, mParams.mEffectIntensity,
                    mParams.mHasVignette?100:0,
                    str, mQuality,
                    filterBitmap
            );

            if (filterBitmap != null)
                filterBitmap.recycle();

            try {
                ExifInterface exif = new ExifInterface();
                exif.readExif(str, ExifInterface.Options.OPTION_ALL);
                exif.removeCompressedThumbnail();
                Bitmap b = ImageTools.loadBitmap(str, 160, 160, true);
                if (b != null)
                    exif.setCompressedThumbnail(b);

                String s = SettingsHelper.getArtistLabel(MainBaseActivity.this);
                if (!s.isEmpty()) {
                    exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, s));
                }

                exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));

                if (mLocation != null) {
                    Log.d("PelleVan", "GPS >> " + mLocation.getLatitude() + " " + mLocation.getLongitude());
                    exif.addGpsTags(mLocation.getLatitude(), mLocation.getLongitude());
                }

                Log.d("PelleVan", "Artist >>" + exif.getTagStringValue(ExifInterface.TAG_ARTIST));

                exif.writeExif(str);
            } catch (Exception e) {
                Log.d("PelleVan", "Problem");
            }

            return str;
        }

        @Override
        protected void onPreExecute() {
        }

        public void postProcess(String str)
        {
            // Same diagnostic sum as SaveTask: 1 for a missing folder, 4 for a missing original, 8
            // for a null result and 16 for a missing result file.
            if (mCurrentError != 0) {
                int err;
                String folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
                err  = (!new File(folder).isDirectory()) ? 1 : 0;
                err += (!new File(mUri).exists()) ? 4 : 0;
                err += (str == null) ? 8 : 0;
                err += ((str != null) && !new File(str).exists()) ? 16 : 0;
                Helper.showMessage(MainBaseActivity.this, "Error : " + mCurrentError + " | " + err);
            }

            if (str != null) {
                Toast.makeText(MainBaseActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
                ContentResolver cr = getContentResolver();
                try {
                    // A failed effect keeps the original, the only good copy of the shot.
                    if (SettingsHelper.keepOriginal(MainBaseActivity.this) || mCurrentError != 0) {
                        Util.addFile(cr, null, 0, mLocation, mUri);
                    } else {
                        // delete
                        File f = new File(mUri);
                        f.delete();
                    }
                    Util.addFile(cr, null, 0, mLocation, str);

                    // Scans the output folder so other apps see the new and deleted files; the
                    // completion callback does nothing.
                    String[] paths = {SettingsHelper.getOutputFolder(MainBaseActivity.this)};
                    MediaScannerConnection.scanFile(MainBaseActivity.this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                } catch (Exception e) {
                    // Empty
                }
                Uri uri = Uri.parse("file://" + str);
                if (uri != null) {
                    AnalyticsHelper.sendEvent(MainBaseActivity.this, "save", "filter", EffectThumbnailAdapter.label(mParams.mEffect));

                    try {
                        ImageView iv = (ImageView) findViewById(R.id.preview);
                        Bitmap b = ImageTools.loadBitmap(str, iv.getWidth(), iv.getHeight(), true);
                        if (b != null) {
                            Bitmap roundedBitmap = ImageTools.getRoundedBitmap(b, 4, Color.WHITE);
                            b.recycle();
                            iv.setImageBitmap(roundedBitmap);
                        }
                    } catch (OutOfMemoryError e) {}
                }
            }
        }

        @Override
        protected void onPostExecute(String str) {
            postProcess(str);

            Animation anim = AnimationUtils.loadAnimation(MainBaseActivity.this, R.anim.photo_waiting);
            findViewById(R.id.preview).startAnimation(anim);
        }
    }

    private void loadAlbum() {
        // Opens the system photo picker limited to images; the result arrives in mPickMedia's
        // callback.
        mPickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
    }

    public int convertDipToPixels(float dips) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dips
                * getResources().getDisplayMetrics().density
                + 0.5f);
    }

    private static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when every listed permission is granted; with no arguments it returns
     * true.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static final int REQUEST_PERMISSIONS = 1;

    private void requestAllPermissions() {
        String[] perms;
        // The order of this array sets the grant result indexes checked in
        // onRequestPermissionsResult, so both must change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            perms = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        else
            perms = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION};

        ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSIONS);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Grant results follow the order of the request. Location (the last index) is only
                // for geotagging and is not checked; on older versions neither is index 2 (write
                // storage). A short array counts as a denial.
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                        ((grantResults.length != 2) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)))
                        || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) &&
                        ((grantResults.length != 4) || (grantResults[0] != PackageManager.PERMISSION_GRANTED) || (grantResults[1] != PackageManager.PERMISSION_GRANTED)))
                ) {
                    try {
                        // Showing can throw, for example once the activity's state is saved; the
                        // error is ignored and no dialog appears.
                        ErrorDialog.newInstance("APP needs access to your storage!").show(getSupportFragmentManager(), FRAGMENT_DIALOG);
                    } catch (Exception e) {
                        // empty
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The message travels in the fragment arguments so it survives recreation; pressing OK
     * finishes the host activity.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }


    private void startSaveTask(String newUri) {
        SavingTask t = new SavingTask();
        t.mUri = newUri;
        // A copy, so that changes made on the screen while the save runs don't reach it.
        t.mParams = mParams.clone();

        // The location is read on the UI thread before the task starts; any failure leaves it null
        // and the image without GPS.
        if (SettingsHelper.useGeoTag(MainBaseActivity.this)) {
            try {
                LocationManager locationManager = (LocationManager) MainBaseActivity.this.getSystemService(Context.LOCATION_SERVICE);
                t.mLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));
            } catch (Exception e) {
            }
        }
        t.mQuality = SettingsHelper.getOutputQuality(this);
        t.mFolder = SettingsHelper.getOutputFolder(this);

        // SERIAL_EXECUTOR runs saves one after another in the order the shots were taken.
        t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Native effect: reads src, applies the ratio flag, the raw 0..100 slider values, the look-up
     * index and intensity percent, the vignette (0 or 100) and the optional look-up bitmap, then
     * writes dst at the given JPEG quality. Callers treat any nonzero result as an error.
     */
    static public native int invokeEffect(String src,
                                          int ratio,
                                          int param_brightness,
                                          int param_contrast,
                                          int param_exposure,
                                          int param_clutindex,
                                          int param_cluttransp,
                                          int param_vignette,
                                          String dst, int param_quality,
                                          Bitmap param_bmp);

    /**
     * Its arguments are in a different order from invokeEffect, with the vignette after the
     * look-up bitmap and one more bitmap at the end, so a call must follow this declaration
     * exactly.
     */
    static public native int invokeEffect2(String src,
                                          int ratio,
                                          int param_brightness,
                                          int param_contrast,
                                          int param_exposure,
                                          int param_clutindex,
                                          int param_cluttransp,
                                          String dst,
                                          int param_quality,
                                          Bitmap param_bmp,
                                          int param_vignette,
                                          Bitmap param_bmp3
    );

    /**
     * Takes the JPEG bytes straight from the picture callback; takePhoto treats any nonzero result
     * as a failed shot.
     */
    static public native int invokeSetData(byte[] data);
}
