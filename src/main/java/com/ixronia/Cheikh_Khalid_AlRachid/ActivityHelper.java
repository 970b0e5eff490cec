/*
 * Holds one static hook that screens call from onStop; its body is empty, so calling it has no
 * effect and needs no call order.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.Activity;

/**
 * Lifecycle hooks a screen reports to the app's per-screen services.
 */
public final class ActivityHelper {

    /**
     * Private, so the class is never instantiated and only the static hook is used.
     */
    private ActivityHelper() {
    }

    /**
     * Called from a screen's onStop. The only per-screen service is the ad loader, which holds
     * nothing for a screen, so there is no session to end; a changed play mode needs no step here
     * either, because the screens read it again in onStart.
     */
    public static void onActivityStopped(Activity activity) {
    }
}
