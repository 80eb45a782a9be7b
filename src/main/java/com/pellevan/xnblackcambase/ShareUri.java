/*
 * Fills a row of up to nine share buttons in the activity's layout with the sharing targets found
 * on the device, then sends an image Uri to the target the user taps. At construction
 * availableShare asks the PackageManager which activities accept an image/jpeg ACTION_SEND, and
 * maps a slot constant to a ShareItem for each known kind of app it recognizes.
 * initializeShareView then walks a fixed order of slots through setShareItem, which fills the next
 * free button and hides the rest. A tap either goes to a registered OnShareListener or calls
 * shareFile on the Uri set by setUri, so setUri must be called before a tap if no listener is set.
 */
package com.pellevan.xnblackcambase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pellevan.xnblackcam.AnalyticsHelper;
import com.pellevan.xnblackcam.R;

public class ShareUri
{
  /**
   * Slot keys for the map built by availableShare. They decide which button is offered, and they
   * are separate from the button order, which initializeShareView sets.
   */
  private static final int SHARE_SAVE    = 0;
  private static final int SHARE_SEND    = 1;
  private static final int SHARE_EMAIL   = 2;
  private static final int SHARE_FACEBOOK = 3;
  private static final int SHARE_TWITTER = 4;
  private static final int SHARE_TUMBLR = 5;
  private static final int SHARE_FLICKR = 6;
  private static final int SHARE_INSTAGRAM = 7;
  private static final int SHARE_EYEEM = 8;
  private static final int SHARE_OPENIN = 9;

  /**
   * The nine button views, filled from the first one on. Targets that are not found do not leave
   * gaps, and buttons left unused are hidden.
   */
  private static final int[] mShareId = {R.id.icon1, R.id.icon2, R.id.icon3,
                                        R.id.icon4, R.id.icon5, 
                                        R.id.icon6, R.id.icon7, 
                                        R.id.icon8, R.id.icon9
                                        };
  private Activity mActivity;
  private OnShareListener mOnShareListener;
  
  private String mAppName;
  private String mTag;
  private Uri mUri;
  
  /**
   * Builds the buttons at once, so the activity's content view holding icon1 to icon9 must already
   * be set.
   */
  public ShareUri(Activity activity)
  {
    mActivity = activity;
    initializeShareView(false);
  }

  public ShareUri(Activity activity, boolean use_save)
  {
    mActivity = activity;
    initializeShareView(use_save);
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
   * Returns a map from slot key to the keyword that shareFile later matches against package or
   * activity names. SHARE_SEND is always present, and each installed activity is checked against
   * an else-if chain, so only the first keyword it matches counts. Gmail replaces any earlier
   * "mail" entry, while "mail" is added only when no email entry exists yet. For example, a device
   * with Gmail and another mail app still gets the "gmail" keyword.
   */
  private Map<Integer, ShareItem> availableShare()
  {
      final Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("image/jpeg");
      
      Map<Integer, ShareItem> m = new HashMap<Integer, ShareItem>();
      
      m.put(SHARE_SEND, new ShareItem("send"));
      
      final PackageManager pm = mActivity.getPackageManager();
      final List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
      if(!activityList.isEmpty())
      {
          for (final ResolveInfo app : activityList)
          {
            final Intent targetedShare = new Intent(Intent.ACTION_SEND);
            targetedShare.setType("image/jpeg");
            if (app.activityInfo.packageName.toLowerCase().contains("android.gm"))
            	m.put(SHARE_EMAIL, new ShareItem("gmail"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("eyeem"))
              	m.put(SHARE_EYEEM, new ShareItem("eyeem"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("mail") && 
            	!m.containsKey(SHARE_EMAIL))
            	m.put(SHARE_EMAIL, new ShareItem("mail"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("face"))
              	m.put(SHARE_FACEBOOK, new ShareItem("face"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("twi") ||
            	app.activityInfo.name.toLowerCase().contains("twi"))
              	m.put(SHARE_TWITTER, new ShareItem("twi"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("tumblr"))
              	m.put(SHARE_TUMBLR, new ShareItem("tumblr"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("flickr"))
              	m.put(SHARE_FLICKR, new ShareItem("flickr"));
            else
            if (app.activityInfo.packageName.toLowerCase().contains("instagram"))
              	m.put(SHARE_INSTAGRAM, new ShareItem("instagram"));            
          }
      }
      
      return m;
  }

  @SuppressLint("DefaultLocale") 
  private void share(String selected, Uri uri)
  {
	  AnalyticsHelper.sendEvent(mActivity, "UX", selected);

	  if (selected.equals("send")) {
          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("image/jpeg");
          sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
          sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
          sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
          mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));         		  
	  }
	  else {
      
	      List<Intent> targetedShareIntents = new ArrayList<Intent>();
	      
	      final Intent share = new Intent(Intent.ACTION_SEND);
	      share.setType("image/jpeg");
	      final PackageManager pm = mActivity.getPackageManager();
	      final List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
	      if(!activityList.isEmpty())
	      {
	        for (final ResolveInfo app : activityList)
	        {
	          final Intent targetedShare = new Intent(Intent.ACTION_SEND);
	          targetedShare.setType("image/jpeg");
	          
	          if (app.activityInfo.packageName.contains(selected) ||
	              app.activityInfo.name.toLowerCase().contains(selected)) 
	          {
	              // send file with EXTRA_STREAM / see android.intent.action.SEND documentation
	    	      targetedShare.putExtra(Intent.EXTRA_TEXT, mTag+" #pellevan");
	    	      targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
	    	      targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
	    	      targetedShare.setPackage(app.activityInfo.packageName);
	    	      targetedShareIntents.add(targetedShare);
	          }
	        }
	        if(targetedShareIntents.size() != 0)
	        {
	        	Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
	            mActivity.startActivity(chooserIntent);
	        }
	      }
	  } 
  }
  
  /**
   * Fills button number idx for slot id when that slot was found, or always for SAVE and OPENIN,
   * and returns the next free index. A slot that was not found returns idx unchanged, so the next
   * target takes the same button, and an idx past the last button returns 9, so nothing more is
   * placed.
   */
  private int setShareItem(final Map<Integer, ShareItem> m, final int id, int idx, int id_drawable, int id_string) {
	  if (idx>=mShareId.length)
		  return mShareId.length;
	  
	  final int id_button = mShareId[idx];

	  // The save and open-in buttons do not depend on the device's apps, so they are shown even
	  // though availableShare never adds them to the map.
	  if (m.containsKey(id) || id==SHARE_SAVE || id==SHARE_OPENIN) {
		  idx++;
          mActivity.findViewById(id_button).setVisibility(View.VISIBLE);
          
          Drawable d = mActivity.getResources().getDrawable(id_drawable);
          ((TextView)mActivity.findViewById(id_button)).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);  
          ((TextView)mActivity.findViewById(id_button)).setText(id_string);
          
          // The save button reports "save" and the open-in button reports "send". Other buttons
          // report their ShareItem keyword, such as "twi" or "instagram", which shareFile matches
          // against app names.
          if (id==SHARE_SAVE)
        	  mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener()
        	  {        	  
        		  @Override public void onClick(View v)
        		  {
        			  if (mOnShareListener!=null)
        				  mOnShareListener.OnShare("save");
        			  else
        				  shareOn("save");
        		  }
        	  });
          else
          if (id==SHARE_OPENIN) {
        	  mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener()
        	  {        	  
        		  @Override public void onClick(View v)
        		  {
        			  if (mOnShareListener!=null)
        				  mOnShareListener.OnShare("send");
        			  else
        				  shareOn("send");
        		  }
        	  });        	  
          }
          else {
              mActivity.findViewById(id_button).setOnClickListener(new View.OnClickListener()
        	  {        	  
        		  @Override public void onClick(View v)
        		  {
        			  if (mOnShareListener!=null)
        				  mOnShareListener.OnShare(m.get(id).name());
        			  else
        				  shareOn(m.get(id).name());
        		  }
        	  });
          }
	  }
	  
	  return idx;
  }
  
  /**
   * Does nothing when uri is null. "save" only shows a toast with the path and does not write the
   * image, and "send" opens the system chooser for any app that accepts an image/jpeg ACTION_SEND.
   * Any other keyword is matched against each such activity: its package name as it stands, or its
   * activity class name in lower case. Each match becomes an intent pinned to that package.
   */
  public void shareFile(String selected, Uri uri) {
      if(uri != null) {
          if (selected.equals("save")) {
             Toast.makeText(mActivity, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
          }
          else
          if (selected.equals("send")) {
              Intent sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("image/jpeg");
              sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by " + mAppName);
              sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
              sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
              mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));         		  
          }
          else {
              List<Intent> targetedShareIntents = new ArrayList<Intent>();
              
              final Intent share = new Intent(Intent.ACTION_SEND);
              share.setType("image/jpeg");
              final PackageManager pm = mActivity.getPackageManager();
              final List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
              if(!activityList.isEmpty())
              {
                for (final ResolveInfo app : activityList)
                {
                  final Intent targetedShare = new Intent(Intent.ACTION_SEND);
                  targetedShare.setType("image/jpeg");
                  
                  if (app.activityInfo.packageName.contains(selected) ||
                      app.activityInfo.name.toLowerCase().contains(selected))
                  {
                      // send file with EXTRA_STREAM / see android.intent.action.SEND documentation
                      targetedShare.putExtra(Intent.EXTRA_TEXT, mTag+" #pellevan");
                      targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited with " + mAppName);
                      targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                      targetedShare.setPackage(app.activityInfo.packageName);
                      targetedShareIntents.add(targetedShare);
                  }
                }
                // When nothing matched, no activity is started and the tap has no visible effect.
                if(targetedShareIntents.size() != 0)
                {
                    // A chooser needs one main intent, so the first match becomes that intent and
                    // the rest are passed as EXTRA_INITIAL_INTENTS. With a single match the
                    // chooser lists only that app.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                    mActivity.startActivity(chooserIntent);
                }
              }          
          }
      }
  }  
    
  /**
   * Uses the Uri from setUri, which is null until setUri is called, and in that case shareFile
   * does nothing.
   */
  private void shareOn(String selected) {
      shareFile(selected, mUri);
  }
  
  private void initializeShareView(boolean use_save)
  {
    // The empty click listener makes the backdrop clickable, so taps on it are consumed instead of
    // reaching the views underneath.
    if (mActivity.findViewById(R.id.backShare)!=null) {
       mActivity.findViewById(R.id.backShare).setOnClickListener(new View.OnClickListener() {         
                                       @Override public void onClick(View v) { }
                                      });    	
    }
    
    // The map is final because the click listeners created in setShareItem keep it in order to
    // look up each keyword when tapped.
    final Map<Integer, ShareItem> m = availableShare();
    int i = 0;
    
    // The save button, when used, always takes the first slot. Example: with use_save and only
    // Gmail and Instagram found, the buttons are save, email, Instagram and open-in on icon1 to
    // icon4, and icon5 to icon9 are hidden.
    if (use_save)
        i = setShareItem(m, SHARE_SAVE, i, R.drawable.btn_save, R.string.save_album);
    
    i = setShareItem(m, SHARE_EMAIL, i, R.drawable.btn_email, R.string.email);
    i = setShareItem(m, SHARE_FACEBOOK, i, R.drawable.btn_facebook, R.string.facebook);
    i = setShareItem(m, SHARE_INSTAGRAM, i, R.drawable.btn_instagram, R.string.instagram);
    i = setShareItem(m, SHARE_TWITTER, i, R.drawable.btn_twitter, R.string.twitter);
    i = setShareItem(m, SHARE_TUMBLR, i, R.drawable.btn_tumblr, R.string.tumblr);
    i = setShareItem(m, SHARE_FLICKR, i, R.drawable.btn_flickr, R.string.flickr);
    i = setShareItem(m, SHARE_OPENIN, i, R.drawable.btn_openin, R.string.openin);
    
    for (int j=i; j<mShareId.length; j++)
    	mActivity.findViewById(mShareId[j]).setVisibility(View.GONE);
  }
  
  @SuppressLint("DefaultLocale") 
  private class ShareItem
  {
    private String mName;
    
    ShareItem(String name)
    {
      mName = name;
    }
    
    String name() {
      return mName;
    }
  }
  
  /**
   * Receives the same selection strings as shareFile ("save", "send" or a keyword), letting the
   * host choose what to do instead of the default sharing.
   */
  public interface OnShareListener
  {
      public void OnShare(String selected);
  }
}
