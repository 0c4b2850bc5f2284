/*
 * A ViewPager that catches an IllegalArgumentException thrown by its base touch handling, logs it
 * and reports the event as neither intercepted nor handled.
 */
package com.selvitro.motiondetectionultimate.SpaceProj;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// An exception is turned into false, so the parent is not told the gesture was
			// intercepted.
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException ex) {
			Log.e("motiondetectionTAG", ex.toString());
		}
		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.e("motiondetectionTAG", e.toString());
		}
		return false;
	}
}
