package com.fenrevel.colorvideoeffects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Clips made with FFmpegFrameRecorder, an export run as Android runs the service, and the
 * output read back with FFmpegFrameGrabber.
 */
class Exports {
    static final int FPS = 25, RATE = 44100;

    /** A clip whose top-left quadrant is red and the rest blue, with a tone when asked. */
    static String clip(File file, int width, int height, int seconds, boolean sound) throws Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, sound ? 1 : 0);
        recorder.setFrameRate(FPS);
        recorder.setSampleRate(RATE);
        recorder.start();
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean red = x < width / 2 && y < height / 2;
                pixels.put(y * frame.imageStride + x * 3 + (red ? 2 : 0), (byte) 255);
            }
        for (int i = 0; i < seconds * FPS; i++) {
            recorder.record(frame);
            if (sound)
                recorder.recordSamples(tone(RATE / FPS));
        }
        recorder.stop();
        recorder.release();
        return file.getAbsolutePath();
    }

    /** A music track of one second: half a second of silence, then a tone. */
    static String music(File file) throws Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setSampleRate(RATE);
        recorder.start();
        recorder.recordSamples(ShortBuffer.allocate(RATE / 2));
        recorder.recordSamples(tone(RATE / 2));
        recorder.stop();
        recorder.release();
        return file.getAbsolutePath();
    }

    static ShortBuffer tone(int samples) {
        ShortBuffer tone = ShortBuffer.allocate(samples);
        for (int i = 0; i < samples; i++)
            tone.put((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / RATE)));
        tone.flip();
        return tone;
    }

    /** An export request, with the extras that the service reads. */
    static Intent request(String video, long min, long max, String effect) {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class)
                .putExtra("videoUri", video).putExtra("min", min).putExtra("max", max)
                .putExtra("effectName", effect);
    }

    /** Starts the service with the request, as Android does, and waits for its export to end. */
    static ServiceVideoProcessing export(Intent request) throws InterruptedException {
        return awaitEnd(start(request));
    }

    static ServiceVideoProcessing start(Intent request) {
        return Robolectric.buildService(ServiceVideoProcessing.class, request).create().startCommand(0, 1).get();
    }

    /** IntentService stops itself with the start id once onHandleIntent has returned. */
    static ServiceVideoProcessing awaitEnd(ServiceVideoProcessing service) throws InterruptedException {
        for (int i = 0; i < 1200 && shadowOf(service).getStopSelfId() != 1; i++)
            Thread.sleep(50);
        return service;
    }

    static FFmpegFrameGrabber open(String path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        return grabber;
    }

    /** The BGR colour of the first frame at a point given as fractions of its size. */
    static int[] color(String path, double fx, double fy) throws Exception {
        FFmpegFrameGrabber grabber = open(path);
        Frame frame = grabber.grabImage();
        int i = (int) (fy * frame.imageHeight) * frame.imageStride + (int) (fx * frame.imageWidth) * 3;
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int[] bgr = {pixels.get(i) & 255, pixels.get(i + 1) & 255, pixels.get(i + 2) & 255};
        grabber.close();
        return bgr;
    }

    /** Seconds of sound in the file, and how many of them carry the tone. */
    static double[] sound(String path) throws Exception {
        FFmpegFrameGrabber grabber = open(path);
        double seconds = 0, loud = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            double length = (double) samples.remaining() / frame.audioChannels / frame.sampleRate;
            int peak = 0;
            while (samples.hasRemaining())
                peak = Math.max(peak, Math.abs(samples.get()));
            seconds += length;
            if (peak > 4000)
                loud += length;
        }
        grabber.close();
        return new double[]{seconds, loud};
    }
}
