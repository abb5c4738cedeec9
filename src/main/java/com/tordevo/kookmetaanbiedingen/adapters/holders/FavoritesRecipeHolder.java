/*
 * Holds one favorites recipe row, caching the image, name, matches and offers views and styling
 * the three texts semibold, bold and light.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.squareup.picasso.Target;

public class FavoritesRecipeHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView textViewName, textViewMatches, textViewOffers;
    /**
     * Picasso holds Target instances weakly, so storing one in this field gives it a strong
     * reference for as long as the holder lives; the constructor leaves it null.
     */
    public Target retailerImagePicassoTarget;

    public FavoritesRecipeHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        textViewName = (TextView) itemView.findViewById(R.id.textViewName);
        textViewMatches = (TextView) itemView.findViewById(R.id.textViewMatches);
        textViewOffers = (TextView) itemView.findViewById(R.id.textViewOffers);

        textViewName.setTypeface(KMA.getOpenSansSemiboldTypeface());
        textViewMatches.setTypeface(KMA.getOpenSansBoldTypeface());
        textViewOffers.setTypeface(KMA.getOpenSansLightTypeface());
    }
}
