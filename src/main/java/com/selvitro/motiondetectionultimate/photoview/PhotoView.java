/*
 * Keeps two matrices: a base one that fits the picture into the view, and a zoom one applied after
 * it whose x-scale is the current zoom. Pinch and double tap change the zoom through zoomTo, and a
 * drag while zoomed translates it. Every change goes through applyMatrix, which pulls the picture
 * back against the view's edges. A new drawable or a new size resets both through fitPicture.
 */
package com.selvitro.motiondetectionultimate.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import android.widget.ImageView;

/**
 * Image view that fits its picture into the view and zooms it with a pinch (1x to 4x) or a double
 * tap (fit or 2.5x). A zoomed picture is dragged with one finger and keeps the pager from paging.
 */
public class PhotoView extends ImageView {
    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;
    /**
     * mBaseMatrix is rebuilt only by fitPicture; mSuppMatrix holds the user's zoom and pan on top
     * of it and is reset along with it.
     */
    public Matrix mBaseMatrix = new Matrix();
    public Matrix mSuppMatrix = new Matrix();
    public ScaleGestureDetector mScaleDetector;
    public GestureDetector mGestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is relative to the previous event, so it multiplies the current
                // zoom, and zoomTo clamps the product.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 returns to the fit; otherwise it zooms to 2.5x around the tap.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags on an unzoomed picture are left unhandled. The scroll distances are the
                // previous position minus the current one, hence the negation.
                if (getScale() <= 1f) return false;
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * The zoom over the fitted picture, 1 when it is not zoomed.
     */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void zoomTo(float scale, float focusX, float focusY) {
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // Scales about the focus by the ratio of target to current zoom. Example: from 2x with 5x
        // requested, the target is clamped to 4, so the step is 2.
        mSuppMatrix.postScale(scale / getScale(), scale / getScale(), focusX, focusY);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed, the parent may not intercept, so drags pan the picture instead of paging.
        // Returning true every time keeps the gesture's later events coming.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitPicture();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) fitPicture();
        return changed;
    }

    /**
     * Centres the picture at the largest size that shows all of it, and drops any zoom.
     */
    public void fitPicture() {
        if (mSuppMatrix == null) return; // called by the super constructor
        Drawable drawable = getDrawable();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        if (hasPictureAndSize()) {
            // CENTER scales uniformly to fit and centres the result: a 2000x1000 picture in a
            // 1000x1000 view becomes 1000x500 with 250 px above and below.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public boolean hasPictureAndSize() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0;
    }

    /**
     * Shows base and zoom together, keeping the zoomed picture over the view or centred in it.
     */
    public void applyMatrix() {
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        Drawable drawable = getDrawable();
        if (hasPictureAndSize()) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            // A picture narrower than the view is centred; a wider one has any gap at its left or
            // right edge closed. Example: a view 1000 wide with the picture spanning 100 to 2100
            // gives dx = -100.
            float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                    : (rect.left > 0 ? -rect.left : (rect.right < getWidth() ? getWidth() - rect.right : 0));
            float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                    : (rect.top > 0 ? -rect.top : (rect.bottom < getHeight() ? getHeight() - rect.bottom : 0));
            // The correction also goes into mSuppMatrix, so it lasts into the next gesture, and
            // into matrix for this frame.
            mSuppMatrix.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
