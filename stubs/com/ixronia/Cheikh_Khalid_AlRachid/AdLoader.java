// Stand-in for the ad service (banner and interstitial ads). It loads no ads: the banner slot
// stays empty and hidden, and the interstitial step runs its launcher at once.
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Leaves the ad slot empty and hides it; a null layout is ignored. */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No interstitial is shown, so the launcher runs at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }

    /** Nothing was loaded, so there is nothing to reload. */
    public static void reload() {
    }
}
