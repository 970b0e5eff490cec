// Stand-in for the Android support library class
// android.support.v7.preference.PreferenceFragmentCompat: a framework Fragment showing its
// preference screen as a column of list rows.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager, made in onCreate before onCreatePreferences runs. */
    protected PreferenceManager mPreferenceManager;
    /** A preference screen is set and waits to be shown. */
    protected boolean mHavePrefs;
    /** The view exists, so a new screen is shown through MSG_BIND_PREFERENCES. */
    protected boolean mInitDone;
    /** The context preferences are made with: the hosting activity. */
    protected Context mStyledContext;
    /** Shows the preference screen on MSG_BIND_PREFERENCES. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            bindPreferences();
            return true;
        }
    });

    private LinearLayout list;

    /** Called from onCreate to set the preference screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    /** The screen set by onCreatePreferences, or null. */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity as it is, while the library wraps it in a ContextThemeWrapper with
        // the theme's preferenceTheme.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain vertical LinearLayout that does not scroll, while the library shows the
        // preferences in a RecyclerView.
        list = new LinearLayout(mStyledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) {
            list.removeAllViews();
            for (Preference preference : screen.preferences) {
                list.addView(preference.createRow(list));
            }
        }
    }
}
