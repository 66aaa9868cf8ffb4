/*
 * Shows the export's progress by reading the static AppFlags fields twice a second while the
 * screen is in the foreground. The loop starts in onResume and stops in onPause. Cancel raises the
 * delete flag, closes the service and finishes the screen.
 */
package com.fenrevel.colorvideoeffects;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * The export's progress, refreshed while the screen is open, and its Cancel.
 */
public class ActivityProgressShow extends Activity {

    Handler handler = new Handler();
    TextView textProgress;

    /**
     * Reposts itself after each run, so the single post in onResume keeps it going until onPause
     * removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Only 0 picks the video text; any other value shows the sound text.
            int text = AppFlags.vidProcess == 0 ? R.string.exporting_video : R.string.exporting_sound;
            textProgress.setText(getString(text, AppFlags.progressVal));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        textProgress = findViewById(R.id.textProgress);
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.isVideoDeleteConversionProgress = true;
                ServiceVideoProcessing.serviceClose();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }
}
