/*
 * Holds the heading row of the at-home list, looking up its single text view once and giving it
 * the bold Open Sans typeface from KMA.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;

public class AtHomeHeadingHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public AtHomeHeadingHolder(View v) {
        super(v);
        textView = (TextView) v.findViewById(R.id.athome_heading_text);

        textView.setTypeface(KMA.getOpenSansBoldTypeface());
    }
}
