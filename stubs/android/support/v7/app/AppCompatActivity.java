// Stand-in for the Android support library class android.support.v7.app.AppCompatActivity: a
// framework Activity whose "support" members hand the work to the framework's own fragment
// manager, action bar and options menu.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Gives the framework FragmentManager, while the support library gives its own
        // android.support.v4.app.FragmentManager type.
        return getFragmentManager();
    }

    /** Makes the toolbar this activity's action bar (the theme must have no window action bar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar set by setSupportActionBar, or null. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** The framework asks on a configuration change; the subclass answers through the custom hook. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
