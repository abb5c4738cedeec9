package com.tordevo.kookmetaanbiedingen.ui.animation;

import android.view.animation.Animation;

/**
 * An Animation listener for callers that only need the end event.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
