package com.selvitro.motiondetectionultimate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height always follows its width, so grid cells come out square.
 */
public class ImageGallerySquareViewItem extends ImageView {

	public ImageGallerySquareViewItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// Uses the width spec for both dimensions to keep the item square
	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
