/* Plain stand-in for the GL video composer (a renderer, not rebuilt here). On a worker thread it writes the
   output MP4 from the input's tracks as they are (mp4parser's muxer, no re-encoding): filter, size, fill mode,
   rotation, flips, speed and bitrate are taken but not drawn; mute leaves the sound tracks out. It reports to
   the listener as a composer does: progress, written time, then completed; an unreadable input or output ends
   in onFailed. */
package com.selvitro.videoeditor.composer;

import com.selvitro.videoeditor.FillMode;
import com.selvitro.videoeditor.Rotation;
import com.selvitro.videoeditor.filter.GlFilter;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Mp4Composer {
    public GlFilter filter;
    public boolean flipVertical, flipHorizontal, mute;
    public Listener listener;
    public float timeScale = 1f;
    public FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    public Rotation rotation = Rotation.NORMAL;
    public int bitrate;
    private final FileDescriptor srcFd, destFd;
    private final String srcPath, destPath;

    public Mp4Composer(FileDescriptor srcFd, FileDescriptor destFd) {
        this.srcFd = srcFd;
        this.destFd = destFd;
        this.srcPath = null;
        this.destPath = null;
    }

    public Mp4Composer(String srcPath, String destPath) {
        this.srcFd = null;
        this.destFd = null;
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, "Mp4Composer").start();
        return this;
    }

    private void compose() {
        FileChannel in = null, out = null;
        long durationUs = 0;
        try {
            in = (srcFd != null ? new FileInputStream(srcFd) : new FileInputStream(srcPath)).getChannel();
            out = (destFd != null ? new FileOutputStream(destFd) : new FileOutputStream(destPath)).getChannel();
            if (listener != null) listener.onProgress(0);
            Movie input = MovieCreator.build(in, new ChannelSource(in), "input");
            Movie output = new Movie();
            for (Track track : input.getTracks()) {
                if (mute && "soun".equals(track.getHandler())) continue;
                output.addTrack(track);
                durationUs = Math.max(durationUs, track.getDuration() * 1000000L / track.getTrackMetaData().getTimescale());
            }
            if (output.getTracks().isEmpty()) throw new IOException("no track to write in the input");
            new DefaultMp4Builder().build(output).writeContainer(out);
        } catch (Exception e) {
            if (listener != null) listener.onFailed(e);
            return;
        } finally {
            // descriptors stay open: their owner closes them
            try {
                if (in != null && srcPath != null) in.close();
                if (out != null && destPath != null) out.close();
            } catch (IOException ignored) {
            }
        }
        if (listener != null) {
            listener.onCurrentWrittenVideoTime(durationUs);
            listener.onProgress(1);
            listener.onCompleted();
        }
    }

    /** Reads the parts of the input the muxer asks for, straight from its channel. */
    private static final class ChannelSource implements RandomAccessSource {
        private final FileChannel channel;

        ChannelSource(FileChannel channel) {
            this.channel = channel;
        }

        @Override
        public ByteBuffer get(long offset, long size) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate((int) size);
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) ;
            buffer.rewind();
            return buffer;
        }

        @Override
        public void close() {
        }
    }

    public interface Listener {
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        void onFailed(Exception exception);
    }
}
