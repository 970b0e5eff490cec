// Stand-in for the Android support library class android.support.v7.preference.ListPreference: one
// of a list of values, chosen in a dialog and stored as a string under the key in the default
// SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    // Sorted by id, as obtainStyledAttributes requires.
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title,
            android.R.attr.key, android.R.attr.defaultValue, android.R.attr.entryValues};

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        this(context, context.obtainStyledAttributes(attrs, ATTRS));
    }

    /** With no stored value, the XML's android:defaultValue is stored, as the library does. */
    private ListPreference(Context context, TypedArray a) {
        super(context, a.getString(2), a.getText(1));
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(4);
        String defaultValue = a.getString(3);
        a.recycle();
        if (!preferences().contains(key) && defaultValue != null) {
            setValue(defaultValue);
        }
    }

    /** The entry shown for the stored value, or null when it is none of the values. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void setValue(String value) {
        preferences().edit().putString(key, value).apply();
    }

    private int valueIndex() {
        String value = preferences().getString(key, null);
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /** Offers the entries with the current one checked; a choice is stored and closes the dialog. */
    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored at once, while the library first passes it to the
                        // preference's change listener, which can refuse it.
                        setValue(entryValues[which].toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
