/*
 * Builds a row of up to nine share buttons in an activity's layout and sends a saved JPEG to other
 * apps. At construction, availableShare asks the package manager which activities accept an
 * image/jpeg ACTION_SEND and sorts them into slot keys by substrings of their names.
 * initializeShareView then walks those keys in a fixed order, and setShareItem fills the next free
 * button for each key present. A tap either reports a target name to the OnShareListener or calls
 * shareFile with the Uri from setUri, and the resulting send intents use the strings from setText
 * in their subject and text.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUri {
    /**
     * Slot keys for the availability map; the order buttons are filled in comes from the call
     * sequence in initializeShareView, not from these values.
     */
    private static final int SHARE_SAVE = 0;
    private static final int SHARE_SEND = 1;
    private static final int SHARE_EMAIL = 2;
    private static final int SHARE_FACEBOOK = 3;
    private static final int SHARE_TWITTER = 4;
    private static final int SHARE_TUMBLR = 5;
    private static final int SHARE_FLICKR = 6;
    private static final int SHARE_INSTAGRAM = 7;
    private static final int SHARE_EYEEM = 8;
    private static final int SHARE_OPENIN = 9;

    /**
     * Button views filled in array order; its length of nine caps how many share items can be
     * shown.
     */
    private static final int[] mShareId = { R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5, R.id.icon6, R.id.icon7, R.id.icon8, R.id.icon9 };

    private Activity mActivity;
    private String mAppName;
    private String mTag;
    private Uri mUri;
    private OnShareListener mOnShareListener;

    public ShareUri(Activity activity){
        mActivity = activity;
        initializeShareView(false);
    }

    public ShareUri(Activity activity, boolean own){
        mActivity = activity;
        initializeShareView(own);
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setOnShareListener(OnShareListener listener) {
        mOnShareListener = listener;
    }

    public void setText(String app, String tag) {
        mAppName = app;
        mTag = tag;
    }

    /**
     * The SHARE_SEND key is always present, and other keys appear only if a matching activity is
     * installed. Because the checks form an else-if chain, each resolved activity fills at most
     * one key. A package containing "android.gm" replaces an earlier plain "mail" match for
     * SHARE_EMAIL, while a later "mail" match cannot replace it. The stored ShareItem name is the
     * substring that shareFile later matches.
     */
    private Map<Integer, ShareItem> availableShare() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        Map<Integer, ShareItem> result = new HashMap<>();
        result.put(SHARE_SEND, new ShareItem("send"));

        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("image/jpeg");

                if (info.activityInfo.packageName.toLowerCase().contains("android.gm"))  result.put(SHARE_EMAIL, new ShareItem("gmail"));
                else if (info.activityInfo.packageName.toLowerCase().contains("eyeem"))  result.put(SHARE_EYEEM, new ShareItem("eyeem"));
                else if (info.activityInfo.packageName.toLowerCase().contains("mail") && !result.containsKey(SHARE_EMAIL))   result.put(SHARE_EMAIL, new ShareItem("mail"));
                else if (info.activityInfo.packageName.toLowerCase().contains("face"))   result.put(SHARE_FACEBOOK, new ShareItem("face"));
                else if (info.activityInfo.packageName.toLowerCase().contains("twi") ||
                         info.activityInfo.name.toLowerCase().contains("twi")
                )   result.put(SHARE_TWITTER, new ShareItem("twi"));
                else if (info.activityInfo.packageName.toLowerCase().contains("tumblr"))   result.put(SHARE_TUMBLR, new ShareItem("tumblr"));
                else if (info.activityInfo.packageName.toLowerCase().contains("flickr"))   result.put(SHARE_FLICKR, new ShareItem("flickr"));
                else if (info.activityInfo.packageName.toLowerCase().contains("instagram"))   result.put(SHARE_INSTAGRAM, new ShareItem("instagram"));
            }
        }

        return result;
    }

    /**
     * Builds intents the same way shareFile does, but also logs a "UX" analytics event and has no
     * "save" case, so "save" goes into the targeted search.
     */
    private void share(String to, Uri uri) {
        // From API 24, file Uris cannot be handed to other apps, so the path is wrapped in a
        // content Uri from the FileProvider whose authority is this package name plus
        // ".fileprovider"; uri must therefore carry a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
        }

        AnalyticsHelper.sendEvent(mActivity, "UX", to);

        if (to.equals("send")) {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            mActivity.startActivity(Intent.createChooser(sendIntent, "Share via"));
            return;
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");

                if (info.activityInfo.packageName.contains(to) ||
                    info.activityInfo.name.toLowerCase().contains(to)
                    ) {
                    share.putExtra(Intent.EXTRA_TEXT, mTag + " #pellevan");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
                    share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    share.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(share);
                }
            }
            if (targetedShareIntents.size() == 0)
                return;

            // The first matching intent becomes the chooser's main target and the rest are passed
            // as extra initial intents, so every matching app appears in one chooser.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            mActivity.startActivity(chooserIntent);
        }
    }

    /**
     * Places one item in button slot last and returns the next free slot index; an item absent
     * from the map is skipped and last comes back unchanged. SHARE_SAVE and SHARE_OPENIN are
     * placed even though availableShare never adds them. Once all nine slots are used, it returns
     * mShareId.length without touching any view.
     */
    private int setShareItem(Map<Integer, ShareItem> result, int item, int last, int img, int title) {
        if (last >= mShareId.length)
            return mShareId.length;

        int id = mShareId[last];

        if (result.containsKey(item) || item == SHARE_SAVE || item == SHARE_OPENIN) {
            ++last;

            mActivity.findViewById(id).setVisibility(View.VISIBLE);
            Drawable top = mActivity.getResources().getDrawable(img);
            ((TextView) mActivity.findViewById(id)).setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            ((TextView) mActivity.findViewById(id)).setText(title);
            if (item == SHARE_SAVE) {
                mActivity.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    public void onClick (View v) {
                        if (mOnShareListener != null) {
                            mOnShareListener.OnShare("save");
                            return;
                        }

                        shareOn("save");
                    }
                });
            }
            else if (item == SHARE_OPENIN) {
                // The open-in button reports "send", which shareFile turns into the general
                // chooser rather than a targeted one.
                mActivity.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    public void onClick (View v) {
                        if (mOnShareListener != null) {
                            mOnShareListener.OnShare("send");
                            return;
                        }

                        shareOn("send");
                    }
                });
            }
            else {
                mActivity.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    public void onClick (View v) {
                        if (mOnShareListener != null) {
                            // The name is looked up at tap time from the captured map; the key
                            // exists because this branch was entered through containsKey.
                            mOnShareListener.OnShare(result.get(item).name());
                            return;
                        }

                        shareOn(result.get(item).name());
                    }
                });
            }
        }

        return last;
    }

    /**
     * Does nothing when uri is null. For "save" it only shows a toast with the path, since no
     * intent is needed. For "send" it opens the system chooser for any image handler, and any
     * other value is matched against installed activities. A target with no match returns without
     * showing anything.
     */
    public void shareFile(String shareTo, Uri uri) {

        if (uri != null) {
            if (shareTo.equals("save")) {
                Toast.makeText(mActivity, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
            }

            if (shareTo.equals("send")) {
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                mActivity.startActivity(Intent.createChooser(sendIntent, "Share via"));
                return;
            }

            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");

                    // The package name is compared as is, but the activity name in lower case; for
                    // example "face" matches a package whose name contains "face", or an activity
                    // whose lowercased name does.
                    if (info.activityInfo.packageName.contains(shareTo) ||
                            info.activityInfo.name.toLowerCase().contains(shareTo)
                            ) {
                        share.putExtra(Intent.EXTRA_TEXT, mTag + " #pellevan");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Edited with " + mAppName);
                        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        share.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(share);
                    }
                }
                if (targetedShareIntents.size() == 0)
                    return;

                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                mActivity.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Uses the Uri stored by setUri, so setUri must be called before a tap when no listener is
     * set.
     */
    private void shareOn(String shareTo) {
        shareFile(shareTo, mUri);
    }

    private void initializeShareView(boolean own) {
        // Setting a click listener makes the backdrop clickable, so taps on it are consumed
        // instead of reaching views behind it.
        if (mActivity.findViewById(R.id.backShare) != null) {
            mActivity.findViewById(R.id.backShare).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }

        // Example: with own false and only a "mail" app and a "face" package found, SHARE_EMAIL
        // takes slot 0, SHARE_FACEBOOK slot 1 and SHARE_OPENIN slot 2. last ends at 3, and slots 3
        // to 8 are hidden.
        int last = 0;
        Map<Integer, ShareItem> result = availableShare();

        if (own) {
            last = setShareItem(result, SHARE_SAVE, 0, R.drawable.btn_save, R.string.save_album);
        }
        last = setShareItem(result, SHARE_EMAIL, last, R.drawable.btn_email, R.string.email);
        last = setShareItem(result, SHARE_FACEBOOK, last, R.drawable.btn_facebook, R.string.facebook);
        last = setShareItem(result, SHARE_INSTAGRAM, last, R.drawable.btn_instagram, R.string.instagram);
        last = setShareItem(result, SHARE_TWITTER, last, R.drawable.btn_twitter, R.string.twitter);
        last = setShareItem(result, SHARE_TUMBLR, last, R.drawable.btn_tumblr, R.string.tumblr);
        last = setShareItem(result, SHARE_FLICKR, last, R.drawable.btn_flickr, R.string.flickr);
        last = setShareItem(result, SHARE_OPENIN, last, R.drawable.btn_openin, R.string.openin);

        for (int idx = last; idx < mShareId.length; ++idx) {
            mActivity.findViewById(mShareId[idx]).setVisibility(View.GONE);
        }
    }

    /**
     * Lets the caller handle a tap; the argument is a target name of the kind shareFile accepts.
     */
    public interface OnShareListener {
        void OnShare(String shareTo);
    }

    private class ShareItem {
        private String mName;

        ShareItem(String name) {
            mName = name;
        }

        String name() {
            return mName;
        }
    }
}
