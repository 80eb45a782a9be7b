/*
 * Shows a live camera preview through GPUImage with a chosen effect, takes a JPEG and passes it to
 * a native routine that writes a processed "_bw" copy with new EXIF data. One Params object holds
 * the user's choices. Touch handlers, seek bars, the GPU filters and the background SaveTask all
 * read it; it is retained across configuration changes and partly stored in preferences.
 * CameraLoader opens the camera in onResume and releases it in onPause. A capture runs
 * pressTakePhoto, an optional countdown, startCapture, setPictureSize, startTakePhoto, takePhoto,
 * the picture callback, finishCapture and then SaveTask.
 */
package com.pellevan.xnblackcambase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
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
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MainActivity extends BaseActivity {
	private static final String LOG_TAG = "MainActivity";

	/**
	 * Gates the debug() helper; since it is fixed at true, every debug() call formats its message
	 * and logs it under TAG.
	 */
	private final boolean DEBUGGING = true;
	
	/**
	 * Replaced together with mGLSurfaceView whenever the camera is switched; setUpCamera and
	 * setFilter always use whichever instance is current at the time.
	 */
	private GPUImage mGPUImage = null;
	private CameraHelper mCameraHelper = null;
	private CameraLoader mCamera = null;
	/**
	 * Absolute path of the last JPEG written by the picture callback. finishCapture passes it to
	 * SaveTask, and onPostExecute either registers that file or deletes it.
	 */
	private String mUri = null;

	private OrientationEventListener mOrientationEventListener = null; 
	/**
	 * Device orientation after CameraHelper.roundOrientation, updated on each orientation event
	 * and read by takePhoto to choose the JPEG rotation.
	 */
	private int mCurrentOrientation = 0;
	/**
	 * Angle in degrees the on-screen buttons were last animated to, already combined with the
	 * display rotation and reduced modulo 360.
	 */
	private int mOrientationCompensation = 0;
	
	/**
	 * Last started SaveTask, kept so that stopTask can cancel it when the activity is destroyed.
	 */
	private AsyncTask<?, ?, ?> mTask; 
	
	private EffectThumbnailAdapter mAdapter; 
	/**
	 * Static monitor. SaveTask.doInBackground holds it while the native effect and the EXIF
	 * rewrite run, so saves started by any instance of this activity run one after another.
	 */
	public static DecodeLock lockObject = new DecodeLock();
	
	private GLSurfaceView mGLSurfaceView = null;
	private GPUImageFilter mCurrentFilter = null;
	
	FocusRectView mFocusRectView;

	private int mCameraRatio = 0;

	/**
	 * Has no members; it exists only to be synchronized on.
	 */
	static class DecodeLock {
	}

	/**
	 * User settings shared by the UI handlers, the GPU filters and SaveTask. mEffect indexes the
	 * effect list, with 0 meaning no lookup table. mRatio is RATIO_11 or RATIO_43. The three
	 * adjustments treat 50 as neutral, mEffectIntensity is a percentage, and applyFade sets
	 * mFading to 0 or 4.
	 */
	class Params {
		int mEffect = 0;
		/**
		 * Neither saved to nor read from preferences or the state bundle; only the retained Params
		 * object carries a changed value to the next instance.
		 */
		int mEffectIntensity = 100;
		int mRatio = 0;
		boolean mHasVignette = false;
		int mFading;

		int mBrightness = 50;
		int mContrast = 50;
		int mExposure = 50;
	}
	private Params mParams = new Params();
	
	static {
		// Loads the native library that supplies invokeEffect and invokeEffect2 when the class is
		// initialized, before any SaveTask can call them.
		System.loadLibrary("black-library");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Forces AsyncTask to be loaded and statically initialized on this thread before any
			// SaveTask is created; a failure here is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}

		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features; requesting a feature
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (SettingsHelper.isFullscreen(this)) {
			// The fullscreen flag is set here at creation; onResume reads the setting again on
			// every resume.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main2);

		// Initialize parameters
		Params data = (Params) getLastNonConfigurationInstance();
		// After a configuration change this is the very Params object handed over by
		// onRetainNonConfigurationInstance, so all live settings carry over. Only a fresh start
		// falls back to preferences.
		if (data != null) {
			mParams = data;
		} else {
			// no data... so, take from preferences
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Missing keys give a 1:1 ratio, no vignette, no fade, effect 0 and neutral
			// adjustments of 50. onDestroy writes back only effect, ratio and vignette.
			mParams.mRatio = prefs.getInt("ratio", RATIO_11);
			mParams.mHasVignette = prefs.getBoolean("vignette", false);
			mParams.mFading = prefs.getInt("fade", 0);
			mParams.mEffect = prefs.getInt("effect", 0);
			mParams.mBrightness = prefs.getInt("brightness", 50);
			mParams.mContrast = prefs.getInt("contrast", 50);
			mParams.mExposure = prefs.getInt("exposure", 50);
		}

		// GPUImage initializations
		createGPUImage();

		// set the default camera id
		int cameraId = 0;
		// Camera id restored from the saved state; CameraLoader.onResume resets it to 0 if it is
		// out of range on this device.
		if (savedInstanceState != null) {
			cameraId = savedInstanceState.getInt("cameraId", cameraId);
		}
		// CameraHelper must exist before CameraLoader, whose methods query it for camera count and
		// info. The camera itself is opened only in onResume.
		mCameraHelper = new CameraHelper(this);
		mCamera = new CameraLoader(cameraId);

		// init some variables
		mCamera.setFlashMode(0);

		// These calls run after createGPUImage and before the filter is applied below. setFilter
		// hands its filter to mGPUImage, and initFilterList creates the mAdapter that the swipe,
		// dice and reset handlers keep in step.
		initUI();
		initFilterList();
		initBounce();

		// initialize vignette
		findViewById(R.id.vignette).setSelected(mParams.mHasVignette);

		// grid line handling
		OverlayPreview overlay = (OverlayPreview) findViewById(R.id.overlay);
		// The overlay is drawn square exactly when the ratio is 1:1.
		overlay.setSquare(mParams.mRatio == RATIO_11);
		// The grid defaults to on when the preference has never been written.
		boolean grid_line_is_active = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("grid_line", true);
		overlay.setUseGrid(grid_line_is_active);

		// apply filter
		setFilter(mParams.mEffect);

		init();
		// google analytics
		AnalyticsHelper.setScreenName(this, "MainActivity");
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Saves every Params field except mEffectIntensity. The camera id is stored only when the
		// loader exists; onRestoreInstanceState reads the same keys back.
		super.onSaveInstanceState(state);
		if (mCamera != null) {
			int cameraId = mCamera.getCameraId();
			state.putInt("cameraId", cameraId);
		}
		state.putInt("effect", mParams.mEffect);
		state.putInt("ratio", mParams.mRatio);
		state.putBoolean("vignette", mParams.mHasVignette);
		state.putInt("fade", mParams.mFading);
		state.putInt("brightness", mParams.mBrightness);
		state.putInt("contrast", mParams.mContrast);
		state.putInt("exposure", mParams.mExposure);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Runs after onCreate and overwrites the Params values it set up; an absent key reads as 0
		// or false.
		super.onRestoreInstanceState(state);

		mParams.mEffect = state.getInt("effect");
		mParams.mRatio = state.getInt("ratio");
		mParams.mHasVignette = state.getBoolean("vignette");
		mParams.mFading = state.getInt("fade");
		mParams.mBrightness = state.getInt("brightness");
		mParams.mContrast = state.getInt("contrast");
		mParams.mExposure = state.getInt("exposure");

		// Keeps the vignette button's selected state in step with the restored flag.
		findViewById(R.id.vignette).setSelected(mParams.mHasVignette);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		new Params();
		// The same mParams object goes to the next instance, which picks it up through
		// getLastNonConfigurationInstance in onCreate.
		return mParams;
	}

	/* **********************************************************************************
	 * Override from Activity
	 * **********************************************************************************/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful gallery pick is handled: the chosen image's path and full URI string
		// are forwarded to PhotoActivity. Results from PrefsActivity are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
				Uri uri = data.getData();
				Intent intent = new Intent(this, PhotoActivity.class);
				intent.putExtra("filename", uri.getPath());
				intent.putExtra("uri", uri.toString());
				startActivity(intent);
			}
		}
	}

	private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
	private static final int PREFS_ACTIVITY_REQUEST_CODE = 2;

	/**
	 * Values stored in mParams.mRatio and in the "ratio" preference; RATIO_11 is the square 1:1
	 * frame.
	 */
	public static final int RATIO_11 = 0;
	public static final int RATIO_43 = 1;

	private static final String TAG = "AlbumActivity";

	/**
	 * Debounce delay in milliseconds for the brightness, contrast and exposure seek bars; see
	 * startAdjustTask.
	 */
	final int DELAY = 100;

	@Override
	protected void onResume() {
		super.onResume();

		if (mCamera != null) {
			// The camera is reopened on every resume, so the zoom bar's current position is pushed
			// to the new instance. The flash and zoom controls are shown only if this camera
			// supports them.
			mCamera.onResume();

			mCamera.setZoom(((SeekBar) findViewById(R.id.zoomBar))
					.getProgress());
			findViewById(R.id.flash_camera).setVisibility(
					(mCamera.flashIsSupported()) ? View.VISIBLE : View.GONE);
			findViewById(R.id.zoomBar).setVisibility(
					(mCamera.zoomIsSupported()) ? View.VISIBLE : View.GONE);

			// A null instance means getCameraInstance could not open the camera; an error text is
			// shown and the grid is hidden in place of a preview.
			if (mCamera.mCameraInstance == null) {
				// TODO: manage better this case
				findViewById(R.id.errorText).setVisibility(View.VISIBLE);
				((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(false);
			}
		}
		// The orientation listener is active only between onResume and onPause.
		mOrientationEventListener.enable();
		try {
			// Re-reads the fullscreen setting, which may have changed while the activity was
			// paused; any failure is ignored.
			if (SettingsHelper.isFullscreen(this)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling a pending timed capture also clears mCaptureIsRunning and re-enables the
		// flash and switch buttons through TakePictureTimerTask.cancel.
		if (takePictureTimerTask != null) {
			takePictureTimerTask.cancel();
		}
		if (mCamera != null) {
			// Releases the camera; onResume opens it again.
			mCamera.onPause();
		}
		mOrientationEventListener.disable();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the running save and both timers so that no queued adjust, banner or capture
		// task runs after destruction. Timer.cancel also ends the timer threads.
		stopTask();
		mTimer.cancel();
		takePictureTimer.cancel();

		// store current settings
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Only effect, ratio and vignette are persisted, and commit writes them synchronously.
		editor.putInt("effect", mParams.mEffect);
		editor.putInt("ratio", mParams.mRatio);
		editor.putBoolean("vignette", mParams.mHasVignette);
		editor.commit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the setting is off, the volume keys behave normally.
		if (!SettingsHelper.useVolumeKeyToTakePhoto(this)) {
			return super.dispatchKeyEvent(event);
		}

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// Either volume key starts a capture on key down only. Returning true for both the down
		// and the up event consumes them, so the volume does not change.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				pressTakePhoto();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				pressTakePhoto();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	// --- DEBUGGINg ---

	private void debug(String message, Object... args) {
		if (DEBUGGING) {
			// The message is a format string, so a literal % in it must be written as %%.
			Log.d(TAG, String.format(message, args));
		}
	}

	private void createGPUImage() {
		// Builds a new GPUImage and GLSurfaceView pair; the view is inserted as the first child of
		// previewLayout.
		mGPUImage = new GPUImage(this);
		mGLSurfaceView = new GLSurfaceView(this);
		
		PreviewLayout pl = (PreviewLayout)findViewById(R.id.previewLayout);
		pl.addView(mGLSurfaceView, 0);

		// Binds the renderer to the new view. setUpCamera later attaches the camera to this
		// GPUImage, so this must happen before the camera is set up.
		mGPUImage.setGLSurfaceView(mGLSurfaceView);
	}

	private void initUI() {
		mFocusRectView = (FocusRectView) findViewById(R.id.focusRect);

		// check if phone has FLASH
		boolean has_flash = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		// Hidden here when the device has no flash at all. onResume and camera switches re-check
		// visibility for each camera from its supported flash modes.
		if (!has_flash) {
			findViewById(R.id.flash_camera).setVisibility(View.GONE);
		}
		findViewById(R.id.flash_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCamera.setFlash();
					}
				});
		
		// Switching is offered only when both a front and a back camera exist.
		if (mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera()) {
			findViewById(R.id.switch_camera).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// The camera is released first. Then the old GL view and GPUImage
								// are dropped and rebuilt, so the next camera starts on a fresh
								// renderer.
								mCamera.releaseCamera();

								PreviewLayout pl = (PreviewLayout)findViewById(R.id.previewLayout);
								mGPUImage = null;
								pl.removeView(mGLSurfaceView);
								mGLSurfaceView = null;
								
								createGPUImage();

								// Opens the next camera id and attaches it to the new mGPUImage.
								// The zoom bar is reset, so its listener zooms the new camera to 0
								// when the progress changes. The flash and zoom controls follow
								// this camera's capabilities, and the filter is applied again
								// because the new GPUImage has none.
								mCamera.switchCamera();
								((SeekBar) findViewById(R.id.zoomBar)).setProgress(0);
								findViewById(R.id.flash_camera).setVisibility(
										(mCamera.flashIsSupported()) ? View.VISIBLE
												: View.GONE);
								findViewById(R.id.zoomBar).setVisibility(
										(mCamera.zoomIsSupported()) ? View.VISIBLE
												: View.GONE);

								// Re-apply filter
								setFilter(mParams.mEffect);
						}
					});
		} else {
			findViewById(R.id.switch_camera).setVisibility(View.GONE);
		}

		// The grid button's selected state mirrors the stored setting; each tap flips it, saves it
		// and updates the overlay.
		findViewById(R.id.grid).setSelected(SettingsHelper.useGridLine(this));
		findViewById(R.id.grid).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean value = !findViewById(R.id.grid).isSelected();
						SettingsHelper.setUseGridLine(MainActivity.this, value);
						findViewById(R.id.grid).setSelected(value);

						((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(value);
					}
				});


		findViewById(R.id.album_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored while the button is disabled.
						if (findViewById(R.id.album_button).isEnabled()) {
							loadAlbum();
						}
					}
				});

		findViewById(R.id.camera_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// No photo is taken while a pro effect is selected; setFilter shows the
						// locked camera icon in that case.
						if (findViewById(R.id.camera_button).isEnabled() && !EffectThumbnailAdapter.isPro(mParams.mEffect)) {
							pressTakePhoto();
						}
					}
				});

		findViewById(R.id.dice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						animateClickButton(R.id.dice);
						applyDice();
					}
				});
		
		findViewById(R.id.reset).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						animateClickButton(R.id.reset);
						applyReset();
					}
				});

		((SeekBar) findViewById(R.id.zoomBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mCamera.setZoom(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		findViewById(R.id.settings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignored while a capture is running. The picture sizes gathered by
						// updateSizeList are sent as two parallel arrays, where width_list[i] and
						// height_list[i] describe the same size, together with the current camera
						// id.
						if (!mCaptureIsRunning) {
							Intent intent = new Intent(MainActivity.this,
								PrefsActivity.class);

							List<Size> sizes = getSupportedSizeList();
							if (sizes != null) {
								int[] width_list = new int[sizes.size()];
								int[] height_list = new int[sizes.size()];
								int cnt = 0;
								for(Size size: sizes) {
									width_list[cnt] = size.width;
									height_list[cnt] = size.height;
									cnt++;
								}
								intent.putExtra("width_list", width_list);
								intent.putExtra("height_list", height_list);
							}
							intent.putExtra("cameraId", mCamera.getCameraId());
							startActivityForResult(intent, PREFS_ACTIVITY_REQUEST_CODE);
						}
					}
				});

		findViewById(R.id.menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignored while a capture is running; the call toggles the menu open or
						// closed.
						if (!mCaptureIsRunning) {
							openSettingsMenu();
						}
					}
				});
		// The adjust panel and its reset button start hidden; showAdjustPanel swaps them with the
		// effect slider.
		findViewById(R.id.adjust_items).setVisibility(View.GONE);
		findViewById(R.id.reset).setVisibility(View.GONE);
		findViewById(R.id.adjust).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAdjustPanel();
			}
		});
		findViewById(R.id.vignette).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applyVignette();
					}
				});
		findViewById(R.id.bannerPro).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Config
								.marketLinkForPro(MainActivity.this));
						startActivity(browserIntent);
					}
				});

		// Forwards the raw device orientation to onOrientationChanged; it is enabled in onResume
		// and disabled in onPause.
		mOrientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				MainActivity.this.onOrientationChanged(orientation);
			}
		};
		findViewById(R.id.overlay).setOnTouchListener(
				new OnSwipeTouchListener(this) {

					// A single tap focuses and meters on that spot. Horizontal swipes step the
					// effect index by one, stopping at 0 on the right and at count()-1 on the
					// left, and keep the thumbnail highlight in step.
					public void onSingleTap(float x, float y) {
						onSingleTapToFocus(x, y);
					}

		    		public void onSwipeRight() {
						if (mParams.mEffect != 0) {
							mParams.mEffect--;
							setFilter(mParams.mEffect);
							if (mAdapter != null) {
								mAdapter.setCurrentIndex(mParams.mEffect);
							}
					}
		    		}
		    		
		    		public void onSwipeLeft() {
		    			if (mParams.mEffect != EffectThumbnailAdapter.count()-1) {
		    				mParams.mEffect++;
							setFilter(mParams.mEffect);
							if (mAdapter != null) {
								mAdapter.setCurrentIndex(mParams.mEffect);
							}
						}
		    		}
		    	});
		// Selected means 1:1. Tapping flips the state, and changeRatio acts only when the new
		// state differs from the overlay's.
		findViewById(R.id.ratio_camera).setSelected((mParams.mRatio == RATIO_11));
		findViewById(R.id.ratio_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean selected = !findViewById(R.id.ratio_camera)
								.isSelected();
						findViewById(R.id.ratio_camera).setSelected(selected);
						changeRatio(selected);
					}
				});
		
		initAdjust();

		findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this,
						AlbumActivity.class);
				startActivity(intent);
            }
        });
		
		((SliderBar)findViewById(R.id.effect_slider)).setOnValueChangeListener(new SliderBar.OnValueChangeListener() {
			@Override
			public void onValueChanged(int value) {
				// The value is shown as a percentage label and applied to a lookup filter as
				// value/100; a value of 100 means full strength.
				setLabel(value+"%");
				mParams.mEffectIntensity = value;
				updateFilterPercent();
			}
		});

		// preview
		ViewTreeObserver obs = findViewById(R.id.preview).getViewTreeObserver();
		// Runs after the first layout, so the preview ImageView already has the width and height
		// used to size the thumbnail. The listener removes itself at once, so it runs only once.
		obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	findViewById(R.id.preview).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	// Loads the newest processed ("_bw") image in the output folder, scaled to the
            	// view and given rounded corners of radius 6. The source bitmap is recycled and
            	// the rounded one is shown; running out of memory just leaves the thumbnail empty.
            	String filename = searchLastImage(new File(SettingsHelper.getOutputFolder(MainActivity.this)));
            	if (filename != null) {
					try {
						ImageView view = ((ImageView)findViewById(R.id.preview)); 
						Bitmap bitmap = ImageTools.loadBitmap(filename, view.getWidth(), view.getHeight(), true);  
						if (bitmap != null) {
			        		Bitmap new_bitmap = ImageTools.getRoundedCornerBitmap(bitmap, 6);
							bitmap.recycle();
							view.setImageBitmap(new_bitmap);
						}
					} catch (OutOfMemoryError e) {
					}
            	}
            }
        });

   	}

	/**
	 * Resets the effect, the three adjustments and the vignette, but leaves intensity and ratio as
	 * they are. mParams is set before the bars move, so their listeners see no difference and
	 * schedule nothing; setFilter applies the new values directly.
	 */
	private void applyReset() {
		mParams.mEffect = 0;
		mParams.mBrightness = mParams.mContrast = mParams.mExposure = 50;
		mParams.mHasVignette = false;
		((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
		((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
		((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);
		findViewById(R.id.vignette).setSelected(false);
		setFilter(mParams.mEffect);
		if (mAdapter != null) {
			mAdapter.setCurrentIndex(mParams.mEffect);
		}
	}
	
	private void applyDice() {
		AnalyticsHelper.sendEvent(MainActivity.this, "UX", "random");
		// Math.random() lies in [0,1), so the product truncated to int covers 0..count()-1 evenly.
		// For example, with 12 effects a draw of 0.999 gives 11.
		mParams.mEffect = (int)(Math.random() * EffectThumbnailAdapter.count());
		setFilter(mParams.mEffect);

		if (mAdapter != null) {
			mAdapter.setCurrentIndex(mParams.mEffect);
		}
	}
	
	/**
	 * Returns the full path of the most recently modified file whose name contains "_bw", the
	 * suffix SaveTask adds. It returns null when dir is null, is not a directory, cannot be listed
	 * or holds no such file; subdirectories are skipped.
	 */
	private String searchLastImage(File dir) {
		if (dir == null) {
        	debug("Could not change folder: dir was null");
        	return null;		
		} else if (!dir.isDirectory()) {
            debug("Could not change folder: dir is no directory");
            return null;		
		} else {
			File[] contents = dir.listFiles();
            if (contents == null) {
            	debug("Could not change folder: contents of dir were null");
                return null;
            }
            
    		ArrayList<FileItem> filenames = new ArrayList<FileItem>();
            filenames.clear();
	        for (int i = 0; i < contents.length; i++) {
	        	if (!contents[i].isDirectory()) {
	        		if (contents[i].getName().contains("_bw")) {
	        			filenames.add(new FileItem(contents[i].getName(), contents[i].lastModified()));
	        		}
	        	}
	        }
	        // FileItem sorts newest first, so index 0 is the latest file.
	        Collections.sort(filenames);
	        return (filenames.size() == 0) ? null : dir.getPath() + File.separator + filenames.get(0).filename;
		}
	}

    /**
     * compareTo swaps its operands to sort by descending lastModified. For this.d = 200 and o.d =
     * 100, Long.compare(100, 200) is -1, so the newer file comes first.
     */
    private class FileItem implements Comparable<FileItem> {
    	public String filename;
    	public long d;
    	
    	FileItem(String fileName, long modified) {
    		filename = fileName;
    		d = modified;
    	}
    	@Override
    	public int compareTo(FileItem o) {
            return Long.compare(o.d, d);
    	}
    }

	/**
	 * mAdjustTask is the single pending debounce task. mTimer runs it and the banner-hide tasks
	 * and is cancelled in onDestroy, after which scheduling on it throws.
	 */
	TimerTask mAdjustTask;
	Timer mTimer = new Timer();
	
	/**
	 * Debounce: any pending update is cancelled and a new one is scheduled DELAY ms later, so a
	 * burst of seek-bar moves yields one updateAdjust about 100 ms after the last move. The timer
	 * thread posts the work to the UI thread, and updateAdjust reads mParams at that moment, so it
	 * uses the latest values.
	 */
	private void startAdjustTask() {
		if (mAdjustTask != null) {
			mAdjustTask.cancel();
		}
		mAdjustTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAdjust();
					}
				});
			}
		};
		
		mTimer.schedule(mAdjustTask, DELAY);
	}
	
	/**
	 * The three buttons cycle which slider is shown: the brightness button reveals contrast,
	 * contrast reveals exposure, and exposure reveals brightness.
	 */
	private void initAdjust() {
		findViewById(R.id.brightnessButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
						findViewById(R.id.contrastLayout).setVisibility(View.VISIBLE);
						findViewById(R.id.exposureLayout).setVisibility(View.GONE);
					}
				});
		findViewById(R.id.contrastButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
						findViewById(R.id.contrastLayout).setVisibility(View.GONE);
						findViewById(R.id.exposureLayout).setVisibility(View.VISIBLE);
					}
				});
		findViewById(R.id.exposureButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.brightnessLayout).setVisibility(View.VISIBLE);
						findViewById(R.id.contrastLayout).setVisibility(View.GONE);
						findViewById(R.id.exposureLayout).setVisibility(View.GONE);
					}
				});

		((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
		((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
		((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);
		
		((SeekBar)findViewById(R.id.brightnessBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Value was changed!!
		        if (mParams.mBrightness != progress) {
		        	// Only a real change schedules an update. The value is stored after this
		        	// check, and the timer task reads it from mParams when it runs.
		        	startAdjustTask();
		        }
		        mParams.mBrightness = progress;
			}
		});

		((SeekBar)findViewById(R.id.contrastBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Value was changed!!
		        if (mParams.mContrast != progress) {
		        	startAdjustTask();
		        }
		        mParams.mContrast = progress;
			}
		});

		((SeekBar)findViewById(R.id.exposureBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Value was changed!!
		        if (mParams.mExposure != progress) {
		        	startAdjustTask();
		        }
		        mParams.mExposure = progress;
			}
		});
	}
	
	/**
	 * openSettingsMenu toggles, so calling it only when the menu is visible makes this a
	 * close-only call.
	 */
	private void closeMenu() {
		if (findViewById(R.id.menu_settings).getVisibility() == View.VISIBLE) {
			openSettingsMenu();
		}
	}
	
	private void openSettingsMenu() {
		// Hides the menu with the off animation when it is visible, and shows it with the on
		// animation otherwise; the menu button is marked selected while the menu is open.
		boolean is_visible = (findViewById(R.id.menu_settings).getVisibility() == View.VISIBLE);
		findViewById(R.id.menu_settings).setVisibility(is_visible ? View.GONE : View.VISIBLE);
		// animate
		Animation anim = AnimationUtils.loadAnimation(this, is_visible ? R.anim.menu_settings_off : R.anim.menu_settings_on);
		findViewById(R.id.menu_settings).startAnimation(anim);
		findViewById(R.id.menu).setSelected(!is_visible);
	}

	private void showAdjustPanel() {
		// Toggles between the effect slider on one side and the adjust panel with its reset button
		// on the other.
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
	
	public static String getCameraPreferenceKey(int cameraId) {
        // Preference key holding one camera's chosen picture resolution as "width height"; for
        // example, camera 1 uses "camera_1" with a value such as "4000 3000".
        return "camera_" + cameraId;
    }

    /* **********************************************************************************
	 * Camera
	 * **********************************************************************************/
    
    private class CameraLoader {
		/**
		 * CameraLoader owns the single open Camera: setUpCamera opens it and fills the size and
		 * flash lists, and releaseCamera closes it. The activity reads mCameraInstance directly;
		 * it is null while the camera is closed or when opening failed.
		 */
		private int mCurrentCameraId = 0;
		private Camera mCameraInstance;

		/**
		 * Filled by setUpCamera. The size lists are sorted by ascending pixel area, which
		 * determinePreviewSize and determinePictureSize rely on.
		 */
		private List<String> mSupportedFlashModes;
		private List<Camera.Size> mPreviewSizeList;
		private List<Camera.Size> mPictureSizeList;

		/**
		 * Formats every preview size as "WxH", separated by four spaces; setUpCamera must have
		 * filled the list first.
		 */
		public String previewList() {
			String str = "";
			for (Camera.Size currentSize : mPreviewSizeList) {
				str += currentSize.width + "x" + currentSize.height + "    ";
			}
			return str;
		}

		public String pictureList() {
			String str = "";
			for (Camera.Size currentSize : mPictureSizeList) {
				str += currentSize.width + "x" + currentSize.height + "    ";
			}
			return str;
		}
		
		CameraLoader(int cameraId) {
			mCurrentCameraId = cameraId;
		}
		
		public int getCameraId() {
			return mCurrentCameraId;
		}
		
		public void onResume() {
			// A saved id may not exist on this device; for example, id 1 on a one-camera device
			// falls back to 0.
			if (mCurrentCameraId < 0 || mCurrentCameraId >= mCameraHelper.getNumberOfCameras()) {
				mCurrentCameraId = 0;
			}
			setUpCamera(mCurrentCameraId);
		}

		public void onPause() {
			releaseCamera();
		}

		public void switchCamera() {
			releaseCamera();
			// Cycles through all cameras: with two cameras the id goes 0, 1, 0.
			mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
			setUpCamera(mCurrentCameraId);
		}

		public boolean isFacing() {
			CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
			mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
			// True for a front-facing camera. takePhoto uses it to pick the JPEG rotation and to
			// mirror the EXIF orientation.
			return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		public boolean flashIsSupported() {
			// A null flash-mode list means the camera reports no flash control; otherwise auto or
			// on must be among the modes.
			return mSupportedFlashModes != null && (mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) || mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON));
		}

		public boolean zoomIsSupported() {
			if (mCameraInstance == null) {
				return false;
			}

			Camera.Parameters p = mCameraInstance.getParameters();
			return p.isZoomSupported();
		}

		/**
		 * 1 turns the flash on and any other value turns it off, with the icon following. It does
		 * nothing while no camera is open, and parameter errors are only logged.
		 */
		public void setFlashMode(int flash_mode) {
			try {
				if (mCameraInstance != null) {
					Camera.Parameters p = mCameraInstance.getParameters();
					if (flash_mode == 1) {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_on);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					} else {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_off);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					mCameraInstance.setParameters(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Toggles between on and off: any current mode other than on, auto included, becomes on.
		 */
		public void setFlash() {
			try {
				if (mCameraInstance != null) {
					Camera.Parameters p = mCameraInstance.getParameters();
					if (Camera.Parameters.FLASH_MODE_ON.equals(p.getFlashMode())) {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_off);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					} else {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_on);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}
					mCameraInstance.setParameters(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setZoom(int value) {
			if (mCameraInstance != null) {
				Camera.Parameters parameters = mCameraInstance.getParameters();
				if (parameters.isZoomSupported()) {
					// value is a percentage of the maximum zoom index, truncated by integer
					// division: with getMaxZoom() at 30, a value of 50 gives 15 and 33 gives 9.
					parameters.setZoom(parameters.getMaxZoom() * value / 100);
					mCameraInstance.setParameters(parameters);
				}
			}
		}

		public void setExposure(int value) {
			if (mCameraInstance != null) {
				Camera.Parameters parameters = mCameraInstance.getParameters();
				parameters.getMinExposureCompensation();
				parameters.getMaxExposureCompensation();
				// Maps a 0..100 value linearly onto the supported compensation range with integer
				// arithmetic. For a range of -12..12, 50 gives -12 + 24*50/100 = 0, and 25 gives
				// -6.
				parameters.setExposureCompensation(parameters.getMinExposureCompensation() + (parameters.getMaxExposureCompensation() - parameters.getMinExposureCompensation()) * value/100);
				mCameraInstance.setParameters(parameters);
			}
		}

		@TargetApi(9)
		public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
			// Before API 9 there is no per-camera info, so a back camera mounted at 90 degrees is
			// assumed.
			if(Build.VERSION.SDK_INT >= 9){
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				cameraInfo.facing = info.facing;
				cameraInfo.orientation = info.orientation;
			} else {
				cameraInfo.facing = CameraInfo.CAMERA_FACING_BACK;
				cameraInfo.orientation = 90;
			}
		}

		public boolean isPortrait() {
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}

		private void setUpCamera(final int id) {
			// getCameraInstance returns null on failure; in that case nothing else is set up and
			// the lists keep their previous contents.
			mCameraInstance = getCameraInstance(id);
			if (mCameraInstance != null) {
				Parameters parameters = mCameraInstance.getParameters();

				mSupportedFlashModes = parameters.getSupportedFlashModes();
				mPreviewSizeList = parameters.getSupportedPreviewSizes();
				// Both lists are sorted by ascending area with MyComparator, so later entries are
				// larger.
				Collections.sort(mPreviewSizeList, new MyComparator());
				
				mPictureSizeList = parameters.getSupportedPictureSizes();
				Collections.sort(mPictureSizeList, new MyComparator());

				// dimensions
				updateSizeList(mPictureSizeList, 1.333f);
				// find the right photo size
                int width = getResources().getDisplayMetrics().widthPixels;
                // The target preview is a 4:3 box built from the screen height. For heightPixels
                // 1920, view_width is 2559, so w = 1920 and h = 2559; determinePreviewSize then
                // swaps them into camera terms, 2559x1920. Before this, the 4:3 picture sizes were
                // copied into mSupportedSizeList for the settings screen.
                int high = getResources().getDisplayMetrics().heightPixels;
                int view_width = (int)(high * 1.3333f);
                int w = Math.min(view_width, high);
                int h = Math.max(view_width, high);
				
                Size previewSize = determinePreviewSize(true, w, h);

				// The picture size is matched to the preview's aspect ratio and bounded by the
				// screen. It is only the default, used when no valid stored choice exists.
				Size pictureSize = determinePictureSize(previewSize.width,
						previewSize.height);

				// restore camera size
                boolean found = false;
				String resolution_preference_key = MainActivity.getCameraPreferenceKey(id);
				String resolution_value = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(resolution_preference_key, "");
				// The stored value is split at its first space. It is accepted only when both
				// parts parse and together match a supported picture size exactly. An empty,
				// malformed or unsupported value leaves the computed size in place, and that size
				// is written back, so the key then holds a usable choice.
				int index = resolution_value.indexOf(' ');
				
				int res_w = pictureSize.width;
				int res_h = pictureSize.height;
				if (index > 0) {
					String w_s = resolution_value.substring(0, index);
					String h_s = resolution_value.substring(index+1);
					try {
						int value_w = Integer.parseInt(w_s);
						int value_h = Integer.parseInt(h_s);
						for(Size currentSize: mPictureSizeList) {
		                    if (currentSize.width == value_w && currentSize.height == value_h) {
		                        found = true;
		                        res_w = value_w;
		                        res_h = value_h;
		                        break;
		                    }
		                }
					} catch(java.lang.NumberFormatException e) {
						// skip
					}
				}
				if (!found) {
					resolution_value = new StringBuilder().append(res_w).append(" ").append(res_h).toString();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					editor.putString(MainActivity.getCameraPreferenceKey(id), resolution_value);
			        editor.commit();
				}
				
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPictureSize(res_w, res_h);

				// Remembered for setPictureSize, which applies them again right before each
				// capture.
				mCurrentPictureWidth = res_w;
                mCurrentPictureHeight = res_h;

				// focus
				if (parameters.getSupportedFocusModes() != null) {
					// Auto focus is used when the user enables it and the camera supports it.
					// Otherwise continuous-picture focus is used when supported; failing both, the
					// camera's default mode stays.
					if (SettingsHelper.useAutoFocus(MainActivity.this) && parameters.getSupportedFocusModes().contains(
							Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					} else if (parameters.getSupportedFocusModes().contains(
							Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					}
				}

				// setting parameters
				mCameraInstance.setParameters(parameters);

				// Once the parameters are set, the camera is handed to GPUImage with the display
				// orientation, mirrored horizontally for a front camera.
				int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
				CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
				mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
				boolean flipHorizontal = cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
				mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
			}
		}

		public void restart() {
			mCameraInstance.unlock();
			mGPUImage.reconnect(mCameraInstance);
		}

		/**
		 * Picks, among preview sizes that fit inside the requested size, the one with the closest
		 * aspect ratio. The list is in ascending area, and a size within 0.001 of the best ratio
		 * also replaces the current pick, so the largest fitting size of that ratio wins. For
		 * 2559x1920, 640x480 is taken, 1280x720 is skipped, then 1440x1080 replaces it. If nothing
		 * fits, it throws with a message listing all sizes.
		 */
		public Size determinePreviewSize(
				boolean portraitMode, int reqWidth, int reqHeight) {
			// Meaning of width and height is switched for preview when portrait,
			// while it is the same as user's view for surface and metrics.
			// That is, width must always be larger than height for setPreviewSize.
			int reqPreviewWidth; // requested width in terms of camera hardware
			int reqPreviewHeight; // requested height in terms of camera hardware
			if (portraitMode) {
				reqPreviewWidth = reqHeight;
				reqPreviewHeight = reqWidth;
			} else {
				reqPreviewWidth = reqWidth;
				reqPreviewHeight = reqHeight;
			}

			Log.v("XnBooth", "Listing all supported preview sizes");
			for (Size size : mPreviewSizeList) {
				Log.v("XnInstant", "  w: " + size.width
						+ ", h: " + size.height);
			}

			// Adjust surface size with the closest aspect-ratio
			float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
			float deltaRatioMin = Float.MAX_VALUE;
			Size retSize = null;
			for (Size size : mPreviewSizeList) {
				float curRatio = ((float) size.width) / size.height;
				float deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio < deltaRatioMin + 0.001 && size.width <= reqPreviewWidth && size.height <= reqPreviewHeight) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				}
			}

			if (retSize == null) {
				String s = "Preview size null (" + reqWidth + "x" + reqHeight + ")\n";
				for (Size size : mPreviewSizeList) {
					s += "  " + size.width + ", h: " + size.height + "\n";
				}
				throw new NullPointerException(s);
			}

			Log.v("XnInstant", "  Preview size w: " + retSize.width
					+ ", h: " + retSize.height);
			return (retSize);
		}

		/**
		 * Searches the 4:3 list built by updateSizeList, which is in ascending area. With is_max
		 * it returns the last size strictly smaller than width and height in both dimensions, the
		 * largest below the bound. Otherwise it returns the first size strictly larger in both,
		 * the smallest above the bound. It returns null when no size qualifies.
		 */
		public Size determineBestPictureSize(int width, int height, boolean is_max) {
			if (is_max) {
				Size best = null;
				for (Size size : mSupportedSizeList) {
					if (size.width < width && size.height < height) {
						best = size;
					}
				}
				return(best);
			} else {
				Size best = null;
				for (Size size : mSupportedSizeList) {
					if (size.width > width && size.height > height) {
						best = size;
						break;
					}
				}
				return(best);
			}
		}

		/**
		 * Chooses a picture size with the preview's aspect ratio that fits a landscape box of the
		 * screen size minus 150 pixels of height. The first size is always taken. A later size
		 * replaces it when its ratio is within 0.001 of the best so far, it fits the box, and it
		 * is at least as large in both dimensions. For a 1080x1920 screen the box is 1770x1080;
		 * with a 1440x1080 preview, 640x480 and then 1280x960 are taken, and 1600x1200 is rejected
		 * for its height.
		 */
		public Size determinePictureSize(int prev_width, int prev_height) {
			Size retSize = null;
			Log.v(LOG_TAG, "Same picture size not found.");

			final int MARGIN = 150;
			
			int view_width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
                int view_height = getBaseContext().getResources().getDisplayMetrics().heightPixels - MARGIN;

                if (view_width < view_height) {
                    int tmp = view_height;
                    view_height = view_width;
                    view_width = tmp;
                }

			// Adjust surface size with the closest aspect-ratio
			float reqRatio = ((float) prev_width) / prev_height;
			float deltaRatioMin = Float.MAX_VALUE;
			for (Camera.Size size : mPictureSizeList) {
				float curRatio = ((float) size.width) / size.height;
				float deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio <= deltaRatioMin + 0.001f) {
					if (retSize == null || (retSize != null && size.width <= view_width && size.height <= view_height && size.width >= retSize.width && size.height >= retSize.height)) {
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}

			// if it can not find with the proper aspect ratio, take anything
			if (retSize == null) {
				// Required aspect-ratio of the preview
				reqRatio = ((float) prev_width) / prev_height;
				deltaRatioMin = Float.MAX_VALUE;
				for (Camera.Size size : mPictureSizeList) {
					float curRatio = ((float) size.width) / size.height;
					float deltaRatio = Math.abs(reqRatio - curRatio);
					if (deltaRatio < deltaRatioMin) {
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}

			Log.v("XnInstant", "  Picture size w: " + retSize.width + ", h: " + retSize.height);
			return (retSize);
		}

		/**
		 * A safe way to get an instance of the Camera object.
		 */
		private Camera getCameraInstance(int cameraId) {
			Camera c = null;
			try {
				c = mCameraHelper.openCamera(cameraId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}

		private void releaseCamera() {
			// Clears the preview callback before release, then nulls the field, so a second call
			// does nothing and later null checks see the camera as closed.
			if (mCameraInstance != null) {
				mCameraInstance.setPreviewCallback(null);
				mCameraInstance.release();
				mCameraInstance = null;
			}
		}

		public class CameraInfo2 {
			public int facing;
			public int orientation;
		}
		
		private class MyComparator implements Comparator<Camera.Size> {
			@Override
			public int compare(Camera.Size s1, Camera.Size s2) {
				return (s1.width * s1.height > s2.width * s2.height) ? 1 : (s1.width * s1.height < s2.width * s2.height) ? -1 : 0;
			}
		}
	}

    /* **********************************************************************************
	 * Ui dimensions
	 * **********************************************************************************/

	/**
	 * Converts dips into pixels
	 * 
	 * @param dips
	 *            Dips to convert
	 * 
	 * @return Resulting pixels representation for the given dips
	 */
	public int convertDipToPixels(float dips) {
		// Adds 0.5 before truncating, to round to the nearest pixel: 11 dips at density 1.5 give
		// 16.5 + 0.5 = 17.
		return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
	}

	/* **********************************************************************************
	 * Size dimensions handling
	 * **********************************************************************************/

	public final ArrayList<Size> getSupportedSizeList() {
		// Returns the list object itself, which updateSizeList clears and refills whenever a
		// camera is set up.
		return this.mSupportedSizeList;
	}
	
	private ArrayList<Size> mSupportedSizeList = new ArrayList<Size>();
	
	/**
	 * Keeps sizes whose width/height ratio lies within 0.001 of ratio: for 1.333, 640x480 (1.3333)
	 * stays and 1280x720 (1.7778) is dropped. The input order is kept, so the result stays
	 * ascending by area.
	 */
	private void updateSizeList(List<Size> list, float ratio) {
		mSupportedSizeList.clear();
		for(Size size: list) {
			float cur_ratio = ((float)size.width/size.height);
			if (cur_ratio >= ratio - 0.001 && cur_ratio <= ratio + 0.001) {
                mSupportedSizeList.add(size);
            }
		}
		// If no size matches the ratio, at least take one
		if (mSupportedSizeList.size() == 0) {
            // With no match, the first and smallest entry of the sorted list is added, so the list
            // is not left empty.
            mSupportedSizeList.add(list.get(0));
        }
	}
	
	/**
	 * Go to photo album
	 */
	private void loadAlbum() {
		// Lets the user pick an image from external storage; the result returns to
		// onActivityResult under SELECT_PICTURE_ACTIVITY_REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Pending timed capture, if any. onPause and a second shutter press cancel it, and its cancel
	 * override and the picture callback clear this field. takePictureTimer is cancelled in
	 * onDestroy.
	 */
	private TimerTask takePictureTimerTask = null;
	private Timer takePictureTimer = new Timer();
	@TargetApi(11)
	private void initBounce() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce_button);
		findViewById(R.id.camera_button).startAnimation(anim);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.menu_button);
		findViewById(R.id.slidemenu).startAnimation(anim);
	}
	
	/**
	 * Applies the vignette effect
	 */
	private void applyVignette() {
		// Flips the vignette flag and the button together, then pushes the new state into the live
		// filter.
		if (findViewById(R.id.vignette).isSelected()) {
			// turn off the vignette effect
			findViewById(R.id.vignette).setSelected(false);
			mParams.mHasVignette = false;
		} else {
			// turn on vignette effect
			findViewById(R.id.vignette).setSelected(true);
			mParams.mHasVignette = true;
		}
		updateCurrentFilter();
	}
	
	private void applyFade() {
		// Fade strength is 4 when turned on and 0 when off; updateCurrentFilter passes it to the
		// filter.
		if (findViewById(R.id.fade).isSelected()) {
			// turn off the fade effect
			findViewById(R.id.fade).setSelected(false);
			mParams.mFading = 0;
		} else {
			// turn on fade effect
			findViewById(R.id.fade).setSelected(true);
			mParams.mFading = 4;
		}
		updateCurrentFilter();
	}
	
	/**
	 * Changes the ratio
	 * @param is_11
	 *            Whether the 1:1 ratio is wanted
	 */
	private void changeRatio(boolean is_11) {
		PreviewLayout pl = (PreviewLayout)findViewById(R.id.previewLayout);
		OverlayPreview o = (OverlayPreview)findViewById(R.id.overlay);
		// The condition holds only when the overlay's shape and the request differ. A square
		// overlay with is_11 false switches to 4:3, while a request for the current ratio changes
		// nothing.
		if (!(o.isSquare() && is_11) && !(!o.isSquare() && !is_11)) {
			o.setSquare(!o.isSquare());
			mParams.mRatio = is_11 ? RATIO_11 : RATIO_43; 
			updateCurrentFilter();
		}
	}
	
	private void initFilterList() {
        // filter element
		if (mAdapter == null) {
			// Built only once. A click only moves the highlight, while a selection change updates
			// mParams.mEffect and the filter. setSelection restores the saved effect.
			HorizontalListView view = (HorizontalListView)findViewById(R.id.thumbScrollView);
	        view.setAdapter(mAdapter = new EffectThumbnailAdapter(this));
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					mAdapter.setCurrentIndex(position);
				}
			});
			view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mAdapter.setCurrentIndex(position);
					mParams.mEffect = position;
					setFilter(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			view.setSelection(mParams.mEffect);
		}
	}
	
	public static int getFilterBitmapId(int pos) {
		// Effect 0 has no lookup table and yields 0. Other positions index LOOKUP_ID directly, so
		// pos must be below its length.
		return (pos > 0) ? EffectThumbnailAdapter.LOOKUP_ID[pos] : 0;
	}
	
	public static Bitmap getFilterBitmap(Context context, int pos) {
		Bitmap bitmap = null;
		// Returns null for effect 0 and when decoding fails, including running out of memory. The
		// caller owns the bitmap; SaveTask recycles it after use.
		if (getFilterBitmapId(pos) != 0) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), getFilterBitmapId(pos));
			} catch (Exception e) {  
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
    }

	/**
	 * Neutral values are 50. Brightness maps to -0.5..0.5, contrast to 0..2, exposure to -1..1.
	 */
	private void updateAdjust() {
		// Only a MyGPUImageFilter takes these values. The (float) cast applies before the
		// division, so brightness 51 gives 0.01 rather than 0. Brightness 75 gives 0.25, contrast
		// 75 gives 1.5, and exposure 25 gives -0.5.
		if (mCurrentFilter != null && mCurrentFilter instanceof MyGPUImageFilter) {
			MyGPUImageFilter f = (MyGPUImageFilter) mCurrentFilter;
			f.setAdjust((float)(mParams.mBrightness-50)/100, (float)(mParams.mContrast-50)/50+1, (float)(mParams.mExposure-50)/50);
		}
	}
	
	private void updateFilterPercent() {
		// Only a lookup filter has an intensity; 40 percent becomes 0.4.
		if (mCurrentFilter != null && mCurrentFilter instanceof MyGPULookupFilter) {
			MyGPULookupFilter f = (MyGPULookupFilter) mCurrentFilter;
			f.setIntensity((float)mParams.mEffectIntensity/100);
		}
	}
	
	/**
	 * Pushes all current Params into the live filter. The two type checks are independent, so a
	 * filter matching both receives both sets of values; the vignette is sent as 1 or 0.
	 */
	private void updateCurrentFilter() {
		if (mCurrentFilter != null) {
			if (mCurrentFilter instanceof MyGPUImageFilter) {
				MyGPUImageFilter f = (MyGPUImageFilter) mCurrentFilter;
				f.setVignette(mParams.mHasVignette ? 1.0f : 0.0f, 1.0f);
				f.setSquare((mParams.mRatio == RATIO_11));
				// Contrast is divided by 50, giving 0..2, as in updateAdjust.
				f.setAdjust((float)(mParams.mBrightness-50)/100, 1+(float)(mParams.mContrast-50)/50, (float)(mParams.mExposure-50)/50);
				f.setFade(mParams.mFading);
			}
			if (mCurrentFilter instanceof MyGPULookupFilter) {
				MyGPULookupFilter f = (MyGPULookupFilter) mCurrentFilter;
				f.setIntensity((float)mParams.mEffectIntensity/100);
			}
		}
	}
	/**
	 * Applies the filter at the given position
	 *
	 * @param pos
	 *            Filter position
	 */
	private void setFilter(int pos) {
		// A new filter is built on each call: effect 0 gets the plain adjust filter, and any other
		// index gets a lookup filter with that effect's table bitmap. Params are applied before
		// GPUImage receives the filter.
		final GPUImageFilter filter;
		if (pos == 0) {
			filter = new MyGPUImageFilter();
		} else {
			filter = new MyGPULookupFilter();
			((MyGPULookupFilter) filter).setBitmap(getFilterBitmap(this, pos));
		}
		mCurrentFilter = filter;
		updateCurrentFilter();
		mGPUImage.setFilter(filter);
		
		// Pro effects show the banner and a locked camera icon, and the camera button's handler
		// refuses to capture while one is active.
		if (EffectThumbnailAdapter.isPro(pos)) {
			showBannerPro();
			((ImageView) findViewById(R.id.camera_button)).setImageResource(R.drawable.camera_locked);
		} else {
			((ImageView) findViewById(R.id.camera_button)).setImageResource(R.drawable.btn_camera);
		}

		setLabel(EffectThumbnailAdapter.label(pos));
		// The intensity slider is hidden for effect 0, which has no lookup to weaken.
		findViewById(R.id.effect_slider).setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the effect name or percentage, animates it, and hides it again when the animation
	 * ends.
	 */
	private void setLabel(String effect) {
		findViewById(R.id.label).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.effect_label);
		((MyTextView)findViewById(R.id.label)).setText(effect);
		findViewById(R.id.label).setAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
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
	
	private void showBannerPro() {
		// Starts only when no animation is attached to the banner. Two seconds after the scale
		// animation ends, the banner is hidden, provided no animation is attached to it at that
		// moment.
		if (findViewById(R.id.bannerPro).getAnimation() == null) {
			// animate
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.ad_scale);
			findViewById(R.id.bannerPro).setVisibility(View.VISIBLE);
			findViewById(R.id.bannerPro).startAnimation(anim);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (findViewById(R.id.bannerPro).getAnimation() == null) {
										findViewById(R.id.bannerPro).setVisibility(View.GONE);
									}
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
	}

    /* **********************************************************************************
	 * Buttons states
	 * **********************************************************************************/

	// --

	/**
	 * Disables the album and camera buttons
	 */
	private void disableButtons() {
		findViewById(R.id.album_button).setEnabled(false);
		findViewById(R.id.camera_button).setEnabled(false);
	}

	/**
	 * Enables the album and camera buttons
	 */
	private void enableButtons() {
		findViewById(R.id.album_button).setEnabled(true);
		findViewById(R.id.camera_button).setEnabled(true);
	}

	// --

	/**
	 * Animates the selection of a button
	 * 
	 * @param id
	 *            Button id
	 */
	private void animateClickButton(int id) {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.select_button);
		findViewById(id).startAnimation(anim);
	}

	/**
	 * Returns an animation object
	 * 
	 * @param t1
	 *            Angle start
	 * @param t2
	 *            Angle end
	 * 
	 * @return Animation rotation object
	 */
	private RotateAnimation getAnim(final float t1, final float t2) {
		// Rotates about the view's centre for 500 ms at constant speed. fillBefore and fillAfter
		// hold the start angle before the run and the end angle after it, so the buttons stay
		// turned.
		RotateAnimation anim = new RotateAnimation(t1, t2,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		anim.setDuration(500);
		anim.setInterpolator(new LinearInterpolator());

		return anim;
	}

	/**
	 * Animates the movement of the buttons
	 * 
	 * @param start
	 *            Initial angle
	 * @param end
	 *            Angle end
	 */
	private void animateButtons(final float start, final float end) {
		// The camera, switch and album buttons each get their own animation, while flash, ratio,
		// grid and settings share one instance and so run on the same timeline. Hidden buttons are
		// left alone.
		findViewById(R.id.camera_button).startAnimation(getAnim(start, end));
		if (findViewById(R.id.switch_camera).getVisibility() == View.VISIBLE) {
            findViewById(R.id.switch_camera).startAnimation(getAnim(start, end));
        }

		Animation anim = getAnim(start, end);

		if (findViewById(R.id.flash_camera).getVisibility() == View.VISIBLE) {
            findViewById(R.id.flash_camera).startAnimation(anim);
        }
		if (findViewById(R.id.ratio_camera).getVisibility() == View.VISIBLE) {
            findViewById(R.id.ratio_camera).startAnimation(anim);
        }
		if (findViewById(R.id.grid).getVisibility() == View.VISIBLE) {
            findViewById(R.id.grid).startAnimation(anim);
        }
		if (findViewById(R.id.settings).getVisibility() == View.VISIBLE) {
            findViewById(R.id.settings).startAnimation(anim);
        }
		if (findViewById(R.id.album_button).getVisibility() == View.VISIBLE) {
            findViewById(R.id.album_button).startAnimation(getAnim(start, end));
        }
	}

	private int mCurrentPictureWidth;
	private int mCurrentPictureHeight;
	/**
	 * Whether photo capture is running
	 */
	private boolean mCaptureIsRunning = false;

	/**
	 * Manages the orientation change
	 * 
	 * @param orientation
	 *            New orientation
	 */
	private void onOrientationChanged(int orientation) {
		// An unknown orientation is ignored.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

		// The rounded orientation plus the display rotation, modulo 360, is the angle the controls
		// should face; an animation runs only when this angle changes.
		mCurrentOrientation = CameraHelper.roundOrientation(orientation, mCurrentOrientation);
		// Rotate the Camera controls
		int orientationCompensation = (mCurrentOrientation + CameraHelper.getDisplayRotation(this)) % 360;
		if (mOrientationCompensation != orientationCompensation) {
			float to = (float) orientationCompensation;
			// 270 maps to +90 and 90 maps to -90, while 0 and 180 pass through unchanged. Going
			// from 0 to 90 animates 0 to -90, and going from 90 to 180 animates -90 to 180.
			if (orientationCompensation == 270) {
                to = +90f;
            } else if (orientationCompensation == 90) {
                to = -90f;
            }
			
			float from = mOrientationCompensation;
			if (mOrientationCompensation == 270) {
                from = +90f;
            } else if (mOrientationCompensation == 90) {
                from = -90f;
            }

			animateButtons(from, to);
			Log.d(LOG_TAG, "Orientation changed: " + mOrientationCompensation);
			// Stores the unmapped degrees, so the mapping is applied to both ends of the next
			// animation.
			mOrientationCompensation = orientationCompensation;
		}
	}

	/**
	 * A TimerTask that starts a capture on the UI thread unless cancelled first. With auto focus
	 * enabled it focuses before shooting, and takes the photo whether or not focus succeeded.
	 */
	private class TakePictureTimerTask extends TimerTask {
		private boolean mMustBeStarted = true;

		@Override
        public void run() {
            if (mMustBeStarted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!SettingsHelper.useAutoFocus(MainActivity.this))
                            takePhoto();
                        else
                            mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    takePhoto();
                                }
                            });
                    }
                });
            }
        }

		@Override
		public boolean cancel() {
			mMustBeStarted = false;
			mCaptureIsRunning = false;
			takePictureTimerTask = null;
			findViewById(R.id.flash_camera).setEnabled(true);
			findViewById(R.id.switch_camera).setEnabled(true);
			return super.cancel();
		}
	}
	
	/**
	 * Used for tap-to-focus: once focusing succeeds, the autofocus run is cancelled; a failed
	 * attempt is left as is.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				mCamera.mCameraInstance.cancelAutoFocus();
			}
		}
	};
	
	/* **********************************************************************************
	 * Tap to focus
	 * **********************************************************************************/
	/**
	 * Executes focus process
	 *
	 * @param focusRect
	 *     Focus area in camera coordinates
	 */
	@SuppressLint("NewApi")
	public void doTouchFocus(final Rect focusRect)
	{
		try
		{
			// A single area with weight 1000 serves for both focus and metering, in the camera's
			// -1000..1000 coordinate space. Any failure, including having no open camera, is
			// logged and ignored.
			List<Area> focusList = new ArrayList<Area>();
			Area focusArea = new Area(focusRect, 1000);
			focusList.add(focusArea);
	 
			Camera.Parameters param = mCamera.mCameraInstance.getParameters();
			param.setFocusAreas(focusList);
			param.setMeteringAreas(focusList);
			mCamera.mCameraInstance.setParameters(param);
			mCamera.mCameraInstance.autoFocus(myAutoFocusCallback);
	 
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Unable to autofocus");
		}
	}
	
	private void onSingleTapToFocus(float x, float y) {
		// Tap-to-focus needs API 14, where focus areas exist; on older devices taps do nothing.
		if (Build.VERSION.SDK_INT >= 14) {
	        Rect touchRect = new Rect(
	            (int)(x - 50), 
	            (int)(y - 50), 
	            (int)(x + 50), 
	            (int)(y + 50));
	
	        // Maps the 100-pixel square around the touch from overlay pixels to -1000..1000 with
	        // integer arithmetic. On a 1000-pixel-wide overlay, a tap at x = 500 spans 450..550
	        // and becomes -100..100.
	        final Rect targetFocusRect = new Rect(
	                touchRect.left * 2000/findViewById(R.id.overlay).getWidth() - 1000,
	                touchRect.top * 2000/findViewById(R.id.overlay).getHeight() - 1000,
	                touchRect.right * 2000/findViewById(R.id.overlay).getWidth() - 1000,
	                touchRect.bottom * 2000/findViewById(R.id.overlay).getHeight() - 1000);
	
	        doTouchFocus(targetFocusRect);
	        
	        // The square is drawn on FocusRectView and removed after 1000 ms by a Handler bound to
	        // the UI thread's looper.
	        if (mFocusRectView != null) {
				mFocusRectView.setHaveTouch(true, touchRect);
				mFocusRectView.invalidate();
	
				// Remove the square after some time
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
	
						mFocusRectView.setHaveTouch(false, new Rect(0, 0, 0, 0));
						mFocusRectView.invalidate();
	
					}
				}, 1000);
			}

        }
	}
	
	@TargetApi(17)
	@SuppressWarnings("deprecation")
	private void setPictureSize() {
		// Reapplies the picture size right before a capture. sw and sh are the long and short
		// screen sides, measured with getRealSize where it exists and with the legacy width and
		// height otherwise. mCurrentPictureWidth and mCurrentPictureHeight are applied unless
		// newSize was set.
		Camera.Parameters params = mCamera.mCameraInstance.getParameters();
		int width = getResources().getDisplayMetrics().widthPixels;
        int high = getResources().getDisplayMetrics().heightPixels;
        
        // TODO(TP): Check this code
        int screen_width, screen_height;
        try {
            Point s = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(s);
            screen_width = s.x;
            screen_height = s.y;
        } catch (NoSuchMethodError e) {
            screen_width = getWindowManager().getDefaultDisplay().getWidth();
            screen_height = getWindowManager().getDefaultDisplay().getHeight();
        }
        int sw = Math.max(screen_width, screen_height);
        int sh = Math.min(screen_width, screen_height);

        Camera.Size newSize = null;
        
        if (mCurrentPictureWidth > sw && mCurrentPictureHeight > sh) {
	        // determine the best fitting picture size regarding the current view size and supported picture sizes
	        if (newSize != null) {
	        	if (newSize.width < sw || newSize.height < sh) {
	        		newSize = mCamera.determineBestPictureSize(sh*4/3, sh, false);
	        	}
	        }
        }

        if (newSize == null) {
            params.setPictureSize(mCurrentPictureWidth, mCurrentPictureHeight);
        } else {
            params.setPictureSize(newSize.width, newSize.height);
        }
        mCamera.mCameraInstance.setParameters(params);
	}
	
	@SuppressLint("NewApi")
	private void takePhoto() {
		// Nothing happens when no camera is open.
		if (mCamera.mCameraInstance != null) {
			Camera.Parameters params = mCamera.mCameraInstance.getParameters();

			int rotation;

			if (!mCamera.isFacing()) {
				rotation = 0;
			} else {
				rotation = 0;
			}

			// The JPEG rotation follows the summed orientation: 90 gives 180, and 270 or -90 gives
			// 0. Any other sum, such as 0, 180 or 360, gives 270 for a front camera and 90 for a
			// back one.
			switch (mCurrentOrientation + CameraHelper.getDisplayRotation(this)) {
			case 90:
				if (mCamera.isFacing()) {
                    rotation = 180;
                } else {
                    rotation = 180;
                }
				break;
			case 270:
			case -90:
				if (mCamera.isFacing()) {
					rotation = 0;
				} else {
					rotation = 0;
				}
				break;
			default:
				if (mCamera.isFacing()) {
					rotation = 270;
				} else {
					rotation = 90;
				}
				break;
			}

			// setRotation tells the camera how to rotate or tag the JPEG it delivers.
			params.setRotation(rotation);
			mCamera.mCameraInstance.setParameters(params);

			// Silent mode drops the shutter callback, and with it the shutter sound.
			final boolean muted = SettingsHelper.getSilentMode(this);

			try {
				// The preview is restarted before takePicture; failures here are only logged.
				mCamera.mCameraInstance.startPreview();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			final PictureCallback picture_callback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, final Camera camera) {
					// Writes the raw JPEG bytes to IMG_<timestamp>.jpg in the output folder. A
					// write failure restarts the preview and continuous rendering and shows a
					// message, and nothing is saved.
					String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime());
					String filename = "IMG_" + timeStamp + ".jpg";
					
					String folder = SettingsHelper.getOutputFolder(MainActivity.this);
					File pictureFile = new File(folder + File.separator + filename);

					if (pictureFile == null) {
						Log.d("ASDF",
								"Error creating media file, check storage permissions");
					} else {
						boolean is_good = false;
						try {
							try (FileOutputStream fos = new FileOutputStream(
									pictureFile)) {
								fos.write(data);
							}
							is_good = true;
						} catch (FileNotFoundException e) {
							Log.d("ASDF",
									"File not found: " + e.getMessage());
						} catch (IOException e) {
							Log.d("ASDF",
									"Error accessing file: " + e.getMessage());
						}


						final GLSurfaceView view = mGLSurfaceView;
						if (!is_good) {
							runOnUiThread(new Runnable() {
                                @Override
								public void run() {
									camera.startPreview();
									view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
									Helper.showMessage(MainActivity.this, "Problem to save picture file!");
								}
							});

						} else {
							String full_filename = pictureFile.getAbsolutePath();

							// mUri is set before SaveTask runs, which reads it as its input.
							mUri = full_filename;
							if(mCamera.isFacing()) {

								// flip for front camera (EXIF orientation: 1 normal, 3 rotated 180, 8 rotated 270)
								int orientation = ImageTools.getOrientationFromPath(full_filename);
								// Each listed orientation becomes its mirrored counterpart in the
								// EXIF table, matching the horizontal flip used for the
								// front-camera preview.
								if (orientation == 1) {
									Util.applyExifOrientation(full_filename, 2);
								} else if (orientation == 3) {
									Util.applyExifOrientation(full_filename, 4);
								} else if (orientation == 8) {
									Util.applyExifOrientation(full_filename, 7);
								}

							}

							// Rendering switches to on-demand while the callback finishes. The UI
							// runnable then restarts the preview and continuous rendering, and
							// starts saving if the capture was not cancelled in the meantime.
							view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

							runOnUiThread(new Runnable() {
								public void run() {
									camera.startPreview();
									view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
									if (mCaptureIsRunning) {
										finishCapture();
									}
								}
							});
							takePictureTimerTask = null;
						}
					}
				}
			};

			try {
				// The shutter callback is passed only when not muted. A RuntimeException from
				// takePicture is reported with a toast, and nothing is saved.
				mCamera.mCameraInstance.takePicture(!muted ? shutterCallback : null, null, picture_callback);
			} catch (RuntimeException e) {
				Toast.makeText(this, "Take picture failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private final ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
				// Plays a system sound effect through AudioManager at the moment of the shutter.
				AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mgr.playSoundEffect(4);
		}
	};
	
	private void startFlash() {
		// A white overlay fades from 0.6 to 0 alpha in 30 ms and is then reset to transparent.
		findViewById(R.id.flashView).setBackgroundColor(Color.WHITE);
		final AlphaAnimation anim = new AlphaAnimation(0.6f, 0.0f);
		anim.setDuration(30); // Animation Duration 30 ms
		anim.setAnimationListener(new AnimationListener() {
			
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
		findViewById(R.id.flashView).startAnimation(anim);
	}
	
    
   

    /**
     * Runs the native effect on mUri in the background and writes a "_bw" output with new EXIF
     * data. On the UI thread it then registers the files with the media store and refreshes the
     * thumbnail.
     */
    class SaveTask extends AsyncTask<Object, Void, String> {
		private ProgressDialog mDialog;
		/**
		 * Return code of invokeEffect: 0 means success, and anything else makes onPostExecute show
		 * an error message.
		 */
		private int mCurrentError = 0;
		/**
		 * Last known location, read in onPreExecute when geotagging is on; it stays null
		 * otherwise.
		 */
		private Location mCurrentLocation;

		@Override
		protected String doInBackground(Object... params) {
			// The static lock serializes saves, so only one native effect and EXIF rewrite runs at
			// a time.
			synchronized (lockObject) {
				String uri = (String)params[0];

				String output_filename;
				// this will contain file and extension
				String[] tokens = uri.split("\\.(?=[^\\.]+$)");
				// The regex splits only at the last dot, so "/dcim/IMG_1.jpg" yields "/dcim/IMG_1"
				// and "jpg", and the output becomes "/dcim/IMG_1_bw.jpg". A path without a dot
				// falls back to a new timestamped name appended to the output-folder string.
				if (tokens.length == 2) {
					output_filename = tokens[0] + "_bw." + tokens[1];
				} else {
					String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime());
					String filename = "IMG_" + timeStamp + ".jpg";
					output_filename = SettingsHelper.getOutputFolder(MainActivity.this) + filename;
				}

				// Background work here
				SettingsHelper.getBorderSize(MainActivity.this);
				SettingsHelper.getBorderColor(MainActivity.this);

				int quality = SettingsHelper.getOutputQuality(MainActivity.this);

				Bitmap bitmap = MainActivity.getFilterBitmap(MainActivity.this, mParams.mEffect);
				// Arguments: a ratio flag of 1 for RATIO_11, the three 0..100 adjustments, the
				// effect index, the intensity percentage, the vignette as 100 or 0, the output
				// path, the JPEG quality, and the lookup bitmap, which is null for effect 0.
				mCurrentError = invokeEffect(
						uri, 
						(mParams.mRatio == RATIO_11) ? 1 : 0,
						mParams.mBrightness, 
						mParams.mContrast,
						mParams.mExposure,
						mParams.mEffect, 
						mParams.mEffectIntensity,
						mParams.mHasVignette ? 100 : 0,
						output_filename, 
						quality, 
						bitmap);
				// The lookup bitmap is no longer needed once the native call has returned.
				if (bitmap != null) {
					bitmap.recycle();
				}
				try {
					// EXIF is read back from the output and its thumbnail is replaced by one
					// loaded from the output at 160x160. Artist is set when configured, Software
					// always, and GPS when a location is known; the tags are then written in
					// place. Any failure is logged and the file is kept as the native code
					// produced it.
					ExifInterface exif = new ExifInterface();
					// read all exif data
					exif.readExif(output_filename, ExifInterface.Options.OPTION_ALL);

					// replace the thumbnail
					exif.removeCompressedThumbnail();
					Bitmap thumb = ImageTools.loadBitmap(output_filename, 160, 160, true);
					if (thumb != null) {
						exif.setCompressedThumbnail(thumb);
					}

					// add Artist tag, if needed
					// ... and Software
					String artist = SettingsHelper.getArtistLabel(MainActivity.this);
					if (!artist.isEmpty()) {
						exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, artist));
					}
					exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));
					if (mCurrentLocation != null) {
						Log.d("PelleVan", "GPS >> " + mCurrentLocation.getLatitude() + " " + mCurrentLocation.getLongitude());
						exif.addGpsTags(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
					}

					Log.d("PelleVan", "Artist >>" + exif.getTagStringValue(ExifInterface.TAG_ARTIST));

					exif.writeExif(output_filename);
				} catch (Exception e) {
					Log.d("PelleVan", "Problem");
				}
				
				return output_filename;
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows an indeterminate progress dialog. When geotagging is enabled it also reads the
			// last known location from the best provider, enabled or not; errors leave the
			// location null.
			Context context = MainActivity.this;
			String title = context.getResources().getString(R.string.please_wait);
			String text = context.getResources().getString(R.string.saving_image);
			mDialog = ProgressDialog.show(MainActivity.this, title, text, true);

			if (SettingsHelper.useGeoTag(MainActivity.this)) {
				try {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					String provider = locationManager.getBestProvider(criteria, false);
					mCurrentLocation = locationManager.getLastKnownLocation(provider);
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// On a native error, a diagnostic sum is shown next to the code: 1 means the output
			// folder is missing, 4 the capture file, 8 no result path, and 16 the result file. For
			// example, a missing folder and a missing result file give 17.
			if(mCurrentError!=0) {
				int error = 0;
				String saved_folder = SettingsHelper.getOutputFolder(MainActivity.this);
				if (!new File(saved_folder).isDirectory()) {
					error += 1;
				}
				if (!new File(mUri).exists()) {
					error += 4;
				}
				if (result == null) {
					error += 8;
				}
				if (result != null) {
					if (!new File(result).exists()) {
						error += 16;
					}
				}
				Helper.showMessage(MainActivity.this, "Error : " + mCurrentError + " | " + error);
			}
			if (result != null) {
				Toast.makeText(MainActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();

				ContentResolver content_resolver = getContentResolver();
				
				try {
					// The original capture is registered with the media store if it is kept or the
					// effect failed; otherwise it is deleted and only the processed file is added.
					if (SettingsHelper.keepOriginal(MainActivity.this) || mCurrentError != 0) {
						Util.addFile(content_resolver, null, 0, mCurrentLocation, mUri);
					} else {
						// delete original 
				        File file = new File(mUri);
				        file.delete();
					}
					Util.addFile(content_resolver, null, 0, mCurrentLocation, result);
				} catch(Exception e) {
					
				}
				
				// Builds a file URI from the result path. The effect name is sent as an event, and
				// the thumbnail is replaced by the new image with an animation.
				final Uri uri = Uri.parse("file://" + result);
				if (uri != null) {
					if (mParams.mEffect >= 0) {
						AnalyticsHelper.sendEvent(MainActivity.this, "UX", "effect_" + EffectThumbnailAdapter.LOOKUP_NAME[mParams.mEffect]);
					}
					
					try {
						ImageView view = (ImageView)(findViewById(R.id.preview));
						Bitmap bitmap = ImageTools.loadBitmap(result, view.getWidth(), view.getHeight(), true);  
						if (bitmap != null) {
			        		Bitmap new_bitmap = ImageTools.getRoundedCornerBitmap(bitmap, 6);
							bitmap.recycle();
							view.setImageBitmap(new_bitmap);
							Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.image_taken);
							view.startAnimation(anim);
						}
					} catch (OutOfMemoryError e) {
					}
				}
				try {
					mDialog.dismiss();
				} catch (Exception e)  {
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	private void startCapture() {
		// Runs only with an open camera: it locks the flash and switch buttons, marks the capture
		// as running, and applies the picture size before shooting.
		if (mCamera.mCameraInstance != null) {
			findViewById(R.id.flash_camera).setEnabled(false);
			findViewById(R.id.switch_camera).setEnabled(false);
			mCaptureIsRunning = true;
			setPictureSize();
			startTakePhoto();
		}
	}

	private void startCaptureWithTimer() {
		// The camera button rotates for the configured timer duration, in milliseconds as
		// Animation.setDuration expects, and the capture starts when the rotation ends.
		int timer_duration = SettingsHelper.getTimer(MainActivity.this);
		Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.camera_rotate);
		anim.setDuration(timer_duration);
		((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.timer_move);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.btn_camera);
				startCapture();
			}
		});
		findViewById(R.id.camera_button).startAnimation(anim);
	}
	
	private void finishCapture() {
		// Ends the capture and starts SaveTask on mUri; the task is kept in mTask so that stopTask
		// can cancel it.
		findViewById(R.id.flash_camera).setEnabled(true);
		findViewById(R.id.switch_camera).setEnabled(true);
		mCaptureIsRunning = false;
		mTask = new SaveTask().execute(mUri);
	}
	
    private void pressTakePhoto() {
		final String saved_folder = SettingsHelper
				.getOutputFolder(MainActivity.this);
		// Ensures the output folder exists; mkdirs also creates any missing parent folders.
		File mediaStorageDir = new File(saved_folder);
		mediaStorageDir.mkdir();
		mediaStorageDir.mkdirs();

		// A press during a running capture cancels it. Otherwise the photo starts after the timer,
		// or at once when the timer is 0.
		if (mCaptureIsRunning) {
			if (takePictureTimerTask != null) {
                takePictureTimerTask.cancel();
            }
			findViewById(R.id.flash_camera).setEnabled(true);
			findViewById(R.id.switch_camera).setEnabled(true);
			mCaptureIsRunning = false;
		} else {
			final int timer_duration = SettingsHelper
					.getTimer(MainActivity.this);
			if (timer_duration != 0) {
				startCaptureWithTimer();
			} else {
				startCapture();
			}
		}
	}
    
    @TargetApi(11)
    private void startTakePhoto() {
		// No focus step runs when auto focus is off or the camera already focuses continuously.
		// Otherwise one autofocus pass runs, and the photo is taken whatever its outcome.
		if (!SettingsHelper.useAutoFocus(MainActivity.this) || mCamera.mCameraInstance.getParameters().getFocusMode().equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			takePhoto();
		} else {
			mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    takePhoto();
                }
            });
		}
	}

    /* **********************************************************************************
	 * Utils
	 * **********************************************************************************/

	/**
	 * Returns the path of the given Uri
	 * 
	 * @param uri
	 *            Global resource indentifier
	 * 
	 * @return Path
	 */
	private String getPath(Uri uri) {
		// Looks up the file path in the media store's DATA column. If there is no cursor or the
		// lookup fails, the URI's own path is returned; null comes back only for a null URI.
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

	/**
	 * Stops the running AsyncTask
	 */
	private void stopTask() {
		// Only a task in the RUNNING state is cancelled, with interruption; the reference is
		// dropped either way.
		if ((mTask != null)
				&& (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mTask.cancel(true);
		}

		mTask = null;
	}
	
	 
	 /**
	  * Native effect entry point, bound from the library loaded in the static block; SaveTask
	  * treats a return value of 0 as success.
	  */
	 public static native int invokeEffect(
			 	String filename, 
			 	int ratio,
			 	int brightness,
			 	int contrast,
				int exposure, 
				int texture, 
				int texture_fading, 
				int borderType,
				String resultFileName, 
				int outputQuality,
				Bitmap lookup_bitmap);

	public static native int invokeEffect2(
		 	String filename, 
		 	int ratio,
		 	int brightness, int contrast, 
			int exposure, 
			int texture, int texture_fading, 
			String resultFileName, 
			int outputQuality, 
			Bitmap lookup_bitmap, 
			int has_vignette, 
			Bitmap faded);
}
