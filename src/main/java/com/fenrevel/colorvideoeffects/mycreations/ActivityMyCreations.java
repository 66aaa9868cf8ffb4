/*
 * Lists the file names found in the service's output folder, sorted by name, once when the screen
 * is created.
 */
package com.fenrevel.colorvideoeffects.mycreations;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevel.colorvideoeffects.R;
import com.fenrevel.colorvideoeffects.ServiceVideoProcessing;

import java.io.File;
import java.util.Arrays;

/**
 * My Creations: the videos exported to the folder that ServiceVideoProcessing writes to.
 */
public class ActivityMyCreations extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        // File.list gives null when the folder is missing or can't be read, so an empty array
        // stands in and the list shows nothing instead of sort failing.
        String[] videos = new File(ServiceVideoProcessing.outputDirPath()).list();
        if (videos == null)
            videos = new String[0];
        Arrays.sort(videos);
        ListView listCreations = findViewById(R.id.listCreations);
        listCreations.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, videos));
    }
}
