package com.fenrevel.colorvideoeffects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.colorvideoeffects.mycreations.ActivityMyCreations;

/**
 * The program's start: an export request (the extras that ServiceVideoProcessing reads) goes to
 * the service and the progress screen opens; without a video, My Creations opens.
 */
public class ActivityMainLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request.getStringExtra("videoUri") != null) {
            startService(new Intent(this, ServiceVideoProcessing.class).putExtras(request));
            startActivity(new Intent(this, ActivityProgressShow.class));
        } else {
            startActivity(new Intent(this, ActivityMyCreations.class));
        }
        finish();
    }
}
