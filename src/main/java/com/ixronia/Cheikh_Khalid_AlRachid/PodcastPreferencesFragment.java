package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows each list preference's current entry as its summary, and refreshes it while the fragment
 * is resumed.
 */
public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onResume() {
        super.onResume();
        // Show the current play mode and listen for key changes
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // Registering here and unregistering in onPause keeps the calls paired and stops callbacks
        // while paused.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for key changes while paused
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference, or one that is not a ListPreference, is ignored, since
        // instanceof is false for null.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    // Attaches the inflated preference screen and looks up the play mode preference.
    @Override
    public final void a() {
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen newRoot = a.a(d_3,b());
        final PreferenceManager manager = a;
        // The root is swapped only when it differs from the current one.
        boolean result = (newRoot != manager.c);
        if (result) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = newRoot;
        }
        if (result && (newRoot != null)) {
            b = true;
            // The hasMessages check keeps message 1 from being queued twice.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The preference screen must contain a ListPreference keyed DEFAULT_PLAY_MODE. Any other
        // type fails the cast, and a missing key leaves null for onResume to use.
        playModePreference =
                (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

}
