package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image button whose checked state shows through the state_checked drawable state. It does
 * not toggle itself; the caller calls setChecked.
 */
public class NotificationButton extends ImageView {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    public NotificationButton(Context context) {
        super(context);
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;
    }
}
