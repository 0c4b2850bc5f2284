/*
 * Glide request listener that only observes. Both callbacks return false, so Glide carries on as
 * usual: it sets the image on success and shows the error drawable on failure.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class ThumbnailRequestListener implements RequestListener<Drawable> {
    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }
}
