package net.brirolin.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and installs it as the current one.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences and install them as the current preference screen
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Same key that PodcastPreferences.getDefaultPlayMode reads. The preference must be a
        // ListPreference or the cast throws.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());

        // Paired with the registration in onResume so no callbacks arrive while the fragment is
        // paused.
        if (sharedPrefs != null) {
            // Unregister the listener whenever a key changes
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // playModePreference is set in onCreatePreferences, which must have run before this.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());

        if (sharedPrefs != null) {
            // Set up a listener whenever a key changes
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // findPreference returns null for keys not on this screen, and null fails the instanceof
        // test. Only list preferences are refreshed.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }
}
