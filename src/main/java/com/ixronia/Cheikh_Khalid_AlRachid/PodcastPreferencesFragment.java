/*
 * Inflates the podcast_preferences screen and keeps each list preference's summary showing its
 * selected entry. onCreatePreferences must run first, since it finds the DEFAULT_PLAY_MODE
 * preference that onResume reads. onResume and onPause then register and unregister the change
 * listener, so summaries update only while the fragment is resumed.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The DEFAULT_PLAY_MODE list, the same key that getDefaultPlayMode reads in
     * PodcastPreferences.
     */
    private ListPreference playModePreference;

    @Override
    public void onResume() {
        super.onResume();
        // Show the current play mode and listen for key changes
        playModePreference.setSummary(playModePreference.getEntry().toString());
        // The listener is registered on the default preferences, the same store that
        // getDefaultPlayMode reads.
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
        // findPreference returns null for keys not on this screen, and only ListPreference entries
        // are updated, so other keys are ignored. The summary shows the entry label, not the
        // stored value.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    // Attaches the inflated preference screen and looks up the play mode preference.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen newRoot = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences, getPreferenceScreen());
        // True when inflation returned a screen different from the one installed, which is then
        // detached and replaced.
        boolean result = (newRoot != mPreferenceManager.mPreferenceScreen);
        if (result) {
            if (mPreferenceManager.mPreferenceScreen != null) {
                mPreferenceManager.mPreferenceScreen.onDetached();
            }
            mPreferenceManager.mPreferenceScreen = newRoot;
        }
        if (result && (newRoot != null)) {
            mHavePrefs = true;
            // The hasMessages check keeps the message from being queued twice.
            if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }

        // The cast requires the XML to declare DEFAULT_PLAY_MODE as a ListPreference.
        playModePreference =
                (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

}
