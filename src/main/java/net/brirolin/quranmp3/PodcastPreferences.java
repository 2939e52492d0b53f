/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button, plus a
 * static reader for the chosen default play mode. The mode is stored by name under
 * DEFAULT_PLAY_MODE in the default shared preferences.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Allows user to set preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Get the default play mode
     *
     * @param context A {@link Context} that knows how to get default shared preferences.
     * @return The default play mode set by the user. It defaults to
     * {@link PlayMode#STREAM} if no mode is set.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                context);
        if (settings != null) {
            // Falls back to STREAM when the key is absent; a stored name is mapped back with
            // valueOf, so it has to match a PlayMode constant.
            String defaultPlayModeName = settings.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name());
            defaultPlayMode = PlayMode.valueOf(defaultPlayModeName);
        }

        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is placed in podcast_pref_content each time the activity is created.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout contains one; otherwise any action
        // bar the theme supplies is set up below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Setup the Actionbar
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up button closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                this.finish();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Lets AdManager react each time this screen stops.
        AdManager.onActivityStopped(this);
    }
}
