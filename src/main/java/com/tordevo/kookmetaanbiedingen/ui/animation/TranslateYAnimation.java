package com.tordevo.kookmetaanbiedingen.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view vertically from fromY to toY (in pixels), like TranslateAnimation(0, 0, fromY, toY).
 */
public class TranslateYAnimation extends Animation {

    private final float fromY;
    private final float toY;

    public TranslateYAnimation(float fromY, float toY) {
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setTranslate(0, fromY + (toY - fromY) * interpolatedTime);
    }
}
