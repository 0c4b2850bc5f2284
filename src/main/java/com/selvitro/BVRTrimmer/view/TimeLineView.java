/*
 * Reads eight frames spread over the video with MediaMetadataRetriever on a worker thread. Once
 * all are read, it swaps in the new list and redraws, and onDraw stretches each frame into an
 * equal slot across the view's width.
 */
package com.selvitro.BVRTrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * Strip of frames taken evenly over the video, drawn side by side under the player.
 */
public class TimeLineView extends View {
    private static final int FRAMES = 8;
    private ArrayList<Bitmap> mFrames = new ArrayList<>();

    public TimeLineView(Context context) {
        super(context);
    }

    // The frames are read off the UI thread and drawn once they are all there.
    public void setVideo(final Uri data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> frames = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getContext(), data);
                    // The metadata duration is in milliseconds, while getFrameAtTime takes
                    // microseconds, hence the factor 1000.
                    long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    for (int i = 0; i < FRAMES; i++) {
                        // Frame i is taken at i/8 of the duration, each snapped to the nearest key
                        // frame; a 16 s video gives 0, 2, ..., 14 s, and the very end is never
                        // sampled.
                        Bitmap frame = retriever.getFrameAtTime(durationUs * i / FRAMES, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            frames.add(frame);
                        }
                    }
                    retriever.release();
                } catch (Exception e) {
                    Log.e("motiondetectionTAG", e.toString());
                }
                // The list is replaced whole, so onDraw iterates either the old list or the new
                // one; after a failure it holds the frames read so far.
                mFrames = frames;
                postInvalidate();
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each slot is always an eighth of the width, so any missing frames leave the right end
        // empty.
        float width = getWidth() / (float) FRAMES;
        for (int i = 0; i < mFrames.size(); i++) {
            canvas.drawBitmap(mFrames.get(i), null, new RectF(i * width, 0, (i + 1) * width, getHeight()), null);
        }
    }
}
