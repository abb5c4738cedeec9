/*
 * Picasso target that turns a loaded bitmap into the background of a given view. Image names
 * ending in ".9.png" become nine-patch drawables built from the bitmap's own chunk so they
 * stretch. Other images become plain bitmap drawables. Load failures and the placeholder callback
 * leave the background as it was.
 */
package com.tordevo.kookmetaanbiedingen.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ExtraContentButtonPicassoTarget implements Target {

	private Resources resources;
	private String imageName;
	private View view;

	public ExtraContentButtonPicassoTarget(Resources resources, String imageName, View view) {
		this.resources = resources;
		this.imageName = imageName;
		this.view = view;
	}

	@Override
	public void onBitmapLoaded(final Bitmap image, Picasso.LoadedFrom from) {
		// Only the name decides the drawable type: "button.9.png" takes the nine-patch branch and
		// "button.png" does not.
		if (imageName.endsWith(".9.png")) {
			@SuppressWarnings("deprecation")
			final NinePatchDrawable drawable = new NinePatchDrawable(resources,
						image,
						image.getNinePatchChunk(),
						new Rect(),
						null
					);

			view.setBackgroundDrawable(drawable);
		} else {
			final Drawable drawable = new BitmapDrawable(resources, image);
			view.setBackgroundDrawable(drawable);
		}
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
