/*
 * Keeps its own queues beside the default animator's: animateRemove and animateAdd park on-screen
 * holders, with adds pre-shifted sideways. runPendingAnimations lets the superclass run its queued
 * work, then starts a translationX slide per parked holder, tracked in runningAnimations until its
 * end callback dispatches the finish. endAnimation and endAnimations drain the pending lists and
 * cancel running slides before deferring to the superclass, and isRunning counts all three lists.
 */
package com.tordevo.kookmetaanbiedingen.ui.animation;

import android.animation.Animator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Slides removed items out and added items in horizontally, like a page turn in the given
 * direction. Only items on screen are animated; the others are finished at once. Moves and
 * changes keep the default animations.
 */
public class OverviewItemAnimator extends DefaultItemAnimator {

    public enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * The visible range of the list when the tab changed, written by the caller before an animated
     * filter change.
     */
    public static int firstVisibleItemPosition, lastVisibleItemPosition;

    private final GridLayoutManager layoutManager;
    private Direction direction = Direction.LEFT;

    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningAnimations = new ArrayList<>();

    public OverviewItemAnimator(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * With a 1000 px list, an item spanning 950 to 1250 is on screen; one starting at 1000 is not.
     */
    private boolean isOnScreen(View view) {
        return view.getBottom() > 0 && view.getTop() < layoutManager.getHeight();
    }

    /**
     * LEFT moves the content to the left: old items leave on the left, new ones enter from the
     * right.
     */
    private float getSlideDistance() {
        // With a 720 px wide list, LEFT gives 720: adds start at +720 and slide to 0, removals
        // slide to -720.
        return direction == Direction.LEFT ? layoutManager.getWidth() : -layoutManager.getWidth();
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Ending any earlier animation on this holder first keeps it from being queued twice or
        // left mid-slide.
        endAnimation(holder);
        // Returning false means runPendingAnimations is not needed for this holder, whose finish
        // is dispatched at once.
        if (!isOnScreen(holder.itemView)) {
            dispatchRemoveFinished(holder);
            return false;
        }
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!isOnScreen(holder.itemView)) {
            dispatchAddFinished(holder);
            return false;
        }
        // Shifted before it is drawn, so the item appears off screen and then slides in to 0.
        holder.itemView.setTranslationX(getSlideDistance());
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // The superclass runs its queued moves and changes; removes and adds never reach it
        // because these overrides do not call super.
        super.runPendingAnimations();

        for (RecyclerView.ViewHolder holder : pendingRemovals)
            slide(holder, true);
        for (RecyclerView.ViewHolder holder : pendingAdditions)
            slide(holder, false);

        pendingRemovals.clear();
        pendingAdditions.clear();
    }

    private void slide(final RecyclerView.ViewHolder holder, final boolean remove) {
        final View view = holder.itemView;
        // Tracked until the end callback, so isRunning stays true and endAnimations can cancel it.
        runningAnimations.add(holder);

        if (remove)
            dispatchRemoveStarting(holder);
        else
            dispatchAddStarting(holder);

        view.animate()
                .translationX(remove ? -getSlideDistance() : 0)
                .setDuration(remove ? getRemoveDuration() : getAddDuration())
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Also runs on cancel, so an ended item is always back in place.
                        view.animate().setListener(null);
                        view.setTranslationX(0);
                        runningAnimations.remove(holder);

                        if (remove)
                            dispatchRemoveFinished(holder);
                        else
                            dispatchAddFinished(holder);

                        // Only when nothing is pending or running, here or in the superclass, is
                        // the overall finish signalled.
                        if (!isRunning())
                            dispatchAnimationsFinished();
                    }
                })
                .start();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Cancelling a running slide fires its end callback, which resets it and dispatches the
        // finish; pending holders never started, so they are finished below.
        holder.itemView.animate().cancel();

        if (pendingRemovals.remove(holder))
            dispatchRemoveFinished(holder);

        if (pendingAdditions.remove(holder)) {
            holder.itemView.setTranslationX(0);
            dispatchAddFinished(holder);
        }

        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : pendingRemovals)
            dispatchRemoveFinished(holder);

        for (RecyclerView.ViewHolder holder : pendingAdditions) {
            holder.itemView.setTranslationX(0);
            dispatchAddFinished(holder);
        }

        pendingRemovals.clear();
        pendingAdditions.clear();

        // Iterates over a copy because each cancel runs the end callback, which removes the holder
        // from runningAnimations.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAnimations))
            holder.itemView.animate().cancel();

        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() || !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !runningAnimations.isEmpty();
    }
}
