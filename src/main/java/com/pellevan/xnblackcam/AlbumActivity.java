/*
 * Lists image files from the configured output folder in a grid, newest first, and opens a
 * swipeable pager over the same list when a cell is tapped, with share and delete actions for the
 * page shown. mFilenames is the one list that both the grid adapter and the pager adapter read,
 * and changeDirectory rebuilds it. mUri tracks the file of the current page, and delete and share
 * act on it. A FileObserver on the folder reposts each create, delete or move to the UI thread,
 * which rescans the folder, refreshes both adapters, recomputes mUri and closes the panels if the
 * list is now empty.
 */
package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AlbumActivity extends FragmentActivity {
    private static final String TAG = "AlbumActivity";
    /**
     * Paths built as folder path, separator, file name, for non-directory files whose name
     * contains "_bw", sorted newest modification first. Grid and pager positions index this list
     * directly.
     */
    private ArrayList<String> mFilenames = new ArrayList<String>();
    /**
     * Folder from the last successful scan, which refreshDirectory rescans.
     */
    private File mSelectedDir;
    /**
     * File of the current pager page, or null when the last position given to updateUri was out of
     * range.
     */
    private Uri mUri;
    private ShareUri mShare;
    private ImageAdapter mImageAdapter;
    /**
     * True from onPause to onResume, and refreshDirectory does nothing while it is set.
     */
    private boolean mDontRefresh = false;
    private int mSelectedItem = -1;
    /**
     * Watches mSelectedDir. changeDirectory replaces it, onPause stops it and onResume restarts
     * it.
     */
    private FileObserver mFileObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (SettingsHelper.isFullscreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.album);
        initImageLoader(getApplicationContext());
        // initUI must run before changeDirectory, because changeDirectory notifies mImageAdapter,
        // which initUI creates.
        initUI();
        initAds();
        // If the output folder is missing or unreadable, the list stays empty and no observer is
        // created.
        changeDirectory(new File(SettingsHelper.getOutputFolder(this)));
        mShare = new ShareUri(this);
        mShare.setText("BlackCam", "#BlackCamApp");

        AnalyticsHelper.setScreenName(this, "AlbumActivity");
        // The pager starts hidden until a grid cell is tapped.
        findViewById(R.id.pagerPanel).setVisibility(View.GONE);
    }

    private void initImageLoader(Context context) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDontRefresh = true;
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDontRefresh = false;
        if (mFileObserver != null) {
            mFileObserver.startWatching();
        }
    }

    /**
     * Back closes the share panel first, then the pager, and leaves the screen only when neither
     * is visible.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.sharePanel).getVisibility() == View.VISIBLE) {
            closeSharePanel();
            return;
        }
        if (findViewById(R.id.pagerPanel).getVisibility() == View.VISIBLE) {
            closePagerPanel();
            return;
        }
        super.onBackPressed();
    }

    private void closeSharePanel() {
        // hide panel
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll_out);
        findViewById(R.id.sharePanel).setVisibility(View.GONE);
        findViewById(R.id.sharePanel).startAnimation(anim);
        // fade out background
        anim = AnimationUtils.loadAnimation(this, R.anim.share_fade_out);
        findViewById(R.id.sharePanelBack).setVisibility(View.GONE);
        findViewById(R.id.sharePanelBack).startAnimation(anim);
    }

    /**
     * Also empties the pager adapter so its page fragments are dropped while the panel is hidden.
     */
    private void closePagerPanel() {
        // hide panel
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.pager_scroll_out);
        findViewById(R.id.pagerPanel).setVisibility(View.GONE);
        findViewById(R.id.pagerPanel).startAnimation(anim);
        cleanPager();
    }

    private void initUI() {
        // An empty click listener makes the panel consume taps, so taps on the open pager don't
        // fall through to the grid beneath it.
        findViewById(R.id.pagerPanel).setOnClickListener(view -> {});
        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a tap on a cell whose entry is gone after a rescan.
            if (position < mFilenames.size()) {
                // The adapter and mUri are set up before the panel becomes visible.
                initPager(position);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.pager_scroll_in);
                findViewById(R.id.pagerPanel).setVisibility(View.VISIBLE);
                findViewById(R.id.pagerPanel).startAnimation(anim);
            }
        });
        mImageAdapter = new ImageAdapter();
        gridView.setAdapter(mImageAdapter);
        findViewById(R.id.btnDone).setOnClickListener(view -> {
            this.finish();
        });
        findViewById(R.id.purchase_button).setOnClickListener(view -> {
            try {
                // If no installed app can handle the link, the failure is ignored and the button
                // does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(this)));
            } catch (ActivityNotFoundException anf) {
            }
        });
        findViewById(R.id.share_button).setOnClickListener(view -> {
            // unhide share panel
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll);
            findViewById(R.id.sharePanel).setVisibility(View.VISIBLE);
            findViewById(R.id.sharePanel).startAnimation(anim);
            // fade in background
            anim = AnimationUtils.loadAnimation(this, R.anim.share_fade_in);
            findViewById(R.id.sharePanelBack).setVisibility(View.VISIBLE);
            findViewById(R.id.sharePanelBack).startAnimation(anim);
        });
        findViewById(R.id.delete_button).setOnClickListener(view -> {
            // Captures the file shown when delete is tapped, so the dialog acts on that file even
            // if the page changes before the user confirms.
            final Uri uri = mUri;
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The media store row is removed only if the file delete succeeds. The row is
                    // matched by its DATA column equal to the file path.
                    if (new File(uri.getPath()).delete()) {
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?", new String[] {uri.getPath()});
                    }
                    ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
                    // Recomputes the URI for whichever item is now current. The list itself is
                    // rescanned, and the URI recomputed again, when the observer reports the delete.
                    updateUri(pager.getCurrentItem());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete this file")
                    .setPositiveButton("Delete", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        });
    }

    /**
     * Decodes to fit a square box whose side is the larger screen dimension. For example,
     * 1080x1920 gives a 1920x1920 box. A null bitmap leaves the image view as it was.
     */
    private void loadImage(Uri imageUri, ImageView imageView) {
        final int maxDim = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels,
                getBaseContext().getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = ImageTools.loadBitmap(this, imageUri, maxDim, maxDim);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void initAds() {
        // Pro builds hide the purchase button. Other builds add a banner only when the screen is
        // taller than 320 px and Play services report SUCCESS.
        if (Config.isPro) {
            if (findViewById(R.id.purchase_button) != null) {
                findViewById(R.id.purchase_button).setVisibility(View.GONE);
            }
        } else if (!Config.isPro && (getResources().getDisplayMetrics().heightPixels > 320)
                && GooglePlayServicesUtil
                        .isGooglePlayServicesAvailable(AlbumActivity.this) == ConnectionResult.SUCCESS) {
            View view = MyAdView.createAdBanner(this, "ca-app-pub-0000000000000000/0000000000");
            if (view != null)
                ((LinearLayout) findViewById(R.id.adLayout)).addView(view,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * On each failure path it returns early and leaves the previous list, folder and observer in
     * place.
     */
    private void changeDirectory(File dir) {
        if (dir == null) {
            debug("Could not change folder: dir was null");
            return;
        }
        if (!dir.isDirectory()) {
            debug("Could not change folder: dir is no directory");
            return;
        }
        final File[] files = dir.listFiles();
        if (files == null) {
            debug("Could not change folder: contents of dir were null");
            return;
        }
        // Sorts newest first. It returns the sign of the long difference instead of casting it to
        // int, which could overflow. If f2 is newer, diff is positive, so f1 sorts after f2.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long diff = f2.lastModified() - f1.lastModified();
                if (diff < 0)
                    return -1;
                else if (diff > 0)
                    return 1;
                else
                    return 0;
            }
        });
        mFilenames.clear();
        for (int i = 0; i < files.length; i++) {
            // Only files whose name contains "_bw" are listed. Subfolders and other files are
            // skipped.
            if (!files[i].isDirectory() && files[i].getName().contains("_bw")) {
                mFilenames.add(dir.getPath() + File.separator + files[i].getName());
            }
        }
        mSelectedDir = dir;
        // The grid is notified only after the list is fully rebuilt.
        mImageAdapter.notifyDataSetChanged();
        // Watches the directory for creates, deletes and moves so the grid and pager follow
        // changes made outside this screen. The previous observer stops, so only one watches.
        if (mFileObserver != null)
            mFileObserver.stopWatching();
        mFileObserver = createFileObserver(dir.getAbsolutePath());
        mFileObserver.startWatching();
        debug("Changed directory to %s", dir.getAbsolutePath());
    }

    /**
     * Runs in this order: rebuild the list, make the pager rebuild its pages, then recompute mUri
     * for the current page. Once the list is empty, both panels close.
     */
    private void refreshDirectory() {
        if (mSelectedDir != null && !mDontRefresh) {
            changeDirectory(mSelectedDir);
            ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
            if (pager.getAdapter() != null) {
                pager.getAdapter().notifyDataSetChanged();
                updateUri(pager.getCurrentItem());
            }
            if (mFilenames.size() == 0) {
                closeSharePanel();
                closePagerPanel();
            }
        }
    }

    private FileObserver createFileObserver(String path) {
        // Only entries added, removed or moved in or out of the folder trigger a refresh. Changes
        // to the contents of a file do not.
        return new FileObserver(path, FileObserver.DELETE | FileObserver.CREATE
                | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                // FileObserver calls onEvent on its own thread, so the refresh, which touches
                // views, is posted to the UI thread.
                debug("FileObserver received event %d", event);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDirectory();
                    }
                });
            }

        };
    }

    /**
     * Creates a fresh adapter on each open, because cleanPager leaves the previous one with a
     * count of zero.
     */
    private void initPager(int position) {
        // set adapter
        ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        // mUri is set directly, so it is right even if no page-selected event follows the
        // setCurrentItem below.
        updateUri(position);
        // listener for page change
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                updateUri(page);
            }
        });
        // go to current position
        pager.setCurrentItem(position);
    }

    /**
     * An out-of-range position sets mUri to null but leaves the share helper holding its previous
     * URI.
     */
    private void updateUri(int position) {
        if (position >= 0 && position < mFilenames.size()) {
            this.mUri = Uri.fromFile(new File(mFilenames.get(position)));
            mShare.setUri(mUri);
        } else {
            mUri = null;
        }
    }

    /**
     * Makes the adapter report zero pages, so the pager removes its fragments.
     */
    private void cleanPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
        if (pager.getAdapter() != null) {
            ((ImagePagerAdapter) pager.getAdapter()).clear();
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    private void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    static class ViewHolder {
        ImageView imageView; // thumbnail
        ProgressBar progressBar;
    }

    /**
     * Reads mFilenames live. Returning POSITION_NONE makes every notifyDataSetChanged rebuild all
     * pages, so a rescan that shifts positions shows the right files. Once cleared, it stays
     * empty.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private boolean mIsCleared = false;

        public ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void clear() {
            mIsCleared = true;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its file URI through fragment arguments.
            return new ImagePageFragment(Uri.fromFile(new File(mFilenames.get(position))));
        }

        @Override
        public int getCount() {
            return mIsCleared ? 0 : mFilenames.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * The class is static and has a no-argument constructor so the system can recreate it. The URI
     * lives in its arguments so it survives that recreation.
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
            // Read from the arguments, not from a field set by the constructor, so a recreated
            // fragment still finds its file.
            mUri = getArguments().getParcelable("uri");
            if (mUri != null) {
                ((AlbumActivity) getActivity()).loadImage(mUri, (ImageView) rootView.findViewById(R.id.image));
            }
            return rootView;
        }
    }

    /**
     * Grid adapter over mFilenames.
     */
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
        public View getView(int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Cell height is one third of the grid's width, and the image is decoded at one third
            // of the screen width, then center-cropped. For example, 1080 px gives 360x360 images.
            AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (parent.getWidth() / 3));
            view.setLayoutParams(layout);
            int imageWidth = AlbumActivity.this.getBaseContext().getResources()
                    .getDisplayMetrics().widthPixels / 3;
            // Loads the file asynchronously. The progress bar is hidden on both success and error,
            // and on error the error drawable is shown.
            Picasso.with(AlbumActivity.this).load("file://" + mFilenames.get(position))
                    .placeholder(R.drawable.ic_stub).error(R.drawable.ic_error)
                    .resize(imageWidth, imageWidth).centerCrop()
                    .into(holder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
            return view;
        }
    }
}
