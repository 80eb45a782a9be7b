/*
 * Implements a photo-editing screen that shows one image through a GPUImage preview and saves an
 * edited copy rendered from the source file for sharing. onCreate resolves the image URI from the
 * intent and decodes a screen-bounded bitmap into GPUImage. It then wires the tabs, sliders and
 * effect list and builds the first filter chain. Sliders, the effect list, fade and reset write
 * into the shared Params object and rebuild the whole filter group through setFilter, either at
 * once or after a 100 ms debounce on mTimer. Sharing closes the panel and runs SaveTask, which
 * renders with the same Params, rewrites the output's EXIF data and hands the file to ShareUri.
 */
package com.pellevan.xnblackcam;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellevan.common.HorizontalListView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Acts as the share listener itself, so ShareUri calls OnShare when the user picks a target from
 * the share panel.
 */
public class PhotoBaseActivity extends BaseActivity implements ShareUri.OnShareListener
{
    /*=============================================================
                        CLASS DECLARATION                        
    =============================================================*/
    
    static class DecodeLock
    {
    }
    
    /**
     * Holds the current edit settings as raw control values; the live preview in setFilter and the
     * saved render in SaveTask both read this one instance, so preview and save use the same
     * settings.
     */
    class Params
    {
        /**
         * Position in the effect list; 0 selects the plain filter with no lookup image, any other
         * value a lookup effect.
         */
        int mEffect=0;
        /**
         * Divided by 100 in setFilter, so a slider value of 30 becomes a vignette amount of 0.3.
         */
        int mVignette=0;
        /**
         * Brightness, contrast and exposure use 50 as the neutral slider position, which setFilter
         * maps to no change.
         */
        int mBrightness=50;
        int mContrast=50;
        int mExposure=50;
        /**
         * Left at the Java default of 0; applyFade toggles it between 0 and 4.
         */
        int mFading;
        /**
         * Grain 0 leaves the noise blend layer out of the filter group; other values become its
         * opacity divided by 100.
         */
        int mGrain=0;
    }
    
    /*=============================================================
                        MEMBER VARIABLES                           
    =============================================================*/

    private GPUImage mGPUImage=null;
    
    /**
     * Created on first share and reused; SaveTask's onPostExecute shares the saved file through
     * it.
     */
    private ShareUri mShare;
    private Params mParams;

    /**
     * Main filter from the last setFilter call, not the whole group.
     */
    private GPUImageFilter mCurrentFilter;

    /**
     * Id of the visible option panel and of the selected tab, so showPanel can hide and deselect
     * the previous ones without searching.
     */
    private int mCurrentPanelId;
    private int mCurrentTabID;
    
    /**
     * The running SaveTask, if any, kept so stopTask can cancel it and close its dialog.
     */
    private AsyncTask<?, ?, ?> mTask;
    
    /**
     * Pending debounced preview rebuild; mTimer runs it and the banner hide task on the timer's
     * own background thread.
     */
    TimerTask mAdjustTask;
    Timer mTimer;
    
    /**
     * Set only when the image decodes; share and save both use it.
     */
    private Uri mUri;

    private EffectThumbnailAdapter mAdapter;
    
    /**
     * Monitor that SaveTask holds for the whole render; being static, it serialises saves across
     * every instance of this activity.
     */
    public static DecodeLock lockObject = new DecodeLock();
    
    /**
     * Grain texture decoded once by setFilter and reused by every later preview and by SaveTask.
     */
    private Bitmap mNoiseBitmap;
    
    /*=============================================================
                        CONSTRUCTOR METHODS                        
    =============================================================*/

    public PhotoBaseActivity()
    {
        // These initial ids must match the layout's starting state, with the effect tab selected
        // and the thumbnail list shown, because showPanel hides and deselects whatever they name.
        mCurrentPanelId = R.id.thumbScrollView;
        mCurrentTabID = R.id.effect;
        mParams = new Params();
        // One timer per activity; onDestroy cancels it, and a cancelled Timer rejects any further
        // schedule call.
        mTimer=new Timer();
        mNoiseBitmap = null;
    }
    
    /**
     * Order matters: mGPUImage must exist before loadImage hands it a bitmap and before setFilter
     * installs the first filter group, and the layout must be inflated before any findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            // Loads and initialises the AsyncTask class on the main thread before any task is
            // created; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        }
            catch(Throwable ignore)
        {
        
           // ignored
        } 
        super.onCreate(savedInstanceState);
        
        FirebaseAnalytics.getInstance(this);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        boolean fullscreen=SettingsHelper.isFullscreen(this);
        if (fullscreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.photo2);
        
        // CENTER_INSIDE fits the whole image inside the surface view without cropping.
        mGPUImage = new GPUImage(this);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView((GLSurfaceView)findViewById(R.id.surfaceView));
        
        Intent intent=getIntent();
        
        Uri uri=null;
        if (intent.getExtras()!=null)
            intent.getExtras().getString("filename");
        
        // URI source priority: a uri string extra wins; otherwise, for any action but MAIN, the
        // intent data, then EXTRA_STREAM as sent by a share. A plain MAIN launch leaves uri null.
        if (intent.getExtras()!=null && intent.getExtras().getString("uri")!=null)
            uri = Uri.parse(intent.getExtras().getString("uri"));
        else
        {
            String action = intent.getAction();

            if (action!=null && !action.equals(Intent.ACTION_MAIN)) 
            {
                intent.getType();

                uri = intent.getData();
                if( uri == null )
                {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
            }
        }

        loadImage(uri);

        initUI();

        initFilterList();
        // Builds the first filter chain without the effect label, since nothing has been picked
        // yet.
        setFilter(mParams.mEffect,false);

        initAds();
        
        // The share targets start hidden; share() reveals them.
        findViewById(R.id.shareItems).setVisibility(View.GONE);

        findViewById(R.id.effect).setSelected(true);
        
        init();
        
        AnalyticsHelper.setScreenName(this, "PhotoActivity");
        
    }
    
    /**
     * Stops a running save and drops pending timer work, which includes the debounced preview
     * rebuild and the delayed banner hide.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTask();
        mTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        // An open share panel is closed first; backShare visibility serves as the open flag, and
        // it is cleared only when the close animation ends.
        if ( findViewById(R.id.backShare).getVisibility() == View.VISIBLE )
        {
            closeSharePanel();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Both bounds are set to the longer screen side so the decode limit is the same in either
     * orientation; on a 1080x1920 display the image is bounded by 1920x1920.
     */
    private void loadImage(Uri uri)
    {
        Bitmap bitmap = null;
        Resources res = this.getBaseContext().getResources();
        int maxWidth = res.getDisplayMetrics().widthPixels;
        int maxHeight = res.getDisplayMetrics().heightPixels;

        int maxDim = Math.max(maxWidth,maxHeight);
        maxWidth = maxDim;
        maxHeight = maxDim;

        bitmap = ImageTools.loadBitmap(this, uri, maxWidth, maxHeight);

        // On a failed decode mUri keeps its previous value and the preview gets no image.
        if (bitmap!=null)
        {
            mUri = uri;
            mGPUImage.setImage(bitmap);
        }
        
    }
    
    private void initUI()
    {
        // The pro banner opens the store page given by Config.
        findViewById(R.id.bannerPro).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW)
                .setData(Config.marketLinkForPro(PhotoBaseActivity.this)));
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                share(mUri);
            }
        });

        findViewById(R.id.fade).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                applyFade();
            }
        });

        initPanel();
        
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                applyReset();
            }
        });

        // Each of these sets its slider positions before attaching the listener, so the starting
        // values do not schedule a preview rebuild.
        initAdjust();
        initVignette();
        initGrain();
        
        findViewById(R.id.backShare).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                closeSharePanel();                
            }
        });
    }
    
    /**
     * Each tab pairs with one panel: effect with the thumbnail list, and adjust, vignette and
     * grain with their own panels.
     */
    private void initPanel()
    {
        findViewById(R.id.effect).setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View view) {
                showPanel(R.id.effect, R.id.thumbScrollView);
            }
        });
        
        findViewById(R.id.adjust).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                showPanel(R.id.adjust, R.id.adjust_panel);
            }
        });
        
        findViewById(R.id.vignette).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                showPanel(R.id.vignette, R.id.vignette_panel);
            }
        });
        
        findViewById(R.id.grain).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                showPanel(R.id.grain, R.id.noise_panel);
            }
        });
    }

    /**
     * Swaps the visible panel and the selected tab; tapping the current tab hides and reshows the
     * same panel, leaving it visible.
     */
    private void showPanel( int tabId, int viewId )
    {
        findViewById(mCurrentPanelId).setVisibility(View.GONE);
        findViewById(viewId).setVisibility(View.VISIBLE);
        mCurrentPanelId = viewId;
        

        findViewById(mCurrentTabID).setSelected(false);
        mCurrentTabID = tabId;
        findViewById(mCurrentTabID).setSelected(true);
    }
    
    /**
     * Creates the ShareUri once, then shows the backdrop and slides the share targets in; picking
     * one comes back through OnShare.
     */
    private void share(Uri uri)
    {
        if (mShare==null)
        {
            mShare = new ShareUri(this,true);
            mShare.setOnShareListener(this);
            mShare.setText("BlackCam","#BlackCamApp");
        }
        findViewById(R.id.backShare).setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(this, R.anim.share_scroll);
        findViewById(R.id.shareItems).setVisibility(View.VISIBLE);
        findViewById(R.id.shareItems).startAnimation(a);
    }

    /**
     * Hides the targets at once and plays the exit animation over them; the backdrop goes only
     * when that animation ends.
     */
    private void closeSharePanel()
    {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.share_scroll_out2);
        findViewById(R.id.shareItems).setVisibility(View.GONE);
        findViewById(R.id.shareItems).startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            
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
    
    /**
     * Called by ShareUri with the chosen target name; the panel closes and the edit is rendered
     * from mUri in the background, with the name carried by the task to pick the share target at
     * the end.
     */
    public void OnShare(String shareName)
    {
        closeSharePanel();
        mTask=new SaveTask(shareName).execute(mUri);
    }
    
    private void stopTask()
    {
        // Only a task that is currently running is cancelled. The reference is cleared either way.
        // A cancelled task never reaches onPostExecute, so its dialog is dismissed here.
        if (mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING)
        {
            mTask.cancel(true);
            ((SaveTask)mTask).mDialog.dismiss();
        }
        mTask=null;
    }

    /**
     * Resolves a URI to a file path: the MediaStore DATA column when a query gives one, otherwise
     * uri.getPath(), which suits file URIs. A null uri gives null.
     */
    private String getPath(Uri uri) 
    {
        String res;
        if (uri==null)
            return null;
        
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        if (cursor != null)
        {
            try
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; an empty cursor makes getString throw, and the catch
                // falls through to uri.getPath().
                cursor.moveToFirst();
                res=cursor.getString(column_index);
                return res;
            }
            catch (Exception e)
            {            
            }
        }
        res=uri.getPath();
        return res;
    }

    /**
     * Renders the edit to a new JPEG off the UI thread, updates its EXIF data, then registers and
     * shares it. It reads mParams and mNoiseBitmap directly, so it uses their values at the time
     * doInBackground runs.
     */
    class SaveTask extends AsyncTask<Object, Void, String> {
        private ProgressDialog mDialog;
        private String mShareName;

        public SaveTask(String shareName) 
        {
            mShareName=shareName;
        }

        @Override
        protected String doInBackground(Object... params) 
        {
            // Holding lockObject for the whole render and EXIF rewrite keeps two saves from
            // working at once.
            synchronized(lockObject)
            {
                Uri uri=(Uri)params[0];
    
                // The name carries the time down to the second and ends in _bw.jpg.
                String filename = "IMG_"+
                        new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime())+"_bw.jpg";
                String path = SettingsHelper.getOutputFolder(PhotoBaseActivity.this) + filename;
                
                SettingsHelper.getBorderSize(PhotoBaseActivity.this);
                SettingsHelper.getBorderColor(PhotoBaseActivity.this);
                int quality = SettingsHelper.getOutputQuality(PhotoBaseActivity.this);
                
                // Lookup image for the effect, or null for effect 0; it is recycled below once
                // invokeEffect2 has returned.
                Bitmap overlay = MainActivity.getFilterBitmap(PhotoBaseActivity.this, mParams.mEffect);
                
                int lookupIndex=EffectThumbnailAdapter.index(mParams.mEffect);
    
                // Renders from the source file, not from the preview bitmap, using the same Params
                // values as setFilter.
                MainActivity.invokeEffect2(getPath(uri), 0, mParams.mBrightness, mParams.mContrast, mParams.mExposure, lookupIndex, mParams.mVignette, path, quality, overlay, mParams.mGrain, mNoiseBitmap);
                
                if (overlay!=null)
                    overlay.recycle();
                
                // The EXIF step is best effort: any exception is logged and the path is still
                // returned, leaving the image without the new thumbnail or tags.
                try
                {
                    ExifInterface exif = new ExifInterface();
                    new ExifInterface();
    
                    exif.readExif(path, ExifInterface.Options.OPTION_ALL);
                    exif.removeCompressedThumbnail(); //do not write previous(original) thumbnail in the output exif
                    // Decodes the image just written, bounded to 160x160, to serve as the embedded
                    // thumbnail.
                    Bitmap tmp=ImageTools.loadBitmap(path, 160, 160, true);
    
                    exif.setCompressedThumbnail(tmp); //write the new thumbnail
    
                    String artist = SettingsHelper.getArtistLabel(PhotoBaseActivity.this);
                    
                    // An empty artist setting writes no artist tag.
                    if (!artist.isEmpty())
                        exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, artist));
                    
                    exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));
    
                    Log.d("PelleVan","Artist >>"+exif.getTagStringValue(ExifInterface.TAG_ARTIST));
                
                    exif.writeExif(path);
                }
                catch (Exception e)
                {
                    Log.d("PelleVan","Problem");
                }
    
                return path;
            }
        }

        /**
         * Shows an indeterminate dialog that stopTask or onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() 
        {
            String msg1=getResources().getString(R.string.please_wait);
            String msg2=getResources().getString(R.string.saving_image);
            mDialog=ProgressDialog.show(PhotoBaseActivity.this,msg1,msg2,true);
        }

        @Override
        protected void onPostExecute(String path) 
        {
            // Any non-null path counts as a success, even when the EXIF step failed.
            if (path!=null)
            {
                Toast.makeText(PhotoBaseActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
                
    
                ContentResolver cr = getContentResolver();
                try 
                {
                    // Registers the new file through Util; a failure is ignored and sharing still
                    // goes ahead.
                    Util.addFile(cr,null,0L,null,path);
                } 
                catch (Exception e) 
                {
                }
    
                // The share target gets a file URI built from the path.
                Uri temp=Uri.parse("file://"+path);
                if (temp!=null)
                {
                    Bundle params = new Bundle();
                    params.putString("filter",EffectThumbnailAdapter.label(mParams.mEffect));
                    params.putString("service", mShareName);
                    // Logs an edit event with the effect label and the chosen service before
                    // sharing.
                    FirebaseAnalytics.getInstance(getBaseContext()).logEvent("edit", params);
                    mShare.shareFile(mShareName,temp);
                }
                
                try
                {
                    // Dismissing can throw once the window has gone, so errors here are swallowed.
                    mDialog.dismiss();
                }
                catch (Exception e)
                {
                    
                }
            }
        }

        @Override
        protected void onCancelled() 
        {
        }
    }    
    
    /**
     * Debounces slider changes: each call cancels the pending rebuild and schedules a new one 100
     * ms out, so a drag rebuilds the filter only after it pauses for 100 ms. The timer thread
     * hands off to the UI thread before touching the preview.
     */
    private void startAdjustTask()
    {
        if (mAdjustTask!=null)
            mAdjustTask.cancel();
        
        mAdjustTask = new TimerTask() {
            
            @Override
            public void run() 
            {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() 
                    {
                        updateAdjust();
                    }
                });
            }
        };
        
        mTimer.schedule(mAdjustTask, 100);
    }

    /**
     * The three buttons cycle the visible slider: brightness leads to contrast, contrast to
     * exposure, and exposure back to brightness.
     */
    private void initAdjust()
    {
        findViewById(R.id.brightnessButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) 
            {
                findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
                findViewById(R.id.contrastLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.exposureLayout).setVisibility(View.GONE);
            }
        });
        
        findViewById(R.id.contrastButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) 
            {
                findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
                findViewById(R.id.contrastLayout).setVisibility(View.GONE);
                findViewById(R.id.exposureLayout).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.exposureButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) 
            {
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
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
                // startAdjustTask runs before the new value is stored, which works because the
                // rebuild reads mParams 100 ms later.
                if (mParams.mBrightness!=progress)
                {
                    startAdjustTask();
                }
                mParams.mBrightness=progress;
            }
        });
        
        ((SeekBar)findViewById(R.id.contrastBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
                if (mParams.mContrast!=progress)
                {
                    startAdjustTask();
                }
                mParams.mContrast=progress;

            }
        });
        
        ((SeekBar)findViewById(R.id.exposureBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
                if (mParams.mExposure!=progress)
                {
                    startAdjustTask();
                }
                
                mParams.mExposure=progress;

            }
        });

    }
    
    private void initVignette()
    {
        // The vignette and grain panels each hold a child with id seekBar, so the lookup goes
        // through the panel to reach the right one.
        SeekBar sb = (SeekBar) findViewById(R.id.vignette_panel).findViewById(R.id.seekBar);
        sb.setProgress(0);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
                // Only a changed value schedules a rebuild; setting the same progress again does
                // nothing.
                if (mParams.mVignette!=progress)
                    startAdjustTask();
                mParams.mVignette=progress;
            }
        });
    }
    
    private void initGrain()
    {
        SeekBar sb = (SeekBar) findViewById(R.id.noise_panel).findViewById(R.id.seekBar);
        sb.setProgress(0);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
                if (mParams.mGrain!=progress)
                    startAdjustTask();
                mParams.mGrain=progress;
            }
        });
    }

    /**
     * Params are reset before the sliders are moved, so each setProgress sees an unchanged value
     * and schedules nothing; one immediate rebuild follows instead.
     */
    private void applyReset()
    {
        mParams.mExposure=50;
        mParams.mContrast=50;
        mParams.mBrightness=50;
        mParams.mVignette=0;
        mParams.mEffect=0;
        mParams.mGrain=0;
        mParams.mFading=0;
        findViewById(R.id.fade).setSelected(false);

        ((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
        ((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.vignette_panel).findViewById(R.id.seekBar)).setProgress(0);
        ((SeekBar) findViewById(R.id.noise_panel).findViewById(R.id.seekBar)).setProgress(0);
        
        // The adapter exists once initFilterList has run; its highlight returns to effect 0.
        if (mAdapter!=null)
            mAdapter.setCurrentIndex(mParams.mEffect);
        
        updateCurrentFilter();
    }
    
    /**
     * Toggles fading between 0 and 4, with the button's selected state mirroring the value, and
     * rebuilds at once.
     */
    private void applyFade()
    {
        if (findViewById(R.id.fade).isSelected()) 
        {
            findViewById(R.id.fade).setSelected(false);
            mParams.mFading=0;
        }
        else
        {
            findViewById(R.id.fade).setSelected(true);
            mParams.mFading=4;
        }
        updateCurrentFilter();
    }

    /**
     * Runs once; a second call returns early because the adapter already exists.
     */
    private void initFilterList()
    {
        if (mAdapter!=null)
            return;
        
        HorizontalListView lv = (HorizontalListView) findViewById(R.id.thumbScrollView);
        mAdapter = new EffectThumbnailAdapter(this);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tap only moves the highlight; the effect changes in onItemSelected, which also
            // sets mParams.mEffect and rebuilds with the label shown.
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                mAdapter.setCurrentIndex(position);
            }
        });

        lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapter, View v,
                    int position, long id) {
                mAdapter.setCurrentIndex(position);
                mParams.mEffect=position;
                setFilter(position, true);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Starts the list at the current effect.
        lv.setSelection(mParams.mEffect);
    }

    /**
     * Maps an effect id to its drawable resource; 0 or below means no lookup image and gives 0.
     */
    public static int getFilterBitmapId(int filterId)
    {
        if (filterId>0)
            return EffectThumbnailAdapter.lookup(filterId);
        else
            return 0;
    }
    
    /**
     * Decodes the lookup image for an effect, or returns null for effect 0 or below. Decode
     * exceptions and OutOfMemoryError both give null rather than ending the app.
     */
    public static Bitmap getFilterBitmap(Context context, int filterId)
    {
        if (getFilterBitmapId(filterId)==0)
            return null;
        
        Bitmap bitmap;
        try
        {
            bitmap=BitmapFactory.decodeResource(context.getResources(), getFilterBitmapId(filterId));
        }
        catch (Exception e)
        {
            bitmap=null;
        }
        catch (OutOfMemoryError e)
        {
            bitmap=null;
        }
        return bitmap;
    }
    
    /**
     * Both wrappers rebuild the chain for the current effect without the label; updateAdjust is
     * the debounced slider path and updateCurrentFilter the immediate one.
     */
    private void updateAdjust()
    {
        setFilter(mParams.mEffect, false);
    }
    
    private void updateCurrentFilter()
    {
        setFilter(mParams.mEffect, false);
    }
    
    /**
     * Rebuilds the whole filter group from mParams on each call: a main filter, plain for effect 0
     * or lookup otherwise, carrying vignette, adjustments and fade, then an optional grain blend
     * on top.
     */
    private void setFilter(int effectId, boolean showLabel)
    {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        
        MyGPUImageFilter mainFilter;
        
        if (effectId==0)
        {
            mainFilter=new MyGPUImageFilter();
        }
        else
        {
            MyGPULookupFilter tmp=new MyGPULookupFilter();
            mainFilter=tmp;
            tmp.setBitmap(getFilterBitmap(this,effectId));
        }
        
        mCurrentFilter=mainFilter;

        if (mainFilter instanceof MyGPUImageFilter)
        {
            MyGPUImageFilter mf=mainFilter;
            
            mf.setVignette(1.0f, mParams.mVignette/100.0f);
            
            mf.setSquare(false);
            
            // Mapping from slider values: at 50 all three are neutral (0, 1.0, 0); at 75
            // brightness is 0.25, contrast 1.5 and exposure 0.5; at 0 they are -0.5, 0 and -1.
            float brightness = (mParams.mBrightness - 50.0f)/100.0f;
            float contrast = 1.0f + (mParams.mContrast - 50.0f)/50.0f;
            float exposure = (mParams.mExposure - 50.0f)/50.0f;
            
            mf.setAdjust(brightness, contrast, exposure);
            
            mf.setFade(mParams.mFading);
        }
        
        group.addFilter(mainFilter);
        
        // The grain texture is decoded on first need; if decoding fails the field stays null,
        // grain is left out, and the next rebuild tries again.
        if (mNoiseBitmap==null)
        {
            try
            {
                mNoiseBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.grain);
            }
            catch (Exception e)
            {
                // do nothing
            }
            catch (OutOfMemoryError e)
            {
                // do nothing
            }
        }
        
        // Grain is blended over the main filter with opacity grain/100, so a value of 40 gives
        // 0.4.
        if (mNoiseBitmap!=null && mParams.mGrain!=0)
        {
            MyGPUBlendFilter bf=new MyGPUBlendFilter();
            bf.setBitmap(mNoiseBitmap);
            bf.setOpacity((float)mParams.mGrain/100.0f);
            
            group.addFilter(bf);
        }
        
        mGPUImage.setFilter(group);
        
        // Only a choice from the effect list passes showLabel: a pro effect also brings up the pro
        // banner, and the effect name is flashed.
        if (showLabel)
            {
            
            if (EffectThumbnailAdapter.isPro(effectId))
            {
                showBannerPro();
            }
            
            setLabel(EffectThumbnailAdapter.label(effectId));
            
        }
    }
    
    /**
     * Shows the label with its animation and hides it again when the animation ends.
     */
    private void setLabel(String label)
    {
        findViewById(R.id.label).setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(PhotoBaseActivity.this, R.anim.effect_label);
        ((MyTextView)findViewById(R.id.label)).setText(label);
        findViewById(R.id.label).setAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            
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
    
    /**
     * Returns early while an animation is still attached, so repeated pro picks do not restart it.
     * After the scale animation ends, a task hides the banner 2000 ms later unless an animation is
     * attached again by then.
     */
    private void showBannerPro()
    {
        if (findViewById(R.id.bannerPro).getAnimation()!=null)
            return;
        
        Animation a = AnimationUtils.loadAnimation(this, R.anim.ad_scale);
        findViewById(R.id.bannerPro).setVisibility(View.VISIBLE);
        findViewById(R.id.bannerPro).startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) 
            {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) 
            {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) 
            {
                TimerTask tt = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() 
                            {
                                if (findViewById(R.id.bannerPro).getAnimation()==null)
                                {
                                    findViewById(R.id.bannerPro).setVisibility(View.GONE);
                                }
                            }
                        });
                        
                    }
                };
                
                // The screen may have closed, and cancelled mTimer, before the animation ended.
                if (!isDestroyed())
                    mTimer.schedule(tt,2000);
            }
        });
    }
    
    /**
     * Ads load only in the free build, on screens taller than 320 pixels, and when Google Play
     * services report SUCCESS.
     */
    private void initAds()
    {
        if (!Config.isPro && getResources().getDisplayMetrics().heightPixels>320) 
        {
            int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (check==com.google.android.gms.common.ConnectionResult.SUCCESS)
            {
                View v = MyAdView.createAdBanner(this,"YOUR_BANNER_AD_UNIT_ID");
                
                if (v!=null)
                {
                    ((LinearLayout)findViewById(R.id.adLayout)).addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                
                // The count is stored under inter_ad and committed before the check, so it carries
                // across launches and the interstitial appears at visits 5, 10, 15 and so on.
                SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
                int visits=prefs.getInt("inter_ad", 0);
                SharedPreferences.Editor edit=prefs.edit();
                visits++;
                edit.putInt("inter_ad",visits);
                edit.commit();
                // show an interstitial on every fifth visit
                if (visits%5==0)
                {
                    MyAdView.createAdInterstitial(this,"YOUR_INTERSTITIAL_AD_UNIT_ID");
                }
            }
        }
    }
}
