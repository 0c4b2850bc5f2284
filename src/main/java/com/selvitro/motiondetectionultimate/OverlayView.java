/*
 * A view whose drawing is handed to registered DrawCallback objects. Each one gets the canvas on
 * every draw, in list order.
 */
package com.selvitro.motiondetectionultimate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

public class OverlayView extends View {

    public String TAG = "motiondetectionTAG";
    public final LinkedList<DrawCallback> callbacks = new LinkedList<DrawCallback>();

    public interface DrawCallback {
        void drawCallback(final Canvas canvas);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.black));
    }



    /**
     * Runs the callbacks in insertion order while holding the view's lock. The first callback that
     * throws ends the pass, so the rest are skipped, and the error is logged.
     */
    @Override
    public final synchronized void draw(final Canvas canvas) {
        try {
            for (DrawCallback callback : callbacks) {
                callback.drawCallback(canvas);
            }
        } catch (final Exception e) {
            Log.e(TAG,e.toString());
        }
    }

}
