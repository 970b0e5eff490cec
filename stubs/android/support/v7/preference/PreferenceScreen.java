// Stand-in for the Android support library class android.support.v7.preference.PreferenceScreen,
// with the short member names of the shrunk build: the preferences the fragment shows.
package android.support.v7.preference;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    /** findPreference: the preference with the key, or null. */
    public Preference c(CharSequence key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.key, key)) {
                return preference;
            }
        }
        return null;
    }

    /** onDetached: the screen is no longer shown, nor are its preferences. */
    public void l() {
        for (Preference preference : preferences) {
            preference.l();
        }
    }
}
