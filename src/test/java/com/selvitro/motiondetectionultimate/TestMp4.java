/*
 * Builds a small MP4 in memory with mp4parser and reads MP4 bytes back into a Movie, so tests can
 * write a video and measure the tracks of a result. make adds one video and one sound MadeTrack,
 * and DefaultMp4Builder writes them out. MadeTrack supplies fixed sample durations, one sample
 * entry, key-frame positions and tiny payloads. seconds converts a track's duration from timescale
 * units to seconds.
 */
package com.selvitro.motiondetectionultimate;

import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.InMemRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A small MP4 for the trimmer and editor tests: 10 frames a second with a key frame each second, and sound. */
public final class TestMp4 {

    public static byte[] make(int seconds) throws IOException {
        Movie movie = new Movie();
        // Video uses timescale 1000 and 100 units per sample, so each sample lasts 0.1 s. make(3)
        // gives 30 samples, and 3000 / 1000 = 3.0 s.
        movie.addTrack(new MadeTrack("vide", 1000, 100, seconds * 10));
        // Sound uses 800 units at timescale 8000, also 0.1 s per sample. With the same sample
        // count, both tracks last the same time.
        movie.addTrack(new MadeTrack("soun", 8000, 800, seconds * 10));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }

    public static Movie read(InputStream in) throws IOException {
        // All bytes are read first and the stream is closed. Both the channel and the
        // random-access source given to MovieCreator then read that one array.
        byte[] bytes = in.readAllBytes();
        in.close();
        return MovieCreator.build(Channels.newChannel(new ByteArrayInputStream(bytes)), new InMemRandomAccessSourceImpl(bytes), "read");
    }

    public static double seconds(Track track) {
        // For example, 15 video samples of 100 units at timescale 1000 give 1500 / 1000 = 1.5 s.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    static final class MadeTrack extends AbstractTrack {
        final String handler;
        final long[] durations;
        final TrackMetaData metaData = new TrackMetaData();
        final SampleEntry entry;

        MadeTrack(String handler, long timescale, long sampleDuration, int count) {
            super(handler);
            this.handler = handler;
            durations = new long[count];
            Arrays.fill(durations, sampleDuration);
            metaData.setTimescale(timescale);
            // Any handler other than "vide" gets a mono mp4a entry whose sample rate equals the
            // timescale.
            if (handler.equals("vide")) {
                VisualSampleEntry visual = new VisualSampleEntry("avc1");
                visual.setWidth(64);
                visual.setHeight(48);
                entry = visual;
                metaData.setWidth(64);
                metaData.setHeight(48);
            } else {
                AudioSampleEntry audio = new AudioSampleEntry("mp4a");
                audio.setChannelCount(1);
                audio.setSampleRate(timescale);
                entry = audio;
            }
        }

        @Override
        public long[] getSyncSamples() {
            // Sound returns null, so no list of sync samples is given for it.
            if (!handler.equals("vide")) return null;
            long[] sync = new long[durations.length / 10];
            // Sample numbers here start at 1, giving 1, 11, 21 and so on, one every 10 samples.
            // Integer division means 35 samples still give only 3 key frames.
            for (int i = 0; i < sync.length; i++) sync[i] = i * 10 + 1;
            return sync;
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.singletonList(entry);
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return handler;
        }

        @Override
        public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<>();
            for (int i = 0; i < durations.length; i++) {
                // Each call builds new sample objects. Each holds five bytes, the last being the
                // sample's index cast to a byte.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i}), entry));
            }
            return samples;
        }

        /**
         * Nothing is held open, so closing does nothing.
         */
        @Override
        public void close() {
        }
    }
}
