/*
 * Runs the export service on real clips made by Exports and checks the files it writes: trimming,
 * colour effects, size and rotation, original sound, music that repeats, and inputs that can't be
 * read or written, which must still end the service with stopSelf id 1. After each export the
 * output path is read from AppFlags.strname, and colours are compared as BGR triples.
 */
package com.fenrevel.colorvideoeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each channel may differ by up to 40, which leaves room for lossy encoding and colour
     * conversion.
     */
    static void assertColor(int[] expected, int[] actual) {
        for (int c = 0; c < 3; c++)
            assertEquals(expected[c], actual[c], 40);
    }

    @Test
    public void exportsTrimmedRangeWithAnEffectAndWithNone() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 4, false);
        // Colours are BGR, as Exports.color gives them. The point three quarters across and down
        // lies in the clip's blue area, which negate turns to yellow: 255 - 255 = 0 for blue, and
        // 255 - 0 = 255 for green and red.
        int[] blue = {255, 0, 0}, yellow = {0, 255, 255};
        for (String effect : new String[]{"Negative", "None"}) {
            // Keeping 1000 to 3000 ms of the 4 s clip should give 2 s.
            Exports.export(Exports.request(clip, 1000, 3000, effect));
            File output = new File(AppFlags.strname);
            // The output sits directly in outputDirPath, a folder named CE_ColorVideoEffect under
            // Movies.
            assertEquals(new File(ServiceVideoProcessing.outputDirPath()), output.getParentFile());
            assertTrue(output.getPath().endsWith("Movies/CE_ColorVideoEffect/" + output.getName()));
            FFmpegFrameGrabber grabber = Exports.open(output.getPath());
            // getLengthInTime reports microseconds, hence the division by 1e6.
            assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.2);
            grabber.close();
            assertColor(effect.equals("None") ? blue : yellow, Exports.color(output.getPath(), 0.75, 0.75));
            assertTrue(AppFlags.progressVal >= 90);
        }
    }

    @Test
    public void cutsShortSideTo720AndTurnsRotatedFrames() throws Exception {
        // The clip is 800 × 1000 and marked as turned 90°, so upright it is 1000 × 800. Cutting
        // the short side from 800 to 720 scales by 0.9, which gives 900 × 720.
        String clip = Exports.clip(folder.newFile("portrait.mp4"), 800, 1000, 1, false);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Exports.export(Exports.request(clip, 0, 1000, "None"));
        FFmpegFrameGrabber grabber = Exports.open(AppFlags.strname);
        assertArrayEquals(new int[]{900, 720}, new int[]{grabber.getImageWidth(), grabber.getImageHeight()});
        grabber.close();
        // Turned clockwise, the red top-left quadrant stands at the top right.
        assertColor(new int[]{0, 0, 255}, Exports.color(AppFlags.strname, 0.75, 0.25));
        assertColor(new int[]{255, 0, 0}, Exports.color(AppFlags.strname, 0.25, 0.25));
    }

    @Test
    public void keepsTheOriginalSound() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 3, true);
        Exports.export(Exports.request(clip, 1000, 3000, "Gray").putExtra("isOrignalSound", true));
        // With Gray all three channels match, so each is compared with the green one.
        int[] gray = Exports.color(AppFlags.strname, 0.75, 0.75);
        assertColor(new int[]{gray[1], gray[1], gray[1]}, gray);
        double[] sound = Exports.sound(AppFlags.strname);
        // There should be 2 s of sound for the 2 s kept, and the tone should be heard through all
        // of it.
        assertEquals(2.0, sound[0], 0.3);
        assertEquals(sound[0], sound[1], 0.1);
    }

    @Test
    public void laysTheMusicUnderTheVideoAndReplaysIt() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 3, false);
        String music = Exports.music(folder.newFile("music.m4a"));
        // From 500 ms on, the track's silent first half is skipped on every pass.
        Exports.export(Exports.request(clip, 0, 3000, "Sepia").putExtra("audioUri", music).putExtra("musicPosition", 500));
        // Each pass of the track yields only its 0.5 s of tone, so 3 s of video needs six passes;
        // the sound must last 3 s and carry the tone throughout.
        double[] sound = Exports.sound(AppFlags.strname);
        assertEquals(3.0, sound[0], 0.3);
        assertEquals(sound[0], sound[1], 0.1);
    }

    /** Ends the export as a cancel does, by deleting its output, when no recorder can be prepared. */
    @Test
    public void endsAsCancelledWhenNothingCanBeWritten() throws Exception {
        // Without Robolectric's media provider the delete is only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 1, false);
        String music = Exports.music(folder.newFile("music.m4a"));
        // A source without a video frame, then a file where the output folder goes.
        assertCancelled(Exports.export(Exports.request(music, 0, 1000, "Sepia")));
        // delete succeeds only on an existing, empty folder, so this also checks that the first
        // attempt left no file behind; the plain file then blocks writing there.
        File dir = new File(ServiceVideoProcessing.outputDirPath());
        assertTrue(dir.delete() && dir.createNewFile());
        assertCancelled(Exports.export(Exports.request(clip, 0, 1000, "Sepia")));
    }

    /**
     * The service stopped itself with id 1, and its last delete through the content resolver named
     * exactly the output path.
     */
    static void assertCancelled(ServiceVideoProcessing service) {
        assertEquals(1, shadowOf(service).getStopSelfId());
        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(service.getContentResolver()).getDeleteStatements();
        assertArrayEquals(new String[]{AppFlags.strname}, deletes.get(deletes.size() - 1).getSelectionArgs());
    }

    @Test
    public void endsTheMusicWhenAPassCoversNoTime() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 2, false);
        File notMusic = folder.newFile("notMusic.m4a");
        Files.write(notMusic.toPath(), "no sound".getBytes());
        // A start past the end of the track, then a track that can't be opened.
        String[][] music = {{Exports.music(folder.newFile("music.m4a")), "5000"}, {notMusic.getPath(), "0"}};
        for (String[] track : music) {
            ServiceVideoProcessing service = Exports.export(Exports.request(clip, 0, 2000, "None")
                    .putExtra("audioUri", track[0]).putExtra("musicPosition", Integer.parseInt(track[1])));
            // For both tracks the service must stop itself and still write the whole 2 s video.
            assertEquals(1, shadowOf(service).getStopSelfId());
            FFmpegFrameGrabber grabber = Exports.open(AppFlags.strname);
            assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.2);
            grabber.close();
        }
    }

    /** Takes the clip away once the recorder is prepared, so the producer's grabber can't start. */
    @Implements(MediaMetadataRetriever.class)
    public static class ClipGoneAfterRecorder extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String path) {
            // Once the service's recorder field is set, each later setDataSource call removes the
            // file before handing on.
            if (ServiceVideoProcessing.servceobj.recorder != null)
                new File(path).delete();
            super.setDataSource(path);
        }
    }

    @Test
    @Config(shadows = ClipGoneAfterRecorder.class)
    public void endsWhenTheProducerCannotGrab() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 1, false);
        // With the clip gone, the export must still reach stopSelf with id 1 within awaitEnd's 60
        // s limit.
        assertEquals(1, shadowOf(Exports.export(Exports.request(clip, 0, 1000, "None"))).getStopSelfId());
    }
}
