/*
 * A grid of fixed app thumbnails that, on a tap, builds a market view intent for the matching
 * package and hands it to a registered listener instead of starting it. Both constructors call
 * init, which installs the thumbnail adapter and the click handling. The adapter's positions index
 * THUMBNAIL_ID and PACKAGE_ID in parallel, so the two arrays must keep the same length and order.
 */
package com.pellevan.xnblackcambase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pellevan.xnblackcam.R;

public class AdListView extends GridView {

    /**
     * Interface that receives the market intent when an entry is clicked.
     */	
	public interface OnActionClickListener {
		/**
		 * Receives the package ID together with the ready intent, and the caller decides whether
		 * and how to start it.
		 */
		public void onStartIntent(String package_id, Intent intent);
	}
	private OnActionClickListener mOnActionClickListener;	
	
    /**
     * Thumbnail resources, in the same order as the package IDs
     */
	private final int[] THUMBNAIL_ID = {
			R.drawable.ad_gifme,
			R.drawable.ad_xninstant,
			R.drawable.ad_xnretro,
			R.drawable.ad_xnsketch,
			R.drawable.ad_xnbooth,
			R.drawable.ad_xnexpress
	};
	
	/**
	 * Entry i must pair with entry i of THUMBNAIL_ID, since a click looks up this array by adapter
	 * position, and the adapter's count comes from THUMBNAIL_ID.
	 */
	private final String[] PACKAGE_ID = {
			"com.pellevan.XnGif",
			"com.pellevan.XnInstant",
			"com.pellevan.XnRetro",
			"com.pellevan.XnSketch",
			"com.pellevan.XnBooth",
			"com.pellevan.XnExpress"
	};
	
	public AdListView(Context context) {
		super(context);
		init();
	}

	public AdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init(){
		setAdapter(new AdThumbnailAdapter(getContext()));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id){
				Uri uri = Uri.parse("market://details?id=" + PACKAGE_ID[position]);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
				// With no listener registered, the tap does nothing.
				if(goToMarket != null && mOnActionClickListener != null)
					mOnActionClickListener.onStartIntent(PACKAGE_ID[position], goToMarket);
			}
		});
		
		setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3){				
			}
						
			public void onNothingSelected(AdapterView<?> arg0) {}			
		});
	}
	
	/**
	 * Until a listener is set here, taps on thumbnails are dropped.
	 */
	public void setOnActionClickListener(OnActionClickListener listener){
        mOnActionClickListener = listener;
    }    
	
	public class AdThumbnailAdapter extends BaseAdapter{
		private Context mContext;		

		public AdThumbnailAdapter(Context c){
			mContext = c;
		}

		/**
		 * The cell count comes from the thumbnail array alone, so PACKAGE_ID needs at least this
		 * many entries or a click on a late cell throws.
		 */
		public int getCount(){
			return THUMBNAIL_ID.length;
		}		

		public Object getItem(int position){
			return null;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = LayoutInflater.from(mContext);
            View rowView;

            // Reuses a recycled cell and inflates a new one only when the grid offers none.
            if (convertView == null)
                rowView = inflater.inflate(R.layout.ad_layout_item, parent, false);
            else
                rowView = convertView;

            // Any failure while finding or filling the thumbnail view is swallowed, and the cell
            // is returned without an image.
            try {
                ImageView thumb = (ImageView)rowView.findViewById(R.id.thumb);
                thumb.setImageResource(THUMBNAIL_ID[position]);
            }catch(final Exception ex) { ; }
            return rowView;					
		}
	}
}
