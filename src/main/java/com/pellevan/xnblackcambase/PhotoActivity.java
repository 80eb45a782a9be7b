/*
 * Shows one image through a GPU filter chain, lets the user pick a lookup effect and tune
 * brightness, contrast, exposure, vignette, grain and fade, then saves and shares the result.
 * onCreate finds the image Uri in the Intent, loads a screen-sized bitmap into GPUImage, wires the
 * controls and builds the first filter. Every control writes into the shared Params object and
 * then rebuilds the whole filter group through setFilter; slider changes first pass through a 100
 * ms Timer debounce. Sharing opens a slide-in panel, and picking a target runs SaveTask, which
 * renders the output file in the background from the same Params, rewrites its EXIF and hands the
 * file to ShareUri.
 */
package com.pellevan.xnblackcambase;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class PhotoActivity extends BaseActivity implements ShareUri.OnShareListener {

	/**
	 * Static, so it is one monitor for every instance of this activity, and saves from any of them
	 * run one at a time.
	 */
	public static DecodeLock lockObject = new DecodeLock();
	private EffectThumbnailAdapter mAdapter;
	private GPUImage mGPUImage = null;
	/**
	 * The one record of the current settings; the preview filter and the saved file are both built
	 * from it.
	 */
	private Params mParams = new Params();
	/**
	 * The panel and tab now shown. The initial values match the effect tab, which onCreate marks
	 * selected, and showPanel uses them to hide the previous pair.
	 */
	private int mCurrentPanelId = R.id.thumbScrollView;
	private int mCurrentTabID = R.id.effect;
	/**
	 * Holds the running save so that stopTask can cancel it.
	 */
	private AsyncTask<?,?,?> mTask;
	private ShareUri mShare;
	/**
	 * Set only when the bitmap decoded; it stays null otherwise, and a later save then receives a
	 * null Uri.
	 */
	private Uri mUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forces the AsyncTask class to initialize here on the main thread before any task is
		// created; any failure is ignored.
		try {
		    Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {
		    
		}	
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 if(SettingsHelper.isFullscreen(this))
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.photo2);

		mGPUImage = new GPUImage(this);
		mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		mGPUImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));

		Intent intent = getIntent();
		if (intent.getExtras() != null)
			intent.getExtras().getString("filename");

		Uri uri = null;

		// The Uri comes from the "uri" string extra first; otherwise, for any action other than
		// MAIN, from the Intent data and then from EXTRA_STREAM.
		if (intent.getExtras() != null
				&& intent.getExtras().getString("uri") != null)
			uri = Uri.parse(intent.getExtras().getString("uri"));
		else {
			String action = intent.getAction();
			if (action != null) {
				// A MAIN launch leaves uri null, so no image is loaded.
				if (action.equals(Intent.ACTION_MAIN)) {
				} else {
					intent.getType();
					uri = intent.getData();
					if (uri == null)
						uri = intent
								.getParcelableExtra(Intent.EXTRA_STREAM);
				}
			}
		}
		
		loadImage(uri);

		initUI();
		initFilterList();
		// Builds the first filter from the default Params. Passing false means no effect label or
		// pro banner appears on launch.
		setFilter(mParams.mEffect, false);

		initAds();

		findViewById(R.id.shareItems).setVisibility(View.GONE);		
		findViewById(R.id.effect).setSelected(true);

		init();
		AnalyticsHelper.setScreenName(this, "PhotoActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running save and dismisses its dialog before the timer stops. Once mTimer is
		// cancelled nothing more can be scheduled on it, which is why showBannerPro checks
		// isDestroyed.
		stopTask();	
		mTimer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		// The visibility of backShare serves as the open flag for the share panel: share() shows
		// it, and closeSharePanel hides it once the exit animation ends.
		if(findViewById(R.id.backShare).getVisibility() == View.VISIBLE)
			closeSharePanel();
		else
			super.onBackPressed();
	}
	
	private void loadImage(Uri uri) {
		// Bounds the decode by the longer screen side in both directions. For example, 1080x1920
		// gives 1920, so the preview is never larger than the display.
		int max_size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
		Bitmap source = ImageTools.loadBitmap(this, uri, max_size, max_size);
		if (source != null) {
			mUri = uri;
			mGPUImage.setImage(source);
		}
	}

	private void initUI() {
		findViewById(R.id.bannerPro).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(
						Config.marketLinkForPro(PhotoActivity.this));
				startActivity(intent);
			}
		});
		findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				share(mUri);
			}
		});
		findViewById(R.id.fade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				applyFade();
			}
		});
		initPanel();
		
		findViewById(R.id.reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				applyReset();
			}
		});	
		initAdjust();
		initVignette();
		initGrain();		
		
		findViewById(R.id.backShare).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				closeSharePanel();
			}
		});	
	}
	
	private void initPanel() {
		findViewById(R.id.effect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPanel(R.id.effect, R.id.thumbScrollView);
			}
		});	
		findViewById(R.id.adjust).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPanel(R.id.adjust, R.id.adjust_panel);
			}
		});		
		findViewById(R.id.vignette).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPanel(R.id.vignette, R.id.vignette_panel);
			}
		});			
		findViewById(R.id.grain).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPanel(R.id.grain, R.id.noise_panel);
			}
		});			
	}
	
	/**
	 * Hides the previous panel before showing the new one, then moves the selected state from the
	 * old tab to the new one.
	 */
	private void showPanel(int tab_id, int id) {
		findViewById(mCurrentPanelId).setVisibility(View.GONE);
		findViewById(id).setVisibility(View.VISIBLE);
		mCurrentPanelId = id;
		findViewById(mCurrentTabID).setSelected(false);
		mCurrentTabID = tab_id;
		findViewById(mCurrentTabID).setSelected(true);
	}
	
	private void share(Uri uri) {
		// ShareUri is created once and reused, so later taps only reopen the panel.
		if (mShare == null) {
			mShare = new ShareUri(this, true);
			mShare.setOnShareListener(this);
			mShare.setText("BlackCam", "#BlackCamApp");
		}	
		findViewById(R.id.backShare).setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll);		
		findViewById(R.id.shareItems).setVisibility(View.VISIBLE);	
		findViewById(R.id.shareItems).startAnimation(anim);		
	}
	
	private void closeSharePanel() {
		// shareItems disappears at once while the exit animation plays. backShare, the back-press
		// flag, stays visible until the animation ends.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll_out2);		
		findViewById(R.id.shareItems).setVisibility(View.GONE);	
		findViewById(R.id.shareItems).startAnimation(anim);	
		 anim.setAnimationListener(new AnimationListener() {
		        @Override
				public void onAnimationStart(Animation animation) {
		     }

		     @Override 
				public void onAnimationRepeat(Animation animation) {
		     }

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.backShare).setVisibility(View.GONE);
			}
		 });
	}	
	
	@Override
	public void OnShare(String name) {
		closeSharePanel();
		// The save works from the file behind mUri, not from the preview bitmap, and runs with the
		// Params as they are at this moment.
		mTask = new SaveTask(name).execute(mUri);
	}
	
	private void stopTask() {
		// A cancelled task never reaches onPostExecute, so its dialog is dismissed here.
		if (mTask != null
				&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			((SaveTask) mTask).mDialog.dismiss();
		}
		mTask = null;
	}
	
	/**
	 * An empty type whose only use is as the monitor behind lockObject.
	 */
	static class DecodeLock {
	}

	/**
	 * Renders and tags the output off the UI thread. onPreExecute shows a modal progress dialog,
	 * which onPostExecute or stopTask dismisses.
	 */
	class SaveTask extends AsyncTask<Object, Void, String> {
		private String mShareName;	
		private ProgressDialog mDialog;
		
		public SaveTask(String name) {
			super();
			mShareName = name;
		}

		@Override
		protected String doInBackground(Object... params) {
			// Because the lock is static, a second save, even from another instance, waits until
			// this one has written and tagged its file.
			synchronized (lockObject) {
				Uri uri = (Uri) params[0];
				
				String pictureDate = new SimpleDateFormat(
						"yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance()
						.getTime());
				// Names take the form IMG_yyyy-MM-dd_HH_mm_ss_bw.jpg, so two saves within the same
				// second get the same name.
				String filename = "IMG_" + pictureDate + "_bw.jpg";
				String saved_folder = SettingsHelper
						.getOutputFolder(PhotoActivity.this);
				// This is plain concatenation, so the folder returned by SettingsHelper must end
				// with a path separator.
				String output_filename = saved_folder + filename;
				SettingsHelper.getBorderSize(PhotoActivity.this);
				SettingsHelper.getBorderColor(PhotoActivity.this);
				int quality = SettingsHelper
						.getOutputQuality(PhotoActivity.this);
				// Decoded for each save and recycled right after the render. It is null for effect
				// 0.
				Bitmap filter_bitmap = MainActivity.getFilterBitmap(PhotoActivity.this, mParams.mEffect);
				// Passes the same Params as the preview, together with the cached grain bitmap,
				// which stays null until setFilter has decoded it.
				MainActivity.invokeEffect2(getPath(uri), 0,
						mParams.mBrightness, mParams.mContrast,
						mParams.mExposure, mParams.mEffect, mParams.mVignette, output_filename, quality, filter_bitmap, mParams.mGrain, mNoiseBitmap);
				if (filter_bitmap != null) filter_bitmap.recycle();
				
				try {
					// Reads the EXIF the render wrote and replaces its thumbnail with one bounded
					// by 160x160, decoded from the output. It adds the artist tag only when that
					// setting is non-empty, then adds the software tag and writes back. Any
					// failure is only logged, and the rendered file is still returned.
					ExifInterface exif_dst = new ExifInterface(), exif_src = new ExifInterface();
					exif_dst.readExif(output_filename, ExifInterface.Options.OPTION_ALL);
					exif_dst.removeCompressedThumbnail();
					Bitmap t = ImageTools.loadBitmap(output_filename, 160,
							160, true);					
					exif_dst.setCompressedThumbnail(t);
					String artistLabel = SettingsHelper.getArtistLabel(PhotoActivity.this);
		    		if(artistLabel.isEmpty()==false)
				    	exif_dst.setTag(exif_dst.buildTag(ExifInterface.TAG_ARTIST, artistLabel));    		
					exif_dst.setTag(exif_dst.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));					
				
					Log.d("FotoLab","Artist >>" + exif_dst.getTagStringValue(ExifInterface.TAG_ARTIST));
					exif_dst.writeExif(output_filename);
				} catch (Exception e) {
					Log.d("FotoLab", "Problem");
				}
					
				return output_filename;
			}
		}

		@Override
		protected void onPreExecute() {
			String title = getResources().getString(R.string.please_wait);
			String message = getResources().getString(R.string.saving_image);
			mDialog = ProgressDialog.show(PhotoActivity.this,
					title, message, true);
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground always returns a path, so this branch runs after every completed
			// save.
			if (result != null) {
				Toast toast = Toast.makeText(PhotoActivity.this,
						R.string.image_saved, Toast.LENGTH_SHORT);
				toast.show();
				final ContentResolver resolver = getContentResolver();
				try {
					// Registers the new file through the content resolver; a failure is ignored
					// and sharing goes on.
					Util.addFile(resolver, null, 0L, null, result);
				} catch (Exception e) {					
				}
				Uri item = Uri.parse("file://" + result);
				if (item != null) {
					// Sends the analytics event only for a non-negative effect, which is used as
					// an index into LOOKUP_NAME.
					if(mParams.mEffect>= 0)
					AnalyticsHelper.sendEvent(PhotoActivity.this, "UX", "effect_" + EffectThumbnailAdapter.LOOKUP_NAME[mParams.mEffect]);
					// mShare exists at this point, since OnShare is reached only through the panel
					// that share() created.
					mShare.shareFile(mShareName, item);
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
	 * Resolves a Uri to a file path through the MediaStore DATA column. If the query gives no
	 * cursor or the lookup throws, it falls back to the Uri's own path; a null Uri gives null.
	 */
	private String getPath(Uri uri) {
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery leaves the cursor's lifetime to the activity, so the cursor is not
			// closed here.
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
		} else
			return null;
	}	
	/**
	 * The pending debounced rebuild, if there is one.
	 */
	TimerTask mAdjustTask;
	/**
	 * A single timer thread, shared by the slider debounce and the banner hide and cancelled in
	 * onDestroy.
	 */
	Timer mTimer = new Timer();
	// Debounces slider changes before the filter is rebuilt
	private void startAdjustTask() {
		// Each change cancels the pending task and restarts the 100 ms wait, so a continuous drag
		// rebuilds the filter only once it pauses for 100 ms.
		if (mAdjustTask != null)
			mAdjustTask.cancel();
		mAdjustTask = new TimerTask() {
			public void run() {
				// The timer runs on its own thread, and the rebuild touches views, so the work is
				// posted to the UI thread.
				PhotoActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						PhotoActivity.this.updateAdjust();
					}
				});
			}
		};
		mTimer.schedule(mAdjustTask, 100);
	}

	/**
	 * Seek bar progress values. Brightness, contrast and exposure start at 50, which setFilter
	 * maps to neutral, matching the bars' initial progress. mFading is 0 or 4, as set by
	 * applyFade.
	 */
	class Params {
		int mEffect = 0;
		int mVignette = 0;		
		int mBrightness = 50;
		int mContrast = 50;
		int mExposure = 50;
		int mGrain = 0;
		int mFading;
	}
	
	/**
	 * The three buttons cycle the visible slider: the brightness button shows contrast, contrast
	 * shows exposure, and exposure shows brightness.
	 */
	private void initAdjust() {
		findViewById(R.id.brightnessButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						PhotoActivity.this.findViewById(R.id.brightnessLayout)
								.setVisibility(View.GONE);
						PhotoActivity.this.findViewById(R.id.contrastLayout)
								.setVisibility(View.VISIBLE);
						PhotoActivity.this.findViewById(R.id.exposureLayout)
								.setVisibility(View.GONE);
					}
				});
		findViewById(R.id.contrastButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						PhotoActivity.this.findViewById(R.id.brightnessLayout)
								.setVisibility(View.GONE);
						PhotoActivity.this.findViewById(R.id.contrastLayout)
								.setVisibility(View.GONE);
						PhotoActivity.this.findViewById(R.id.exposureLayout)
								.setVisibility(View.VISIBLE);
					}
				});
		findViewById(R.id.exposureButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						PhotoActivity.this.findViewById(R.id.brightnessLayout)
								.setVisibility(View.VISIBLE);
						PhotoActivity.this.findViewById(R.id.contrastLayout)
								.setVisibility(View.GONE);
						PhotoActivity.this.findViewById(R.id.exposureLayout)
								.setVisibility(View.GONE);
					}
				});	
		((SeekBar) findViewById(R.id.brightnessBar)).setProgress(50);
		((SeekBar) findViewById(R.id.contrastBar)).setProgress(50);
		((SeekBar) findViewById(R.id.exposureBar)).setProgress(50);
		((SeekBar) findViewById(R.id.brightnessBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {
	          // Comparing before storing means a setProgress to the value already held, as in
	          // applyReset, schedules nothing.
	          public void onProgressChanged(SeekBar seek, int progress, boolean touch)
	          {
	        	  if(mParams.mBrightness != progress)
	        		  startAdjustTask();
	        	  mParams.mBrightness = progress;
	          }
	          
	          public void onStartTrackingTouch(SeekBar seek)
	          {

	          }
	          
	          public void onStopTrackingTouch(SeekBar seek)
	          {

	          }
	    });
		((SeekBar) findViewById(R.id.contrastBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {
	          public void onProgressChanged(SeekBar seek, int progress, boolean touch)
	          {
	        	  if(mParams.mContrast != progress)
	        		  startAdjustTask();    	     	
	        	  mParams.mContrast = progress;
	          }
	          
	          public void onStartTrackingTouch(SeekBar seek)
	          {
	          }
	          
	          public void onStopTrackingTouch(SeekBar seek)
	          {
	        	
	          }
	    });
		((SeekBar) findViewById(R.id.exposureBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {
	          public void onProgressChanged(SeekBar seek, int progress, boolean touch)
	          {
	        	  if(mParams.mExposure != progress)
	        		  startAdjustTask();      	     	
	        	  mParams.mExposure = progress;
	          }
	          
	          public void onStartTrackingTouch(SeekBar seek)
	          {

	          }
	          
	          public void onStopTrackingTouch(SeekBar seek)
	          {
	        	
	          }
	    });		
	}
	private void initVignette() {
		// The vignette and noise panels each contain a view with the id seekBar, so the lookup is
		// scoped to the panel.
		SeekBar seekbar = (SeekBar) findViewById(R.id.vignette_panel).findViewById(R.id.seekBar);
		seekbar.setProgress(0);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {
	          public void onProgressChanged(SeekBar seek, int progress, boolean touch)
	          {
	        	  if(mParams.mVignette != progress)
	        		  startAdjustTask();      	     	
	        	  mParams.mVignette = progress;
	          }
	          
	          public void onStartTrackingTouch(SeekBar seek)
	          {

	          }
	          
	          public void onStopTrackingTouch(SeekBar seek)
	          {
	        	
	          }
	    });		
	}
	
	private void initGrain() {
		SeekBar seekbar = (SeekBar) findViewById(R.id.noise_panel).findViewById(R.id.seekBar);
		seekbar.setProgress(0);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {
	          public void onProgressChanged(SeekBar seek, int progress, boolean touch)
	          {
	        	  if(mParams.mGrain != progress)
	        		  startAdjustTask();      	     	
	        	  mParams.mGrain = progress;
	          }
	          
	          public void onStartTrackingTouch(SeekBar seek)
	          {

	          }
	          
	          public void onStopTrackingTouch(SeekBar seek)
	          {
	        	
	          }
	    });		
	}	
	
	private void applyReset() {
		// The end state is effect, vignette and grain at 0 and brightness, contrast and exposure
		// at 50. mFading and the fade button are left as they are.
		mParams.mEffect = mParams.mVignette = mParams.mBrightness = mParams.mContrast = mParams.mExposure = mParams.mEffect = mParams.mGrain =  0;
		mParams.mExposure = mParams.mContrast = mParams.mBrightness = 50;;
		((SeekBar) findViewById(R.id.brightnessBar)).setProgress(50);
		((SeekBar) findViewById(R.id.contrastBar)).setProgress(50);
		((SeekBar) findViewById(R.id.exposureBar)).setProgress(50);
		((SeekBar) findViewById(R.id.vignette_panel).findViewById(R.id.seekBar)).setProgress(0);
		((SeekBar) findViewById(R.id.noise_panel).findViewById(R.id.seekBar)).setProgress(0);
		 
		if (mAdapter != null)
			mAdapter.setCurrentIndex(mParams.mEffect);	
		// The setProgress calls above find values equal to mParams and schedule nothing, so the
		// filter is rebuilt directly here.
		updateCurrentFilter();
	}	
	
	private void applyFade() {
		// The button's selected state is the toggle. Fade strength is 0 when off and 4 when on.
		if (findViewById(R.id.fade).isSelected()) {
			findViewById(R.id.fade).setSelected(false);			
			mParams.mFading = 0;
		} else {
			findViewById(R.id.fade).setSelected(true);
			mParams.mFading = 4;
		}
		updateCurrentFilter();
	}		

	private void initFilterList() {
		// Built only once, so a repeat call never attaches listeners a second time.
		if (mAdapter == null) {
			HorizontalListView scroll_view = (HorizontalListView) findViewById(R.id.thumbScrollView);
			mAdapter = new EffectThumbnailAdapter(this);
			scroll_view.setAdapter(mAdapter);
			scroll_view.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					// A click only moves the highlight. The effect itself is applied in
					// onItemSelected, which also stores mParams.mEffect and shows the label.
					mAdapter.setCurrentIndex(position);
				}
			});
			scroll_view
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							mAdapter.setCurrentIndex(position);

							mParams.mEffect = position;

							setFilter(position, true);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			scroll_view.setSelection(mParams.mEffect);
		}
	}

	/**
	 * Position 0 has no lookup image and maps to 0; any other position indexes LOOKUP_ID, so pos 3
	 * returns LOOKUP_ID[3].
	 */
	public static int getFilterBitmapId(int pos) {
		if (pos>0)
			return EffectThumbnailAdapter.LOOKUP_ID[pos]; 
		else
			return 0;
	}
	
	/**
	 * Returns null for position 0 and when decoding throws or runs out of memory, so callers must
	 * accept null.
	 */
	public static Bitmap getFilterBitmap(Context context, int pos) {
		Bitmap bitmap = null;
		if (getFilterBitmapId(pos) != 0) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						getFilterBitmapId(pos));
			} catch (Exception e) {
				bitmap = null;
			} catch (OutOfMemoryError e) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	private void updateAdjust() {
		setFilter(mParams.mEffect, false);
	}

	private void updateCurrentFilter() {
		setFilter(mParams.mEffect, false);
	}
	
	private GPUImageFilter mCurrentFilter;
	/**
	 * Builds a fresh filter group on every call, from mParams and the given position.
	 */
	private void setFilter(int pos, boolean update) {
		GPUImageFilterGroup group = new GPUImageFilterGroup();
		GPUImageFilter filter;
		// Only effect 0 uses MyGPUImageFilter, so vignette, adjust and fade take effect only
		// there. For any other position the group holds the lookup filter plus, optionally, grain.
		if (pos == 0)
			filter = new MyGPUImageFilter();
		else {			
			MyGPULookupFilter lookup_filter = new MyGPULookupFilter();
			lookup_filter.setBitmap(getFilterBitmap(this, pos));
			filter = lookup_filter;
		}

		mCurrentFilter = filter;

		if(mCurrentFilter instanceof MyGPUImageFilter) {
			MyGPUImageFilter image_filter = (MyGPUImageFilter) mCurrentFilter;
			image_filter.setVignette(1.0f, mParams.mVignette / 100.0f);
			image_filter.setSquare(false);
			// Maps progress to filter values. Brightness 50 gives 0 and 75 gives 0.25. Contrast 0,
			// 50 and 100 give 0.0, 1.0 and 2.0. Exposure 0 gives -1.0 and 100 gives 1.0. Vignette
			// 30 becomes 0.3.
			image_filter.setAdjust((mParams.mBrightness - 50.0f) / 100.0f, (mParams.mContrast - 50.0f) / 50.0f + 1.0f, (mParams.mExposure-50.0f)/50.0f);
			image_filter.setFade(mParams.mFading);
		}
		
		group.addFilter(filter);
		
		// The grain bitmap is decoded once and kept for both the preview and SaveTask. A failed
		// decode leaves it null, and the next call tries again.
		if (mNoiseBitmap == null)
		try {
			mNoiseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grain);
		} catch (Exception e) {
			mNoiseBitmap = null;
		} catch (OutOfMemoryError e) {
			mNoiseBitmap = null;
		}
		
		// Grain 0 adds no blend stage; grain 40 blends the noise at an opacity of 0.4.
		if (mNoiseBitmap != null && mParams.mGrain != 0) {
			MyGPUBlendFilter blend_filter = new MyGPUBlendFilter();
			blend_filter.setBitmap(mNoiseBitmap);
			blend_filter.setOpacity(mParams.mGrain / 100.0f);
			group.addFilter(blend_filter);		
		}
		mGPUImage.setFilter(group);
		
		// True only when the user selects an effect: a pro effect shows the banner, and any effect
		// flashes its name.
		if (update) {
			if (EffectThumbnailAdapter.isPro(pos)) {				
			
				showBannerPro();
			}
			
			 setLabel(EffectThumbnailAdapter.label(pos));
		}
	}	
	
	private Bitmap mNoiseBitmap = null;
	private void setLabel(String label) {
		// The label is shown with the animation and hidden again when the animation ends.
		findViewById(R.id.label).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.effect_label);
		((MyTextView) findViewById(R.id.label)).setText(label);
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
		// Skipped while the banner has an animation attached, so repeated pro selections do not
		// restart it.
		if(findViewById(R.id.bannerPro).getAnimation()  == null) {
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
		    		TimerTask task = new TimerTask(){
					    @Override
					    public void run() {
					    	PhotoActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
			                		// Hides the banner two seconds after its animation, but only
			                		// if no newer animation was attached in the meantime.
			                		if (findViewById(R.id.bannerPro).getAnimation() == null)
			                			findViewById(R.id.bannerPro).setVisibility(View.GONE);
								}
							} );
					    }
					};

					// The screen may have closed, and cancelled mTimer, before the animation ended.
					if (!isDestroyed())
						mTimer.schedule(task, 2000);
		     }
		 });
		}
	}

	private AdView mAdView;
	private InterstitialAd mInterstitial;
	private void initAds() {
		// Ads load only when Config.isPro is false, the display is taller than 320 pixels, the SDK
		// level is above 8 and Google Play services is available.
		if(Config.isPro == false && getResources().getDisplayMetrics().heightPixels > 320 && Build.VERSION.SDK_INT > 8 &&
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
        	mAdView = new AdView(this);
        	mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        	mAdView.setAdSize(AdSize.BANNER);
		
        LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.MATCH_PARENT,
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    layout.addView(mAdView, params);
	    
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // Interstitial is shown on every sixth visit
        SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(this);
    	// The counter persists across launches and goes up each time an instance is created with
    	// ads enabled.
    	int ad_count = prefs.getInt("inter_ad", 0) + 1;
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("inter_ad", ad_count);
    	editor.commit();
    	
        if ((ad_count%6)==0) {
        	mInterstitial = new InterstitialAd(this);
        	mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        	AdRequest adRequestInter = new AdRequest.Builder().build();
            mInterstitial.loadAd(adRequestInter);
            // The interstitial is shown as soon as it loads; a failed load is ignored.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                	mInterstitial.show();
                }
    			@Override
    			public void onAdFailedToLoad(final int errorCode) {
    			}
                
            });       
         }
        }        
	}	
}
