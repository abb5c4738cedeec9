package com.tordevo.kookmetaanbiedingen.ui.animation;

import android.animation.Animator;

/**
 * An Animator listener for callers that only need the end event.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
