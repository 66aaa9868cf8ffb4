package com.fenrevel.colorvideoeffects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start command, left out of the test run: starts ActivityMainLauncher with an
 * export request built from -D properties and does the host's part that Robolectric leaves out:
 * the video's rotation for MediaMetadataRetriever, and running the service that the launcher
 * asked for. The export is copied to target/exports.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportRunner {

    @Test
    public void export() throws Exception {
        String video = new File(System.getProperty("video")).getAbsolutePath();
        FFmpegFrameGrabber probe = Exports.open(video);
        // FFmpeg gives the display matrix's turn counter-clockwise, Android clockwise.
        long rotation = (360 - Math.round(probe.getDisplayRotation())) % 360;
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        Intent request = new Intent()
                .putExtra("videoUri", video)
                .putExtra("min", Long.getLong("min", 0))
                .putExtra("max", Long.getLong("max", probe.getLengthInTime() / 1000))
                .putExtra("effectName", System.getProperty("effect", "None"))
                .putExtra("isOrignalSound", Boolean.getBoolean("originalSound"))
                .putExtra("musicPosition", Integer.getInteger("musicPosition", 0));
        probe.close();
        if (System.getProperty("music") != null)
            request.putExtra("audioUri", new File(System.getProperty("music")).getAbsolutePath());

        Robolectric.buildActivity(ActivityMainLauncher.class, request).setup();
        Exports.export(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        File exported = new File(AppFlags.strname), kept = new File("target/exports", exported.getName());
        kept.getParentFile().mkdirs();
        Files.copy(exported.toPath(), kept.toPath());
        System.out.println("Exported " + kept.getAbsolutePath() + ", progress " + AppFlags.progressVal + "%");
    }
}
