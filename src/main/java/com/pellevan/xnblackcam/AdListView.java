/*
 * Shows a grid of thumbnail images from a fixed table and turns a tap on a cell into a view intent
 * for a market URI built from the matching package id. The grid's adapter reads the thumbnail
 * table by position, and the click handler reads the package table at that same position, so the
 * two tables must keep the same length and order. The intent is not started here. It is handed,
 * with its package id, to the listener the owner sets, and with no listener set a tap has no
 * effect.
 */
package com.pellevan.xnblackcam;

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

public class AdListView extends GridView {
    /**
     * Thumbnails in display order. Its length sets the grid's cell count, and entry i pairs with
     * PACKAGE_ID[i].
     */
    private final int[] THUMBNAIL_ID = {
            R.drawable.ad_gifme,
            R.drawable.ad_xninstant,
            R.drawable.ad_xnretro,
            R.drawable.ad_xnsketch,
            R.drawable.ad_xnbooth,
            R.drawable.ad_xnexpress,
    };
    /**
     * Package ids matched to THUMBNAIL_ID by index. A tap at position 2 reads the third entry
     * here.
     */
    private final String[] PACKAGE_ID = {
            "com.pellevan.XnGif",
            "com.pellevan.XnInstant",
            "com.pellevan.XnRetro",
            "com.pellevan.XnSketch",
            "com.pellevan.XnBooth",
            "com.pellevan.XnExpress",
    };
    /**
     * Receives each intent built from a tap. It stays null, so taps are dropped, until
     * setOnActionClickListener is called.
     */
    private OnActionClickListener mOnActionClickListener;

    public AdListView(Context context) {
        super(context);
        init();
    }

    public AdListView(Context context, AttributeSet atts) {
        super(context, atts);
        init();
    }

    /**
     * Both constructors run this, so the adapter and tap handling are in place however the view is
     * created.
     */
    public void init() {
        setAdapter(new AdThumbnailAdapter(getContext()));
        setOnItemClickListener((parent, view, position, id) ->
        {
            Uri uri = Uri.parse("market://details?id=" + PACKAGE_ID[position]);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
            if (goToMarket != null) {
                if (mOnActionClickListener != null)
                    mOnActionClickListener.onStartIntent(PACKAGE_ID[position], goToMarket);
            }
        });
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                    long selectedId) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        mOnActionClickListener = listener;
    }

    /**
     * Cell count is the thumbnail table's length and each item id is its position.
     */
    public class AdThumbnailAdapter extends BaseAdapter {
        private Context mContext;

        public AdThumbnailAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return THUMBNAIL_ID.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and otherwise inflates a new cell. Any exception
         * while finding or setting the image is swallowed, and the cell is returned unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView thumb;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ad_layout_item, parent, false);
            }
            try {
                thumb = convertView.findViewById(R.id.thumb);
                thumb.setImageResource(THUMBNAIL_ID[position]);
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    /**
     * Decides what to do with an intent built from a tapped cell, for example starting it.
     */
    public interface OnActionClickListener {
        void onStartIntent(String packageId, Intent intent);
    }
}
