/*
 * FrameLayout that stays square because it measures its height with the width's constraint.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {
    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Height follows the width, keeping the layout square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In a cell offered 300px of width, the layout and its children are measured as 300 by
        // 300, whatever height is offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
