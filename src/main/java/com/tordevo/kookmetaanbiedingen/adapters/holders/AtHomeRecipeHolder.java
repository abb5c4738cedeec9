/*
 * Holds one recipe row of the at-home list. The constructor looks up the image, name and matches
 * views once so binding code can reuse them, and styles the name semibold and the matches bold.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

public class AtHomeRecipeHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView textViewName, textViewMatches;

    public AtHomeRecipeHolder(View v) {
        super(v);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        textViewName = (TextView) v.findViewById(R.id.textViewName);
        textViewMatches = (TextView) v.findViewById(R.id.textViewMatches);

        // Typefaces are set once here, so rows that RecyclerView recycles keep them without being
        // styled again on each bind.
        textViewName.setTypeface(KMA.getOpenSansSemiboldTypeface());
        textViewMatches.setTypeface(KMA.getOpenSansBoldTypeface());
    }
}
