/*
 * Holds the at-home list's loading row; its view needs no lookups or styling.
 */
package com.tordevo.kookmetaanbiedingen.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AtHomeLoadingHolder extends RecyclerView.ViewHolder {

    public AtHomeLoadingHolder(View v) {
        super(v);
    }
}
