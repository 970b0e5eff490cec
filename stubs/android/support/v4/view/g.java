// Stand-in for the Android support library class MenuItemCompat, under the name the shrunk build
// gives it (android.support.v4.view.g). As in that build, the action layout is the app's own
// (R.layout.refresh_progress: an indeterminate ProgressBar), inflated by the menu item itself.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.ixronia.Cheikh_Khalid_AlRachid.R;

public class g {

    /** Stops the refresh animation: removes the item's action view, so its icon shows again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /** Starts the refresh animation: shows a spinning ProgressBar in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
