/*
 * Holds the favorites list row shown when there are no favorites, caching its title and text views
 * and giving both the regular Open Sans typeface.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

public class FavoritesNoFavoritesHolder extends RecyclerView.ViewHolder {
    public final TextView textViewNoRecipesTitle, textViewNoRecipesText;

    public FavoritesNoFavoritesHolder(View itemView) {
        super(itemView);
        textViewNoRecipesTitle = (TextView) itemView.findViewById(R.id.textViewNoFavoritesTitle);
        textViewNoRecipesText = (TextView) itemView.findViewById(R.id.textViewNoFavoritesText);

        // Styling happens at construction, once per created holder, not on each bind.
        textViewNoRecipesTitle.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewNoRecipesText.setTypeface(KMA.getOpenSansRegularTypeface());
    }
}
