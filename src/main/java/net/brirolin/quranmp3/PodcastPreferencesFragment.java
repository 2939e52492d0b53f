package net.brirolin.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and installs it only if it differs from the current one,
     * releasing the old one first. Throws if called before super.onCreate has run.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Inflate the preferences and install them as the current preference screen
            PreferenceScreen screen = this.a.a(this.d_3, this.b());
            PreferenceScreen currentScreen = this.a.c;
            boolean screenChanged;
            if (screen != currentScreen) {
                PreferenceManager manager = this.a;
                if (manager.c != null) {
                    manager.c.l();
                }

                manager.c = screen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            if (screenChanged && screen != null) {
                this.b = true;
                // Queues message 1 only if none is pending, so repeated calls do not stack
                // messages.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
            // Same key that PodcastPreferences.getDefaultPlayMode reads. The preference must be a
            // ListPreference or the cast throws.
            playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");

        }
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


        // playModePreference is set in a(), which must have run before this.
        playModePreference.a(playModePreference.f().toString());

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
            pref.a(listPref.f());
        }

    }
}
