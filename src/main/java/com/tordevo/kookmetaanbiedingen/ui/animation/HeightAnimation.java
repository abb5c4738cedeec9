/*
 * Interpolates the layout height on each frame and requests layout, so neighbouring views reflow
 * while the view grows or shrinks.
 */
package com.tordevo.kookmetaanbiedingen.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to the target height (in pixels).
 */
public class HeightAnimation extends Animation {

    private final View view;
    private final int startHeight;
    private final int targetHeight;

    public HeightAnimation(View view, int targetHeight) {
        this.view = view;
        // Read at construction; a view not yet laid out reports 0, so the animation then starts
        // from zero height.
        this.startHeight = view.getHeight();
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
