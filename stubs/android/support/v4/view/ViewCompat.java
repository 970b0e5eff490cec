// Stand-in for the Android support library class android.support.v4.view.ViewCompat: each member
// hands the work to android.view.View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        // No fallback for platforms without this View method, unlike the support library.
        view.postInvalidateOnAnimation();
    }
}
