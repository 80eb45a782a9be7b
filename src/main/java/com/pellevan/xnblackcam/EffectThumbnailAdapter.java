/*
 * Builds and draws the list of colour filters offered to the user. Four parallel arrays describe
 * every filter by position. init turns the saved filter order and on/off states into one static
 * list, read by both the static accessors and the adapter; entry 0 is always None. getView draws
 * each entry through processThumbnail, which crops the thumbnail to a circle, adds badges and
 * writes the name on it. setCurrentIndex marks the selected row and redraws the list.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

import java.util.ArrayList;

public class EffectThumbnailAdapter extends BaseAdapter {
	/**
	 * THUMBNAIL_ID, LOOKUP_ID, LOOKUP_SHORT_NAME and LOOKUP_NAME must stay the same length and
	 * order, because init uses one index t into all of them.
	 */
	static final public int[] THUMBNAIL_ID = new int[] {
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
			R.drawable.thumb_infrared };

	/**
	 * Entry 0 pairs with None and holds 0 instead of a drawable id.
	 */
	static final public int[] LOOKUP_ID = new int[] {
			0x00,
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
			R.drawable.lookup_infrared
	};

	static final public String[] LOOKUP_SHORT_NAME = new String[] {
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
			"Infrared"
	};

	static final public String[] LOOKUP_NAME = new String[] {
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
			"Infrared"
	};

	private Context mContext;
	private Typeface mTypeFace;
	/**
	 * -1 matches no position, so no row starts out selected.
	 */
	private int mCurrentIndex = -1;

	class Filter {
		String name;
		int lookup;
		int thumbnail;
		int index;
		boolean isPro;
		/**
		 * index keeps the filter's position in the static arrays, which differs from its list
		 * position once filters are hidden or reordered.
		 */
		Filter(String pName, int pLookup, int pThumbnail, int pIndex) {
			this.name = pName;
			this.lookup = pLookup;
			this.thumbnail = pThumbnail;
			this.index = pIndex;
			this.isPro = false;
		}
	}
	/**
	 * Because this list is static, every adapter instance and the static accessors share it, and
	 * each init replaces it for all of them.
	 */
	static ArrayList<Filter> mFilterList;

	public EffectThumbnailAdapter(Context context) {
		super();
		mContext = context;
		this.mTypeFace = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Bold.ttf");
		init(mContext);
	}

	/**
	 * filterStates is read in step with filterNames, so it must be at least as long. Names match
	 * LOOKUP_NAME ignoring case; unmatched names are skipped, and a name listed twice is added
	 * twice. Example: names [Noir, Flare] with states [true, true] give None, Noir (index 4) and
	 * Flare (index 5, pro).
	 */
	public void init(Context context) {
		String[] filterNames = SettingsHelper.loadFilterNames(context);
		String[] filterStates = SettingsHelper.loadFilterStates(filterNames, context);
		mFilterList = new ArrayList<>();
		mFilterList.add(new Filter(LOOKUP_NAME[0], LOOKUP_ID[0], THUMBNAIL_ID[0], 0));
		int i, t;
		for(i=0; i < filterNames.length; i++) {
			for(t=0; t < LOOKUP_NAME.length; t++) {
				if(LOOKUP_NAME[t].equalsIgnoreCase(filterNames[i])) {
					if(filterStates[i].equalsIgnoreCase("true")) {
						Filter filter = new Filter(LOOKUP_NAME[t], LOOKUP_ID[t], THUMBNAIL_ID[t], t);
						// Positions 3, 5, 6, 7 and 12 are Vintage deep, Flare, Gleam, Hard boiled
						// and Platinum, and these are marked as pro.
						if (t==3 || t==5 || t==6 || t==7 || t==12) {
							filter.isPro = true;
						}
						mFilterList.add(filter);
					}
					break;
				}
			}
		}
	}

	/**
	 * A filter counts as locked only for non-pro users at a valid position. Positions past the end
	 * return false here, while the other accessors throw.
	 */
	static public boolean isPro(int position) {
		if(Config.isPro) {
			return false;
		}
		if(position >= mFilterList.size()) {
			return false;
		}
		return mFilterList.get(position).isPro;
	}

	static public String label(int position) {
		return mFilterList.get(position).name;
	}

	static public int lookup(int position) {
		return mFilterList.get(position).lookup;
	}

	static public int index(int position) {
		return mFilterList.get(position).index;
	}

	static public int count() {
		return mFilterList.size();
	}

	@Override
	public int getCount() {
		return mFilterList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	int currentIndex() {
		return mCurrentIndex;
	}

	/**
	 * notifyDataSetChanged runs only on a real change, and it redraws the visible rows so that
	 * both the old and the new selection update.
	 */
	void setCurrentIndex(int current) {
		if (current != mCurrentIndex) {
			mCurrentIndex = current;
			notifyDataSetChanged();
		}
	}

	/**
	 * Example with a 120x120 thumbnail: the output is 136x136, and a circle of radius 60 is drawn
	 * at (68, 68). The thumbnail is drawn at 8..128, and SRC_IN keeps only the part inside the
	 * circle, leaving a transparent margin.
	 */
	public Bitmap processThumbnail(int position, boolean selected) {
		Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(),
				mFilterList.get(position).thumbnail);
		try {
			int margin = 8;
			Bitmap out = Bitmap.createBitmap(thumb.getWidth() + margin * 2, thumb.getHeight() + margin * 2,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);

			Paint paint = new Paint();
			final Rect srcRect = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
			final Rect dstRect = new Rect(margin, margin, thumb.getWidth() + margin, thumb.getHeight() + margin);

			int border = thumb.getWidth() / 16;

			paint.setAntiAlias(true);
			canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
			paint.setColor(0xFF424242);
			canvas.drawCircle(out.getWidth() / 2, out.getHeight() / 2,
					thumb.getWidth() / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(thumb, srcRect, dstRect, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

			// The pro badge sits in the top-right corner at its own size; the selection marker is
			// centred on the bottom edge.
			if (isPro(position) && thumb != null) {
				try {
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);

					Bitmap bitmap = BitmapFactory.decodeResource(
							mContext.getResources(),
							R.drawable.thumb_pro);
					final Rect dstRectPro = new Rect((out.getWidth() - bitmap.getWidth()), 0, out.getWidth(), bitmap.getHeight());
					canvas.drawBitmap(bitmap, null, dstRectPro, paint);
				} catch (Exception e) {
				}
			}

			if (selected) {
				try {
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);

					Bitmap bitmap = BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.thumb_selected);
					final Rect dstRectSel = new Rect((out.getWidth() / 2)
							- (bitmap.getWidth() / 2), (out.getHeight() - bitmap
							.getHeight()), (out.getWidth() / 2)
							+ (bitmap.getWidth() / 2), out.getHeight());
					canvas.drawBitmap(bitmap, null, dstRectSel, paint);
				} catch (Exception e) {
				}
			}

			paint.setTypeface(mTypeFace);
			paint.setColor(0xFFFFFFFF);
			// The text size is a ninth of the width (13 for 120 px). x centres the measured text,
			// and y puts the baseline half the text height below the middle.
			paint.setTextSize(thumb.getWidth() / 9);
			Rect bounds = new Rect();
			String text = label(position).toUpperCase();
			paint.getTextBounds(text, 0, text.length(), bounds);
            int x = (out.getWidth() - bounds.width())/2;
			int y = out.getHeight()/2 + bounds.height()/2;
			canvas.drawText(text, x, y, paint);

			// The source is recycled only after a successful composition; on any exception or
			// OutOfMemoryError the plain thumbnail is returned without badges or label.
			thumb.recycle();
			return out;
		} catch (OutOfMemoryError ex) {
			return thumb;
		} catch (Exception e) {
			return thumb;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		LayoutInflater inflater;
		if (row == null) {
			inflater = LayoutInflater.from(mContext);
			row = inflater.inflate(R.layout.thumbnail_item, parent, false);
		}
		try {
			((ImageView) row.findViewById(R.id.thumb))
					.setImageBitmap(processThumbnail(position, position==mCurrentIndex));
		} catch (Exception e) {
		}

		return row;
	}
}
