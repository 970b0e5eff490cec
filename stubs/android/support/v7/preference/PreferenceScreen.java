// Stand-in for the Android support library class android.support.v7.preference.PreferenceScreen:
// the preferences the fragment shows.
package android.support.v7.preference;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    /** The preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.key, key)) {
                return preference;
            }
        }
        return null;
    }

    /** The screen is no longer shown, nor are its preferences. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.onDetached();
        }
    }
}
