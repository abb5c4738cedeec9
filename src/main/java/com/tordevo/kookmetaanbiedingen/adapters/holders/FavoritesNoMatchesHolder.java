/*
 * Holds the favorites list row shown when no favorite recipe has matches, caching its title and
 * text views and setting both to regular Open Sans.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

public class FavoritesNoMatchesHolder extends RecyclerView.ViewHolder {
    public final TextView textViewNoMatchesTitle, textViewNoMatchesText;

    public FavoritesNoMatchesHolder(View itemView) {
        super(itemView);
        textViewNoMatchesTitle = (TextView) itemView.findViewById(R.id.textViewNoMatchesTitle);
        textViewNoMatchesText = (TextView) itemView.findViewById(R.id.textViewNoMatchesText);

        // This runs once per holder, so recycled rows keep the typeface without further work on
        // bind.
        textViewNoMatchesTitle.setTypeface(KMA.getOpenSansRegularTypeface());
        textViewNoMatchesText.setTypeface(KMA.getOpenSansRegularTypeface());
    }
}
