/*
 * Shows a downloaded Picasso bitmap, scaled to a square of size × size pixels, either as the image
 * of an ImageView or as one compound drawable of a TextView. The constructor chosen decides the
 * mode: the ImageView constructors leave compoundLocation null, and onBitmapLoaded branches on
 * that null. The prepare and failure callbacks do nothing, so a failed load leaves the view as it
 * was.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ResizedPicassoTarget implements Target {

	private ImageView imageView = null;
	/**
	 * Edge length in pixels; the float constructor takes it as pixels, the int constructors take
	 * it as dp.
	 */
	private final int size;
	private final Resources resources;
	private TextView textView = null;
	private CompoundLocation compoundLocation = null;

	public enum CompoundLocation {
		LEFT, RIGHT, TOP, BOTTOM;
	}

	public ResizedPicassoTarget(Resources resources, ImageView imageView, float size) {
		this.resources = resources;
		this.imageView = imageView;
		// Truncated, not converted: a caller passing an int literal reaches the dp constructor
		// instead, so 48 becomes 96 px at density 2.0.
		this.size = (int) size;
	}
	
	public ResizedPicassoTarget(Resources resources, ImageView imageView, int size) {
		this.resources = resources;
		this.imageView = imageView;
		// Convert size from DP to PX
		this.size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.getDisplayMetrics());
	}

	public ResizedPicassoTarget(Resources resources, TextView textView, int size, CompoundLocation compoundLocation) {
		this.resources = resources;
		this.textView = textView;
		// Convert size from DP to PX
		this.size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.getDisplayMetrics());
		this.compoundLocation = compoundLocation;
	}

	@Override
	public void onPrepareLoad(Drawable arg0) {

	}

	@Override
	public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom arg1) {
		if (compoundLocation == null) {
			// createScaledBitmap stretches the bitmap to the square without keeping its aspect
			// ratio.
			imageView.setImageDrawable(new BitmapDrawable(resources, Bitmap.createScaledBitmap(b, size, size, true)));
		} else {
			if(textView != null) {
				// The array is ordered left, top, right, bottom; each branch replaces one slot and
				// passes the other three back, so existing drawables survive.
				Drawable[] currentCompoundDrawables = textView.getCompoundDrawables();
				if (compoundLocation == CompoundLocation.LEFT) {
					textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, Bitmap.createScaledBitmap(b, size, size, true)), currentCompoundDrawables[1], currentCompoundDrawables[2], currentCompoundDrawables[3]);
				} else if (compoundLocation == CompoundLocation.TOP) {
					textView.setCompoundDrawablesWithIntrinsicBounds(currentCompoundDrawables[0], new BitmapDrawable(resources, Bitmap.createScaledBitmap(b, size, size, true)), currentCompoundDrawables[2], currentCompoundDrawables[3]);
				} else if (compoundLocation == CompoundLocation.RIGHT) {
					textView.setCompoundDrawablesWithIntrinsicBounds(currentCompoundDrawables[0], currentCompoundDrawables[1], new BitmapDrawable(resources, Bitmap.createScaledBitmap(b, size, size, true)), currentCompoundDrawables[3]);
				} else if (compoundLocation == CompoundLocation.BOTTOM) {
					textView.setCompoundDrawablesWithIntrinsicBounds(currentCompoundDrawables[0], currentCompoundDrawables[1], currentCompoundDrawables[2], new BitmapDrawable(resources, Bitmap.createScaledBitmap(b, size, size,	true)));
				}
			}
		}
	}

	@Override
	public void onBitmapFailed(Drawable arg0) {

	}

}
