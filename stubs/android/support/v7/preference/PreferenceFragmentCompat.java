// Stand-in for the Android support library class
// android.support.v7.preference.PreferenceFragmentCompat, with the short field and member names of
// the shrunk build. A framework Fragment showing its preference screen as a column of list rows.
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

    /** The preference manager, made in onCreate before a() runs. */
    protected PreferenceManager a;
    /** A preference screen is set and waits to be shown (mHavePrefs). */
    protected boolean b;
    /** The view exists, so a new screen is shown through message 1 (mInitDone). */
    protected boolean c;
    /** The context preferences are made with: the hosting activity. */
    protected Context d_3;
    /** Shows the preference screen on message 1 (MSG_BIND_PREFERENCES). */
    protected final Handler e = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            bindPreferences();
            return true;
        }
    });

    private LinearLayout list;

    /** onCreatePreferences: called from onCreate to set the preference screen. */
    public abstract void a();

    /** findPreference: the preference with the key, or null. */
    public Preference a(CharSequence key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }

    /** getPreferenceScreen: the screen set by a(), or null. */
    public PreferenceScreen b() {
        return a.c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    private void bindPreferences() {
        PreferenceScreen screen = b();
        if (list != null && screen != null) {
            list.removeAllViews();
            for (Preference preference : screen.preferences) {
                list.addView(preference.createRow(list));
            }
        }
    }
}
