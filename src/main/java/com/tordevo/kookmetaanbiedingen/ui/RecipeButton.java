/*
 * Frame layout that acts as a checkable toggle. Each click flips the checked flag and then passes
 * the click on to the caller's listener. The flag is exposed as drawable states that state-list
 * backgrounds can select on.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RecipeButton extends FrameLayout {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked,
            android.R.attr.state_checkable
    };

    private static final int[] UNCHECKED_STATE_SET = {
            android.R.attr.state_checkable
    };

    private boolean mChecked;

    public RecipeButton(Context context) {
        super(context);
        init();
    }

    public RecipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private OnClickListener mOnClickListener = null;

    private void init() {
        // Registered on the superclass directly, because the overridden setOnClickListener only
        // stores the caller's listener for forwarding.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked());
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
            }
        });
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        // Only a real change rebuilds the drawable state.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    private boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (isChecked()) {
            // Space is reserved for the added states before they are merged in. state_checkable is
            // always present, and state_checked only while checked.
            drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace + UNCHECKED_STATE_SET.length);
            mergeDrawableStates(drawableState, UNCHECKED_STATE_SET);
        }
        return drawableState;
    }
}
