package com.selvitro.motiondetectionultimate;

/**
 * Holds the click callbacks of the gallery grids (GridAdapter).
 */
public final class GalleryAdapter {
	/**
	 * Callbacks for a tap and a long press on the gallery item at the given adapter position.
	 */
	public interface OnClickListener {
		void onItemClick(int position);

		void onItemLongClick(int position);
	}
}
