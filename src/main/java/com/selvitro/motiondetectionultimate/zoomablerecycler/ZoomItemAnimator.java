/*
 * Installs itself and a pinch listener on the recycler view. Each accepted pinch step sets a new
 * span count, and the relayout then calls animatePersistence for every item that stays; that
 * method offsets the view back to its old bounds and queues it. runPendingAnimations starts the
 * queued animations, and finish resets and reports each item. The two lists are the shared state:
 * isRunning reads them, and onScale takes no step while they hold anything.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Item animator of a zooming grid. A pinch changes the column count of the GridLayoutManager:
 * spreading the fingers gives fewer, bigger items, pinching them together more, smaller ones. Each
 * item that stays on screen then moves and scales from its old bounds to its new ones.
 */
public class ZoomItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * onScale only steps while strictly inside these bounds, so the span count stays between 1 and
     * 6.
     */
    public static final int MIN_SPAN_COUNT = 1;
    public static final int MAX_SPAN_COUNT = 6;
    // The pinch must grow or shrink the finger span by this factor for one column step.
    public static final float SCALE_STEP = 1.25f;
    /**
     * Filled by animatePersistence until runPendingAnimations moves the items to mRunningItems,
     * where they stay until finish removes them.
     */
    public ArrayList<AnimatedItem> mPendingItems = new ArrayList<>();
    public ArrayList<AnimatedItem> mRunningItems = new ArrayList<>();

    /**
     * Becomes the animator of the recycler view and handles its pinch gestures.
     */
    public void setup(final ZoomingRecyclerView recyclerView) {
        recyclerView.setItemAnimator(this);
        recyclerView.setOnScaleGestureListener(new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            // Returning false keeps the detector's factor growing until a step is taken.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The layout manager must be a GridLayoutManager, or this cast throws; a running
                // animation blocks any column change.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null || isRunning()) return false;
                int spanCount = layoutManager.getSpanCount();
                float scaleFactor = detector.getScaleFactor();
                // Example: at 3 columns a factor of 1.3 reaches 1.25 and gives 2 columns; a factor
                // of 0.78 is at most 1/1.25 = 0.8 and gives 4.
                if (scaleFactor >= SCALE_STEP && spanCount > MIN_SPAN_COUNT) {
                    layoutManager.setSpanCount(spanCount - 1);
                } else if (scaleFactor <= 1f / SCALE_STEP && spanCount < MAX_SPAN_COUNT) {
                    layoutManager.setSpanCount(spanCount + 1);
                } else {
                    return false;
                }
                return true;
            }

            // Items are bound again, so they follow the span count the listeners keep.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });
    }

    /**
     * Removed and added items get no animation: they are reported done at once, and false tells
     * RecyclerView that nothing is queued.
     */
    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    /**
     * The view is laid out at its new bounds; it starts drawn at the old ones and is animated back.
     */
    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        Rect preRect = new Rect(preLayoutInfo.left, preLayoutInfo.top, preLayoutInfo.right, preLayoutInfo.bottom);
        Rect postRect = new Rect(postLayoutInfo.left, postLayoutInfo.top, postLayoutInfo.right, postLayoutInfo.bottom);
        // Unchanged bounds need no animation; an empty post rect would also put a zero width or
        // height into the scale division below.
        if (preRect.equals(postRect) || postRect.isEmpty()) {
            dispatchAnimationFinished(viewHolder);
            return false;
        }
        View view = viewHolder.itemView;
        // With the pivot at the top left, scaling keeps the left and top fixed, so the translation
        // alone puts that corner at its old place. Example: old 0,0 to 200,200 and new 300,0 to
        // 600,300 give translationX -300 and both scales 200/300.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX(preRect.left - postRect.left);
        view.setTranslationY(preRect.top - postRect.top);
        view.setScaleX((float) preRect.width() / postRect.width());
        view.setScaleY((float) preRect.height() / postRect.height());
        // Returning true makes RecyclerView call runPendingAnimations and wait for this holder's
        // dispatchAnimationFinished.
        mPendingItems.add(new AnimatedItem(viewHolder, preRect, postRect));
        return true;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // A holder reused for the change, as after the rebinding in onScaleEnd, moves like a
        // persisting item.
        if (oldHolder == newHolder) {
            return animatePersistence(newHolder, preLayoutInfo, postLayoutInfo);
        }
        dispatchAnimationFinished(oldHolder);
        dispatchAnimationFinished(newHolder);
        return false;
    }

    @Override
    public void runPendingAnimations() {
        for (final AnimatedItem item : mPendingItems) {
            // Moved to the running list before starting, so isRunning stays true while the view
            // animates back to its laid out state.
            mRunningItems.add(item);
            final View view = item.viewHolder.itemView;
            view.animate().translationX(0).translationY(0).scaleX(1).scaleY(1)
                    .setDuration(getMoveDuration())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view keeps a single property animator, so the listener is
                            // removed to stop a later animate() on this view from calling finish
                            // again.
                            view.animate().setListener(null);
                            finish(item);
                        }
                    }).start();
        }
        mPendingItems.clear();
    }

    public void finish(AnimatedItem item) {
        View view = item.viewHolder.itemView;
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
        // The remove check reports each item only once, even if finish is reached from both
        // endAnimation and the end callback; the last item out also reports that all animations
        // are done.
        if (mPendingItems.remove(item) || mRunningItems.remove(item)) {
            dispatchAnimationFinished(item.viewHolder);
            if (!isRunning()) dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        // Both loops iterate over copies because finish removes from the lists. Pending items
        // finish directly; running ones are cancelled, and the cancelled animation's end callback
        // runs finish.
        for (AnimatedItem animatedItem : new ArrayList<>(mPendingItems)) {
            if (animatedItem.viewHolder == item) finish(animatedItem);
        }
        for (AnimatedItem animatedItem : new ArrayList<>(mRunningItems)) {
            if (animatedItem.viewHolder == item) animatedItem.viewHolder.itemView.animate().cancel();
        }
    }

    @Override
    public void endAnimations() {
        for (AnimatedItem animatedItem : new ArrayList<>(mPendingItems)) finish(animatedItem);
        for (AnimatedItem animatedItem : new ArrayList<>(mRunningItems)) animatedItem.viewHolder.itemView.animate().cancel();
    }

    @Override
    public boolean isRunning() {
        return !mPendingItems.isEmpty() || !mRunningItems.isEmpty();
    }
}
