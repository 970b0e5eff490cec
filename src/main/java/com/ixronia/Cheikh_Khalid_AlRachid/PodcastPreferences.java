/*
 * Shows the podcast preference list. onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container and, when the layout has a toolbar, uses it as the action bar
 * with an up button. Tapping up finishes the activity, and onStop reports the stop to
 * ActivityHelper.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Null when the layout has no toolbar view. The action bar setup then works on whatever
     * getSupportActionBar returns, and is skipped if that is null.
     */
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playMode = PlayMode.valueOf(preferences.getString(
                    "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace is used rather than add, so running onCreate again after the activity is
        // recreated leaves a single fragment in the container.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes this screen and returns to the activity below it in the stack rather than
            // launching a parent. The item is still passed to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }

}
