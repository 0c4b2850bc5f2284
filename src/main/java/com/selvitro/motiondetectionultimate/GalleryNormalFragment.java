package com.selvitro.motiondetectionultimate;

/**
 * The drawer's normal gallery item: the video gallery itself.
 */
public class GalleryNormalFragment extends GalleryFragment {
}
