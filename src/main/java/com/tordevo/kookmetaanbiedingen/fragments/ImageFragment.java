/*
 * Shows a single image, whose "uri" comes from the fragment arguments, loaded asynchronously by
 * Picasso into an inflated frame layout.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tordevo.kookmetaanbiedingen.R;
import com.squareup.picasso.Picasso;

public class ImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needs an arguments bundle; without one, getArguments() returns null and this line
		// throws.
		String uri = getArguments().getString("uri");
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.recipe_detail_media_image, container, false);

		ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
		// fit() resizes the image to the view's measured size and centerCrop() fills it, cropping
		// any overflow.
		Picasso.with(getActivity()).load(uri).fit().centerCrop().into(imageView);

		return layout;
	}



}
