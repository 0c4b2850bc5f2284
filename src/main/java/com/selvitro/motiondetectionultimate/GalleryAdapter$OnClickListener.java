package com.selvitro.motiondetectionultimate;

/**
 * Callbacks for a tap and a long press on the gallery item at the given adapter position.
 */
public interface GalleryAdapter$OnClickListener {
	void onItemClick(int position);

	void onItemLongClick(int position);
}
