/*
 * Picasso request handler for URIs with the scheme "video". It makes a mini-size thumbnail from
 * the video at the URI's local path.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public final class VideoRequestHandler extends RequestHandler {
    @Override
    public final boolean canHandleRequest(Request request) {
        String scheme = request.uri.getScheme();
        // The constant is compared first, so a URI with no scheme returns false instead of
        // throwing.
        return SCHEME_VIDEO.equals(scheme);}

    @Override
    public final Result load(Request request, int i) throws IOException {
        String path = request.uri.getPath();

        int kind = MediaStore.Images.Thumbnails.MINI_KIND;
        // The file is decoded synchronously, and the call returns null when no frame can be
        // extracted.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);

        // The result is reported as loaded from disk.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }

    public static final String SCHEME_VIDEO = "video";

}
