/*
 * A RecyclerView that sends two-finger pinch gestures through its own ScaleGestureDetector to a
 * listener that can be swapped at any time. The inner wrapper reads the listener field on every
 * callback, so a listener set or cleared later takes effect on the next callback. mIsScaling is
 * raised when a scale begins and lowered when it ends, but only while a scale listener is set.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that forwards scale gestures to an optional listener. Touch events are not passed
 * to the RecyclerView itself while an item animation is running.
 */
public class ZoomingRecyclerView extends RecyclerView {
    public boolean mIsScaling;
    public ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener;
    public OnScaleEndListener onScaleEndListener;
    public ScaleGestureDetector scaleGestureDetector;
    public String TAG = "motiondetectionTAG";


    /**
     * Only the XML-inflation constructor exists, and it passes a default style attribute of 0.
     */
    public ZoomingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs,0);

        mIsScaling = false;
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            boolean isScaleListenerSet() {
                return onScaleGestureListener!= null;
            }

            @Override
            public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // With no listener the call short-circuits to false without touching the null
                // field.
                return isScaleListenerSet() && onScaleGestureListener.onScale(scaleGestureDetector);
            }

            @Override
            public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                // Returning false here makes the detector drop the gesture, so with no listener
                // mIsScaling stays false and onScaleEnd is not called for that gesture.
                if (isScaleListenerSet()) {
                    mIsScaling = true;
                    return onScaleGestureListener.onScaleBegin(scaleGestureDetector);
                } else {
                    return false;
                }
            }

            @Override
            public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                if (isScaleListenerSet()) {
                    mIsScaling = false;
                    onScaleGestureListener.onScaleEnd(scaleGestureDetector);
                    // The end listener runs after the scale listener's own onScaleEnd, and only
                    // when a scale listener is set.
                    if (onScaleEndListener != null)
                        onScaleEndListener.onScaleEndListener();
                }
            }
        });
        // Turns off double-tap-and-drag scaling, so only pinches start a scale.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    /**
     * Always feeds the scale detector; the RecyclerView only gets the event when no item
     * animation is running.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        ItemAnimator itemAnimator = getItemAnimator();
        // The detector is fed before the animator check so it sees every down and up event, even
        // during an animation.
        boolean scaleDispatch = scaleGestureDetector.onTouchEvent(motionEvent);
        boolean superDispatch =
                (itemAnimator == null || !itemAnimator.isRunning())
                        && super.dispatchTouchEvent(motionEvent);
        return scaleDispatch || superDispatch;
    }

    @Override
    public void setItemAnimator(@Nullable ItemAnimator animator) {
        super.setItemAnimator(animator);
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener) {
        this.onScaleGestureListener = onScaleGestureListener;
    }

    public interface OnScaleEndListener {
        void onScaleEndListener();
    }

    public void setOnScaleEndListener(OnScaleEndListener listener){
        this.onScaleEndListener = listener;
    }

}
