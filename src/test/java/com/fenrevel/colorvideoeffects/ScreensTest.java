/*
 * Robolectric tests of the three screens: the launcher's choice between the service and My
 * Creations, the progress text and a Cancel that ends a real export, and My Creations listing an
 * export. AppFlags fields are static and outlive each test, so each test sets the ones it reads
 * before it uses them.
 */
package com.fenrevel.colorvideoeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.colorvideoeffects.mycreations.ActivityMyCreations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives the class name of the next activity that the given one started; getNextStartedActivity
     * gives null when none was started, which fails here with a NullPointerException.
     */
    static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherHandsAnExportRequestToTheServiceAndShowsProgress() {
        // Extras besides videoUri don't steer the launcher; they are checked below to arrive
        // unchanged at the service.
        Intent request = new Intent().putExtra("videoUri", "/clips/a.mp4").putExtra("max", 3000L)
                .putExtra("effectName", "Sepia").putExtra("isOrignalSound", true);
        Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class, request).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceVideoProcessing.class.getName(), started.getComponent().getClassName());
        assertEquals("/clips/a.mp4", started.getStringExtra("videoUri"));
        assertEquals(3000L, started.getLongExtra("max", 0));
        assertEquals("Sepia", started.getStringExtra("effectName"));
        assertTrue(started.getBooleanExtra("isOrignalSound", false));
        assertEquals(ActivityProgressShow.class.getName(), nextActivity(launcher));
    }

    @Test
    public void launcherWithoutAVideoOpensMyCreations() {
        Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(ActivityMyCreations.class.getName(), nextActivity(launcher));
    }

    @Test
    public void progressShowsThePercentAndCancelEndsTheExport() throws Exception {
        // Set before setup, because the first refresh has already run by the time setup returns,
        // as the next assertion needs.
        AppFlags.progressVal = 42;
        AppFlags.vidProcess = 0;
        Activity progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        TextView text = progress.findViewById(R.id.textProgress);
        assertEquals("Exporting video: 42%", text.getText().toString());
        AppFlags.progressVal = 80;
        AppFlags.vidProcess = 1;
        // One second passes the 500 ms repost delay, so the refresh runs again with the new
        // values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Exporting sound: 80%", text.getText().toString());

        // Set back to 0 so the wait below ends only once the service reports progress, after at
        // most 600 × 20 ms = 12 s.
        AppFlags.progressVal = 0;
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 8, false);
        ServiceVideoProcessing service = Exports.start(Exports.request(clip, 0, 8000, "Gray"));
        for (int i = 0; i < 600 && AppFlags.progressVal == 0; i++)
            Thread.sleep(20);
        // Robolectric's media provider refuses to delete a path that it holds no row for, where
        // Android's has one for the file being written; without it the delete is only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // The 8 s clip keeps the export running when Cancel is clicked; awaitEnd then waits up to
        // 1200 × 50 ms = 60 s for the service's stopSelf.
        progress.findViewById(R.id.buttonCancel).performClick();
        Exports.awaitEnd(service);
        // Below 50 shows that the export was stopped partway.
        assertTrue(AppFlags.progressVal < 50);
        // The output folder must exist, since list would give null otherwise, and it must hold no
        // file.
        assertArrayEquals(new String[0], new File(ServiceVideoProcessing.outputDirPath()).list());
        assertTrue(progress.isFinishing());
    }

    @Test
    public void myCreationsListsTheExportedVideos() throws Exception {
        String clip = Exports.clip(folder.newFile("clip.mp4"), 320, 240, 1, false);
        // export returns only after the service has stopped, so the file is complete before the
        // list is built.
        Exports.export(Exports.request(clip, 0, 1000, "Vintage"));
        Activity myCreations = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        ListAdapter videos = ((ListView) myCreations.findViewById(R.id.listCreations)).getAdapter();
        assertEquals(1, videos.getCount());
        assertEquals(new File(AppFlags.strname).getName(), videos.getItem(0));
    }
}
