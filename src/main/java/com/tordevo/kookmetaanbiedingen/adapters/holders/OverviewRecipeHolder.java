/*
 * Holds one recipe card of the overview list. The constructor resolves the recipe image, nickname,
 * discount, author, offer container, more-offers and location views once, and applies Open Sans
 * weights so binding code only fills in content. A mutable position field records which item the
 * card was bound to when setPosition is called.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

public class OverviewRecipeHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView textViewNickname, textViewDiscount, textViewAuthor, textViewMoreOffers;
    public final LinearLayout linearLayoutOfferContainer;
    public final ImageView imageViewAuthor, imageViewLocation;
    /**
     * Defaults to 0 until setPosition is called; it is public, so it can also be written directly.
     */
    public int position;

    public OverviewRecipeHolder(View v) {
        super(v);
        imageView = (ImageView) v.findViewById(R.id.recipeImageView);
        textViewNickname = (TextView) v.findViewById(R.id.textViewRecipeNickname);
        // Kept as a local because only its typeface is set here; no field exposes it to binding
        // code.
        TextView textViewSave = (TextView) v.findViewById(R.id.textViewSave);
        textViewDiscount = (TextView) v.findViewById(R.id.textViewDiscount);
        imageViewAuthor = (ImageView) v.findViewById(R.id.imageViewAuthor);
        textViewAuthor = (TextView) v.findViewById(R.id.textViewAuthor);
        linearLayoutOfferContainer = (LinearLayout) v.findViewById(R.id.linearLayoutOfferContainer);
        textViewMoreOffers = (TextView) v.findViewById(R.id.textViewMoreOffers);
        imageViewLocation = (ImageView) v.findViewById(R.id.imageViewLocation);

        textViewNickname.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewMoreOffers.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewSave.setTypeface(KMA.getOpenSansLightTypeface());
        textViewDiscount.setTypeface(KMA.getOpenSansSemiboldTypeface());
        textViewAuthor.setTypeface(KMA.getOpenSansSemiboldTypeface());
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
