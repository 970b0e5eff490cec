// Stand-in for the Android support library class ViewCompat, under the name the shrunk build gives
// it (android.support.v4.view.r).
package android.support.v4.view;

import android.view.View;

public class r {

    /** ViewCompat.postInvalidateOnAnimation: redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
