/*
 * A gallery screen that lists image files whose names contain "_bw" in the configured output
 * folder, newest first, in a grid. It also opens a full-screen pager over the same list for
 * viewing, sharing and deleting. mFilenames is the shared list that the grid adapter, the pager
 * adapter and updateUri all index into. changeDirectory rebuilds it, and a FileObserver on the
 * folder calls refreshDirectory on the UI thread when files are created, deleted or moved, so both
 * adapters follow the disk. mUri tracks the file on the pager's current page, and the share and
 * delete buttons act on it. Watching stops in onPause and restarts in onResume, and mDontRefresh
 * blocks refreshes in between.
 */
package com.pellevan.xnblackcambase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class AlbumActivity extends FragmentActivity
{
	private static final String TAG = "AlbumActivity";
	
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Full paths of the listed images, newest first; positions in both the grid and the pager are
     * indexes into this list.
     */
    private ArrayList<String> mFilenames = new ArrayList<String>();
    private File mSelectedDir;
    private ImageAdapter mImageAdapter;
    private FileObserver mFileObserver;
    /**
     * True while paused, so refreshes already queued from file events return without rebuilding
     * the list.
     */
    private boolean mDontRefresh = false;
    private int mSelectedItem = -1;
    private AdView mAdView;
    private ShareUri mShare;
    /**
     * The file on the pager's current page, or null when the page index is outside the list.
     */
    private Uri mUri;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);      
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(SettingsHelper.isFullscreen(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.album);
        initImageLoader(getApplicationContext());
        initUI();
        initAds();
        
        File outputFolder = new File(SettingsHelper.getOutputFolder(this));
        // Needs mImageAdapter from initUI, because changeDirectory notifies it after rebuilding
        // the list.
        changeDirectory(outputFolder);
        mShare = new ShareUri(this);
        mShare.setText("BlackCam","#BlackCamApp");
        
        AnalyticsHelper.setScreenName(this, "AlbumActivity");
        
        // The pager starts hidden, and a grid tap slides it in.
        findViewById(R.id.pagerPanel).setVisibility(View.GONE);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Covers refreshes that the observer posted to the UI thread before it stopped.
    	mDontRefresh = true;
    	if(mFileObserver != null)
    		mFileObserver.stopWatching();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mDontRefresh = false;
    	if(mFileObserver != null)
    		mFileObserver.startWatching();
    }
    
    @Override
    public void onBackPressed() {
    	// Back closes the share panel first, then the pager, and leaves the screen only when
    	// neither is showing.
    	if(findViewById(R.id.sharePanel).getVisibility() == View.VISIBLE) {
    		closeSharePanel();
    	} else if(findViewById(R.id.pagerPanel).getVisibility() == View.VISIBLE) {
    		closePagerPanel();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    private void initImageLoader(Context context) {
        // LIFO processing loads the most recently requested images first, so cells currently on
        // screen are served before ones already scrolled past.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        mImageLoader = ImageLoader.getInstance();
    }
    
    private void closeSharePanel() {
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll_out);
		findViewById(R.id.sharePanel).setVisibility(View.GONE);
		findViewById(R.id.sharePanel).startAnimation(anim);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.share_fade_out);		
		findViewById(R.id.sharePanelBack).setVisibility(View.GONE);
		findViewById(R.id.sharePanelBack).startAnimation(anim);
    }
    
    private void closePagerPanel() {
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.pager_scroll_out);
		findViewById(R.id.pagerPanel).setVisibility(View.GONE);
		findViewById(R.id.pagerPanel).startAnimation(anim);
		// Empties the pager adapter so its page fragments are dropped once the panel is hidden.
		cleanPager();
    }
    
    private void initUI() {
	    // The empty handler makes the panel clickable, so taps on it are consumed instead of
	    // reaching the grid underneath.
	    findViewById(R.id.pagerPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
	    
        GridView gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// Only positions inside the current list open the pager.
				if(which < mFilenames.size()) {
		            initPager(which);
		            Animation anim = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.pager_scroll_in);
					findViewById(R.id.pagerPanel).setVisibility(View.VISIBLE);
					findViewById(R.id.pagerPanel).startAnimation(anim);
				}
            }            
        });
        gridView.setAdapter(mImageAdapter = new ImageAdapter());
        
        // RGB_565 uses two bytes per pixel with no alpha, and considerExifParams rotates
        // thumbnails by their EXIF orientation.
        mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub) 	// resource or drawable
				.showImageOnFail(R.drawable.ic_error) 		// resource or drawable
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
   
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
         
        findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Config.marketLinkForPro(AlbumActivity.this);
                // Opens the market page for the pro version.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(AlbumActivity.this));
                startActivity(goToMarket);
            }
        });
        
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The share panel slides in while its dark backdrop fades in, and back reverses
            	// both in closeSharePanel.
            	Animation anim = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.share_scroll);
				findViewById(R.id.sharePanel).setVisibility(View.VISIBLE);
				findViewById(R.id.sharePanel).startAnimation(anim);
				
				anim = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.share_fade_in);
				findViewById(R.id.sharePanelBack).setVisibility(View.VISIBLE);
				findViewById(R.id.sharePanelBack).startAnimation(anim);
            }
        });
        
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Captured when the dialog opens, so it deletes the file that was shown then, even
            	// if the pager moves before the user confirms.
            	final Uri uri = mUri;
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which) {
            	        case DialogInterface.BUTTON_POSITIVE:
            	            // Deleting the file also fires the folder observer, which reloads the
            	            // list and the pager.
            	            File file = new File(uri.getPath());
            	            file.delete();
            	            try {
	            	            // Scanning the deleted path makes the media store report its
	            	            // entry, and the callback then removes that entry.
	            	            MediaScannerConnection.scanFile(
	            	                    AlbumActivity.this, new String[] { uri.getPath() }, null,
	            	                    new MediaScannerConnection.OnScanCompletedListener() {
	            	                        @Override
	            	                        public void onScanCompleted(String path, Uri uri) 
	            	                        {
	            	                            Log.i("ExternalStorage", "Scanned " + path + ":");
	            	                            Log.i("ExternalStorage", "-> uri=" + uri);
	            	                            // remove from media store; a file it never listed has no uri
	            	                            if (uri != null)
	            	                                getContentResolver().delete(uri, null, null);
	            	                        }
	            	                });
            	            } catch(Exception ex) { ex.printStackTrace(); }
            	            ViewPager viewPager = ((ViewPager) findViewById(R.id.imagePager));
            	    		// Points mUri at whatever file now sits at the current page index, or
            	    		// clears it when that index is past the end.
            	    		updateUri(viewPager.getCurrentItem());
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	        	break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
            	builder.setMessage("Are you sure you want to delete this file").setPositiveButton("Delete", dialogClickListener)
            	    .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }
    
    private void loadImage(Uri uri, ImageView imageView) {
		// Decodes to at most the longer screen side in both dimensions; for example, a 1080x1920
		// screen gives a 1920 by 1920 limit.
		int size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels,
			    		 getBaseContext().getResources().getDisplayMetrics().heightPixels);
		Bitmap bitmap = ImageTools.loadBitmap(this, uri, size, size);
		// A failed decode leaves the page blank.
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
    
    private void initAds()
    {
        // Pro builds hide the purchase button and show no ad. Other builds add a banner only on
        // screens taller than 320 px, above API level 8, and with Play services available.
        if(Config.isPro)
		{
			if(findViewById(R.id.purchase_button) != null)
				findViewById(R.id.purchase_button).setVisibility(View.GONE);
		}
		else if(!Config.isPro &&
				getResources().getDisplayMetrics().heightPixels > 320 &&
				Build.VERSION.SDK_INT > 8 &&
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
		{
			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mAdView.setAdSize(AdSize.BANNER);
			
			LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.adLayout);
 			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 			// The banner fills the width of adLayout.
 			adLayout.addView(mAdView,adParams);
 			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
    }
    
    private void changeDirectory(File newDir) {
		// Null input, non-directories and unreadable folders all return early and leave the list,
		// the observer and mSelectedDir as they were.
		if(newDir == null) { debug("Could not change folder: dir was null"); return; }
		else if(!newDir.isDirectory()) { debug("Could not change folder: dir is no directory"); return; }
		else {
			final File[] contents = newDir.listFiles();
			if(contents != null) {
				// Newest first, so index 0 is the most recently modified file.
				Arrays.sort(contents, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
				mFilenames.clear();
				for(int i = 0; i < contents.length; i++) {
					// Keeps only plain files whose name contains "_bw"; for example, "img_bw.jpg"
					// is kept and "img.jpg" is dropped.
					if(!contents[i].isDirectory() && contents[i].getName().contains("_bw"))
						mFilenames.add(newDir.getPath() + File.separator + contents[i].getName());
				}
				mSelectedDir = newDir;
				mImageAdapter.notifyDataSetChanged();
				// A file event calls this again through refreshDirectory, so the previous observer
				// stops before a new one starts.
				if (mFileObserver != null)
					mFileObserver.stopWatching();
				// A FileObserver watches one fixed path, so a new one is created for this folder.
				mFileObserver = createFileObserver(newDir.getAbsolutePath());
				mFileObserver.startWatching();
				debug("Changed directory to %s", newDir.getAbsolutePath());
			} else { debug("Could not change folder: contents of dir were null"); return; }
		}
	}
    
    private void refreshDirectory() {
		// Nothing to reload until changeDirectory has accepted a folder.
		if(mSelectedDir == null) return;
		if(mDontRefresh) return;
		changeDirectory(mSelectedDir);
        ViewPager viewPager = (ViewPager) AlbumActivity.this.findViewById(R.id.imagePager);
        // The pager adapter reports POSITION_NONE, so this notify rebuilds every page from the new
        // list.
        if(viewPager.getAdapter() != null)
        	viewPager.getAdapter().notifyDataSetChanged();
        // Once the folder has no matching files, both panels close, so no empty pager stays on
        // screen.
        if(mFilenames.size() == 0)
        {
        	closeSharePanel();
        	closePagerPanel();
        }
	}
    
    private FileObserver createFileObserver(String path) {
		// Only files appearing, disappearing or being moved are watched; writes into an existing
		// file fire nothing.
		return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, String path) {
				debug("FileObserver received event %d", event);
				// onEvent runs on the observer's own thread, so the refresh is posted to the UI
				// thread, where views and mFilenames are touched.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshDirectory();
					}
				});
			}
		};
	}
    
    private void initPager(int i) {
    	ViewPager viewPager = (ViewPager)findViewById(R.id.imagePager);
    	// A fresh adapter each time the pager opens replaces one that an earlier close left
    	// permanently cleared.
    	ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
    	viewPager.setAdapter(mAdapter);
    	// mUri is set here for the tapped position directly, since the page listener is only
    	// installed afterwards.
    	updateUri(i);
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    		@Override
    		public void onPageSelected(int position) {
    			updateUri(position);
    		}
    		@Override
    		public void onPageScrolled(int arg0, float arg1, int arg2) { }
    		@Override
    		public void onPageScrollStateChanged(int arg0) { }
    	});
    	// For example, tapping the third grid cell opens page 2.
    	viewPager.setCurrentItem(i);
    }
    
    private void updateUri(int position) {
    	// An out-of-range position clears mUri but leaves mShare pointing at its previous file.
    	if(position < 0 || position >= mFilenames.size()) {
	    	mUri = null;
    	} else {
    		mUri = Uri.fromFile(new File(mFilenames.get(position)));
    		mShare.setUri(mUri);
    	}
    }
    
    private void cleanPager() {
    	ViewPager viewPager = (ViewPager)findViewById(R.id.imagePager);
    	if(viewPager.getAdapter() != null) {
    		((ImagePagerAdapter)viewPager.getAdapter()).clear();
    		viewPager.getAdapter().notifyDataSetChanged();
    	}
    }
    
    /**
     * Builds one fragment per entry of mFilenames on demand and reports no pages once cleared.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Once set, this stays set; initPager replaces the adapter instead of reusing it.
    	 */
    	private boolean mIsCleared = false;
    	
    	public ImagePagerAdapter(FragmentManager fm) {
    		super(fm);
    	}
    	
    	public void clear() {
    		mIsCleared = true;
    		notifyDataSetChanged();
    	}
    	
		@Override
		public Fragment getItem(int position) {
			return new ImagePageFragment(Uri.fromFile(new File(mFilenames.get(position))));
		}
		
		@Override
		public int getItemPosition(Object item) {
			// Every notify destroys and recreates all pages, so the pages follow insertions and
			// deletions in mFilenames.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// A cleared adapter reports zero pages, so the pager drops its fragments while the
			// shared list stays intact.
			return mIsCleared ? 0 : mFilenames.size();
		}    	
    }
    
    /**
     * Static, with the file URI kept in the arguments bundle, so the framework can rebuild the
     * page through the no-argument constructor.
     */
    public static class ImagePageFragment extends Fragment {
    	private Uri mUri;
    	
    	/**
    	 * The system recreates the page with this constructor, and the Uri from its arguments.
    	 */
    	public ImagePageFragment() {
    	}
    	
    	public ImagePageFragment(Uri uri) {
    		Bundle args = new Bundle();
    		args.putParcelable("uri", uri);
    		setArguments(args);
    	}
    	
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image_page, container, false);
            mUri = getArguments().getParcelable("uri");
            // Requires the host to be AlbumActivity, whose loadImage decodes the file into the
            // page.
            if(mUri != null) {
            	((AlbumActivity) getActivity()).loadImage(mUri, (ImageView) rootView.findViewById(R.id.image));
            }
            return rootView;
        }
    }  
    
    /**
     * Caches a cell's child views in its tag, so a recycled cell skips findViewById.
     */
    static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}
    
    public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFilenames.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			if(view == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView)view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar)view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			// Cell height is a third of the grid's width; for example, a 1080 px wide grid gives
			// 360 px tall cells.
			view.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT,
									parent.getWidth() / 3));
			
			// The stored path gets a file scheme prefix for the loader, and the listeners drive
			// this cell's progress bar.
			mImageLoader.displayImage("file:///" + mFilenames.get(position), holder.imageView, mDisplayOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}
	
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);						
					}
				},
				new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Converts to a percentage; for example, 512 of 2048 gives 25.
						holder.progressBar.setProgress(Math.round(100.0f * current / total));
					}
				});
			return view;
		}		
	}
    
    /**
     * message is a format string, and arguments fill its %d and %s slots.
     */
    private void debug(String message, Object... arguments) {
    	Log.d(TAG, String.format(message, arguments));
    }
}
