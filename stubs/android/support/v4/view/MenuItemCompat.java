// Stand-in for the Android support library class android.support.v4.view.MenuItemCompat: each
// member hands the work to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    /** Shows the view in place of the item's icon; null takes it away, so the icon shows again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** Shows the inflated layout in place of the item's icon. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
