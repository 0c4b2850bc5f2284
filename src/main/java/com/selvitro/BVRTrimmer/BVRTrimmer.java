/*
 * Builds the trimming screen in code: the player on top, the frame strip, two seek bars for the
 * start and end of the kept part, a time line, and Cancel and Save buttons. Once the player is
 * prepared, both bars span the video and the end sits at most mMaxDuration in. Moving either bar
 * goes through onRangeChanged, which keeps the range valid. Save reads both bars and runs trim on
 * a worker thread, where the tracks are cut and the built container goes to save. The URI or an
 * error is then posted to the listener on the main thread. setMaxDuration must come before
 * preparation and setVideoSquareItem before Save.
 */
package com.selvitro.BVRTrimmer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.selvitro.BVRTrimmer.interfaces.OnTrimVideoListener;
import com.selvitro.BVRTrimmer.interfaces.OnVideoListener;
import com.selvitro.BVRTrimmer.view.TimeLineView;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Trimmer: plays the video over its timeline, lets the user choose where the kept part starts and ends
 * (at most the maximum duration long), and on Save cuts that part without re-encoding (mp4parser) and saves
 * it where the editor saves its output: the SD-card tree when external, MediaStore Movies/MDU from Android
 * 10 (on the second volume when that is chosen), a file in MDU before. Positions are in milliseconds.
 */
public class BVRTrimmer extends LinearLayout {
    public VideoView mVideoView;
    public TimeLineView mTimeLineView;
    public SeekBar mSeekBarStart, mSeekBarEnd;
    public TextView mTextTimeFrame, mTextSize;
    public Button mBtnCancel, mBtnSave;
    public LinearLayout mInfoLayout;
    public long mOriginSizeFile = 0L;
    public SquareViewItem inputItem;
    /**
     * Both are in milliseconds. mMaxDuration is 0 until setMaxDuration is called, which holds the
     * two bars together, and mDuration is set only once the player is prepared.
     */
    public int mMaxDuration, mDuration;
    public OnTrimVideoListener mOnTrimVideoListener;
    public OnVideoListener mOnBVRVideoListener;

    public BVRTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mTimeLineView = new TimeLineView(context);
        // The strip is a fixed 56 dp, about 168 px at density 3, while the player's weight gives
        // it all the height left over.
        addView(mTimeLineView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (56 * getResources().getDisplayMetrics().density)));
        mSeekBarStart = new SeekBar(context);
        addView(mSeekBarStart);
        mSeekBarEnd = new SeekBar(context);
        addView(mSeekBarEnd);
        mInfoLayout = new LinearLayout(context);
        mTextTimeFrame = new TextView(context);
        mInfoLayout.addView(mTextTimeFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mTextSize = new TextView(context);
        mInfoLayout.addView(mTextSize);
        addView(mInfoLayout);
        LinearLayout buttons = new LinearLayout(context);
        mBtnCancel = new Button(context);
        mBtnCancel.setText(android.R.string.cancel);
        buttons.addView(mBtnCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mBtnSave = new Button(context);
        mBtnSave.setText(R.string.trimmer_save);
        buttons.addView(mBtnSave, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The bars' maximum is the duration, so their progress is milliseconds into the
                // video; for a 60000 ms video with a 10 s limit, the end bar starts at 10000.
                mDuration = mVideoView.getDuration();
                mSeekBarStart.setMax(mDuration);
                mSeekBarEnd.setMax(mDuration);
                mSeekBarStart.setProgress(0);
                mSeekBarEnd.setProgress(Math.min(mDuration, mMaxDuration));
                setTimeFrame();
                if (mOnBVRVideoListener != null) {
                    mOnBVRVideoListener.onVideoPrepared();
                }
            }
        });
        // One listener serves both bars, so onRangeChanged tells them apart by the bar it is
        // handed. It also fires for programmatic setProgress calls, and that is how the corrected
        // bar gets handled.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onRangeChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mSeekBarStart.setOnSeekBarChangeListener(rangeListener);
        mSeekBarEnd.setOnSeekBarChangeListener(rangeListener);
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideoView.stopPlayback();
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.cancelAction();
                }
            }
        });
        mBtnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });
    }

    /**
     * Takes seconds and stores milliseconds, the unit of the bars; onPrepared reads it to place
     * the end bar, so it must be set first.
     */
    public void setMaxDuration(int maxDurationSeconds) {
        mMaxDuration = maxDurationSeconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnBVRVideoListener(OnVideoListener onVideoListener) {
        mOnBVRVideoListener = onVideoListener;
    }

    public void setVideoSquareItem(SquareViewItem item) {
        inputItem = item;
    }

    public void setVideoInformationVisibility(boolean visible) {
        mInfoLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    // The end stays after the start and at most the maximum duration away: the other bar follows.
    private void onRangeChanged(SeekBar moved) {
        int start = mSeekBarStart.getProgress();
        int end = mSeekBarEnd.getProgress();
        // Example with a 10000 ms limit on a 60000 ms video: dragging the start to 55000 while the
        // end is at 40000 sets the end to min(65000, 60000) = 60000. Dragging the end to 30000
        // while the start is at 5000 pulls the start to 20000. The corrected bar's setProgress
        // re-enters this method, where the range is now valid.
        if (end < start || end - start > mMaxDuration) {
            if (moved == mSeekBarStart) {
                mSeekBarEnd.setProgress(Math.min(start + mMaxDuration, mDuration));
            } else {
                mSeekBarStart.setProgress(Math.max(end - mMaxDuration, 0));
            }
        }
        // Only the start bar seeks, so the preview shows where the kept part begins; the nested
        // call for a corrected end bar does not seek.
        if (moved == mSeekBarStart) {
            mVideoView.seekTo(mSeekBarStart.getProgress());
        }
        setTimeFrame();
    }

    private void setTimeFrame() {
        mTextTimeFrame.setText(stringForTime(mSeekBarStart.getProgress()) + " - " + stringForTime(mSeekBarEnd.getProgress()));
    }

    /**
     * Whole seconds only, with hours not wrapped: 3725000 ms is 3725 s, shown as 01:02:05.
     */
    private static String stringForTime(int timeMs) {
        int seconds = timeMs / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void onSaveClicked() {
        // Read on the UI thread before the worker starts, so later bar moves do not change this
        // save.
        final long start = mSeekBarStart.getProgress();
        final long end = mSeekBarEnd.getProgress();
        mVideoView.pause();
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.onTrimStarted();
        }
        // Any exception from trim or save is logged and becomes a null result, which the listener
        // receives as onError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri result = null;
                try {
                    result = trim(start, end);
                } catch (Exception e) {
                    Log.e("motiondetectionTAG", e.toString());
                }
                final Uri uri = result;
                // Posting to the main looper means the listener is called on the UI thread and is
                // read only there, so a listener cleared in the meantime gets nothing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnTrimVideoListener == null) {
                            return;
                        }
                        if (uri != null) {
                            mOnTrimVideoListener.getResult(uri);
                        } else {
                            mOnTrimVideoListener.onError(getContext().getString(R.string.trimmer_failed));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the samples of every track from start to end. A cut without re-encoding must begin on a key
     * frame, so the start moves back to the last key frame at or before it.
     */
    private Uri trim(long startMs, long endMs) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        // A content URI is opened through the resolver and a plain path directly; both are opened
        // read-only.
        ParcelFileDescriptor input = inputItem.IsUri ? resolver.openFileDescriptor(inputItem.uri, "r")
                : ParcelFileDescriptor.open(new File(inputItem.AbsolutePath), ParcelFileDescriptor.MODE_READ_ONLY);
        final FileChannel in = new ParcelFileDescriptor.AutoCloseInputStream(input).getChannel();
        try {
            Movie movie = MovieCreator.build(in, new RandomAccessSource() {
                @Override
                public ByteBuffer get(long offset, long size) throws IOException {
                    // Fills the buffer from the given offset with positional reads. It loops
                    // because one read may return fewer bytes, and a read of 0 or -1 at end of
                    // file stops it with the rest left zero. The rewind hands the buffer back
                    // ready to read from its start.
                    ByteBuffer buffer = ByteBuffer.allocate((int) size);
                    while (buffer.hasRemaining() && in.read(buffer, offset + buffer.position()) > 0) ;
                    buffer.rewind();
                    return buffer;
                }

                @Override
                public void close() {
                }
            }, inputItem.FileName);
            double start = startMs / 1000d;
            double end = endMs / 1000d;
            for (Track track : movie.getTracks()) {
                // Example: key frames at 0.0, 2.0 and 4.0 s with a start of 3.5 s move the start
                // to 2.0 s, and with no key frame at or before the start it becomes 0. Sync
                // samples are 1-based sample numbers, hence the -1. Each track with key frames
                // moves the start again, so a later track searches from the value an earlier track
                // already moved.
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    double[] times = sampleTimes(track);
                    double keyFrame = 0;
                    for (long sample : track.getSyncSamples()) {
                        if (times[(int) sample - 1] <= start) {
                            keyFrame = times[(int) sample - 1];
                        }
                    }
                    start = keyFrame;
                }
            }
            Movie result = new Movie();
            for (Track track : movie.getTracks()) {
                double[] times = sampleTimes(track);
                // from is the first sample starting at or after the start, and to is the first
                // starting at or after the end. The clip therefore holds samples from..to-1, and
                // it is empty when the end is at or before the start.
                int from = 0;
                while (from < times.length && times[from] < start) from++;
                int to = from;
                while (to < times.length && times[to] < end) to++;
                result.addTrack(new ClippedTrack(track, from, to));
            }
            // The input channel closes in the finally whether building or saving succeeds or
            // throws.
            return save(new DefaultMp4Builder().build(result));
        } finally {
            in.close();
        }
    }

    // Start time of each sample, in seconds.
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double[] times = new double[durations.length];
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            // Start time is the running sum of the durations divided by the track's timescale.
            // With a timescale of 30000 and samples 1001 units long, the times are 0, 0.0334,
            // 0.0667 s and so on.
            times[i] = (double) time / track.getTrackMetaData().getTimescale();
            time += durations[i];
        }
        return times;
    }

    private Uri save(Container container) throws IOException {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fullName = "KVR-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4";
        // values stays empty outside the MediaStore branch. save later uses its size to tell
        // whether output is a MediaStore row, to delete on failure or to publish.
        ContentValues values = new ContentValues();
        Uri output;
        if (sharedPreferences.getBoolean("checkBoxSaveOnExternal", false)) {
            // Creates a new document in the tree whose URI the settings hold under UriDir.
            DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(sharedPreferences.getString("UriDir", "")));
            output = tree.createFile("video/mp4", fullName).getUri();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The second volume (an SD card) when it is chosen and there is one
            String volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
            if (sharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false)) {
                // With the option on, the second name the iterator yields is used. If there is
                // only one name, the first is used, and if there are none, the primary volume
                // stays.
                Iterator<String> volumes = MediaStore.getExternalVolumeNames(context).iterator();
                if (volumes.hasNext()) volume = volumes.next();
                if (volumes.hasNext()) volume = volumes.next();
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "MDU");
            // A pending row stays hidden from other apps until IS_PENDING is set back to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            output = resolver.insert(MediaStore.Video.Media.getContentUri(volume), values);
        } else {
            File folder = new File(Environment.getExternalStorageDirectory(), "MDU");
            // Before Android 10 the output is a plain file URI under MDU at the external storage
            // root; mkdirs changes nothing when the folder exists.
            folder.mkdirs();
            output = Uri.fromFile(new File(folder, fullName));
        }
        // Mode w is opened the same way for all three kinds of output. On a write failure, a
        // MediaStore row is deleted before the exception is rethrown to trim's caller.
        try (FileChannel out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(output, "w")).getChannel()) {
            container.writeContainer(out);
        } catch (IOException e) {
            if (values.size() > 0) {
                resolver.delete(output, null, null);
            }
            throw e;
        }
        if (values.size() > 0) {
            // published only once it is written
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(output, values, null, null);
        }
        return output;
    }
}
