/*
 * Supplies one thumbnail per photo effect to an adapter view. Four arrays run in parallel by
 * position: THUMBNAIL_ID, LOOKUP_ID, LOOKUP_SHORT_NAME and LOOKUP_NAME. Position 0 stands for no
 * effect, with lookup 0 and the name "None". getView builds a fresh bitmap for each request: the
 * thumbnail cropped to a circle, a badge on effects flagged by isPro, a mark on the current
 * position and the effect's short name in the middle. Changing the current index calls
 * notifyDataSetChanged so the thumbnails are rebuilt.
 */
package com.pellevan.xnblackcambase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pellevan.xnblackcam.Config;
import com.pellevan.xnblackcam.R;

public class EffectThumbnailAdapter extends BaseAdapter {
	private Context mContext;
	private Typeface mTypeFace;
	/**
	 * -1 marks no position as current.
	 */
	private int mCurrentIndex = -1;

	/**
	 * Thumbnail images in effect order; its length sets the item count.
	 */
	private static final int[] THUMBNAIL_ID = {
			R.drawable.thumb, 
			R.drawable.thumb_classic, 
			R.drawable.thumb_vintage,
			R.drawable.thumb_vintage_deep, 
			R.drawable.thumb_noir, 
			R.drawable.thumb_flare,
			R.drawable.thumb_gleam, 
			R.drawable.thumb_hard_boiled,
			R.drawable.thumb_low_contrast, 
			R.drawable.thumb_mid_contrast,
			R.drawable.thumb_high_contrast, 
			R.drawable.thumb_selenium,
			R.drawable.thumb_platinium, 
			R.drawable.thumb_intense,
			R.drawable.thumb_light, 
			R.drawable.thumb_shadow, 
			R.drawable.thumb_soft,
			R.drawable.thumb_red, 
			R.drawable.thumb_orange, 
			R.drawable.thumb_yellow,
			R.drawable.thumb_green, 
			R.drawable.thumb_blue, 
			R.drawable.thumb_gotham,
			R.drawable.thumb_inkwell, 
			R.drawable.thumb_fade1, 
			R.drawable.thumb_fade2,
			R.drawable.thumb_cold, 
			R.drawable.thumb_standard,
			R.drawable.thumb_xnexpress_4,
			R.drawable.thumb_link,
			R.drawable.thumb_infrared,	
	};

	/**
	 * Position 0 holds 0 instead of a resource id, matching the plain thumbnail and the "None"
	 * name.
	 */
	public final static int[] LOOKUP_ID = {
			0,
			R.drawable.lookup_classic,
			R.drawable.lookup_vintage,
			R.drawable.lookup_vintage_deep,
			R.drawable.lookup_noir,
			R.drawable.lookup_flare,
			R.drawable.lookup_gleam,
			R.drawable.lookup_hard_boiled,
			R.drawable.lookup_low_contrast,
			R.drawable.lookup_mid_contrast,
			R.drawable.lookup_high_contrast,
			R.drawable.lookup_selenium,
			R.drawable.lookup_platinium,
			R.drawable.lookup_intense,
			R.drawable.lookup_light,
			R.drawable.lookup_shadow,
			R.drawable.lookup_soft,
			R.drawable.lookup_red,
			R.drawable.lookup_orange,
			R.drawable.lookup_yellow,
			R.drawable.lookup_green,
			R.drawable.lookup_blue,
			R.drawable.lookup_gotham,
			R.drawable.lookup_inkwell,
			R.drawable.lookup_fade1,
			R.drawable.lookup_fade2,
			R.drawable.lookup_cold,
			R.drawable.lookup_standard,
			R.drawable.lookup_xnexpress_4,
			R.drawable.lookup_link,
			R.drawable.lookup_infrared,
	};
	
	/**
	 * Labels drawn on the thumbnails; the empty first entry leaves the plain thumbnail unlabelled.
	 */
	public final static String[] LOOKUP_SHORT_NAME = {
		"",
		"Classic",
		"Vintage",
		"Vintage deep",
		"Noir",
		"Flare",
		"Gleam",
		"Hard boiled",
		"Low contrast",
		"Mid contrast",
		"High contrast",
		"Selenium",
		"Platinum",
		"Intense", 		
		"Light",
		"Shadow", 
		"Soft",
		"Red", 
		"Orange",
		"Yellow", 
		"Green",
		"Blue",
		"Gotham", 
		"Inkwell", 
		"Fade 1",
		"Fade 2", 
		"Cold", 
		"Standard", 
		"Express", 
		"Link", 
		"Infrared",
	};

	/**
	 * Full names used by label(), where position 0 reads "None".
	 */
	public final static String[] LOOKUP_NAME = {
		"None",
		"Classic",
		"Vintage",
		"Vintage deep",
		"Noir",
		"Flare",
		"Gleam",
		"Hard boiled",
		"Low contrast",
		"Mid contrast",
		"High contrast",
		"Selenium",
		"Platinum",
		"Intense", 		
		"Light",
		"Shadow", 
		"Soft",
		"Red", 
		"Orange",
		"Yellow", 
		"Green",
		"Blue",
		"Gotham", 
		"Inkwell", 
		"Fade 1",
		"Fade 2", 
		"Cold", 
		"Standard", 
		"Express", 
		"Link", 
		"Infrared",
	};
	public static boolean isPro(int pos) {
		// When Config.isPro is false, only positions 3, 5, 6, 7 and 12 (Vintage deep, Flare,
		// Gleam, Hard boiled and Platinum) are flagged. When it is true, every position returns
		// false.
		if (!Config.isPro && (pos == 3 || pos == 5 || pos == 6 || pos == 7 || pos == 12))
			return true;
		return false;
	}

	public static String label(int index)
	{
		// The index must lie inside the name array, or an ArrayIndexOutOfBoundsException is
		// thrown.
		return LOOKUP_NAME[index].toUpperCase();
	}
	
	public static int count(){
		return THUMBNAIL_ID.length ;
	}

	// Constructor
	public EffectThumbnailAdapter(Context c) {
		mContext = c;
		mTypeFace = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Bold.ttf");
	}

	@Override
	public int getCount() {
		return THUMBNAIL_ID.length;
	}

	@Override
	public Object getItem(int position) {
		// Items are identified only by position, so no item object is returned.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	int currentIndex(){
		return mCurrentIndex;
	}

	void setCurrentIndex(int index){
		// Setting the same index again causes no redraw.
		if ( index != mCurrentIndex ) {
			mCurrentIndex = index;
			notifyDataSetChanged();
		}
	}

	public Bitmap processThumbnail(int index, boolean is_current)
	{
		// The source can decode as null; the next call then throws, the catch below handles it,
		// and null is returned.
		Bitmap src = BitmapFactory.decodeResource(mContext.getResources(), THUMBNAIL_ID[index]);

		try {
			// The output is 16 pixels larger than the source, which is drawn at offset 8: a 200 x
			// 200 thumbnail gives 216 x 216 with an 8-pixel rim.
			Bitmap output = Bitmap.createBitmap(src.getWidth() + 16, src.getHeight() + 16,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect srect = new Rect(0, 0, src.getWidth(), src.getHeight());
			final Rect drect = new Rect(8, 8, src.getWidth() + 8, src.getHeight() + 8);

			final float roundPx = src.getWidth() / 16;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// A grey disc with a radius of half the source width. SRC_IN then keeps the thumbnail
			// only where the disc was drawn, which crops it to a circle.
			canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, src.getWidth() / 2,
					paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, srect, drect, paint);

			// Normal blending again, so the badge, the mark and the text draw on top of the
			// circle.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

			if (isPro(index) && src != null) {
				try {
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);

					Bitmap b = BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.thumb_pro);
					// The badge keeps its own size and sits in the top-right corner.
					Rect irect = new Rect(output.getWidth() - b.getWidth(), 0,
							output.getWidth(), b.getHeight());
					canvas.drawBitmap(b, null, irect, paint);
				} catch (Exception e) {
				}
			}
			if (is_current) {
				try {
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);

					Bitmap b = BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.thumb_selected);
					
					// The selection mark is centred horizontally on the bottom edge.
					Rect irect = new Rect(output.getWidth()/2 - b.getWidth()/2, output.getHeight() - b.getHeight()
							,output.getWidth()/2 + b.getWidth()/2, output.getHeight());
					canvas.drawBitmap(b, null, irect, paint);
				} catch (Exception e) {
				}
			}

			paint.setTypeface(mTypeFace); // use solid ttf
			paint.setColor(Color.WHITE);
			// The text size scales with the source width, using integer division: 200 / 9 gives
			// 22.
			paint.setTextSize(src.getWidth() / 9);
			final Rect bounds = new Rect();

			String txt = LOOKUP_SHORT_NAME[index].toUpperCase();

			paint.getTextBounds(txt, 0, txt.length(), bounds);
			// Centred horizontally, with the baseline half the text height below the middle.
			int x = (output.getWidth() - bounds.width()) / 2;
			int y = output.getHeight() / 2 + bounds.height() / 2;
			canvas.drawText(txt, x, y, paint);
			// The source is released once it has been copied into the output.
			src.recycle();

			return output;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}

		// Reached only on an exception or out of memory; the undecorated source, possibly null, is
		// returned instead.
		return src;
	}
	
	// Returns the thumbnail view for the given position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, but a new bitmap is still built on every call.
		View view = convertView;
		// Get LayoutInflater for future use
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// If there is no instance yet
		if (view == null) {
			// Inflate thumbnail item in our custom adapter view
			view = inflater.inflate(R.layout.thumbnail_item, parent, false);
		}

		try {
			ImageView image = (ImageView) view.findViewById(R.id.thumb);

			boolean is_current = false;
			if ( position == mCurrentIndex )
				is_current = true;
			// Only the position equal to mCurrentIndex gets the selection mark.
			final Bitmap bmp = processThumbnail(position, is_current);
			image.setImageBitmap(bmp);

		} catch (Exception e) {
		}

		return view;
	}

}
