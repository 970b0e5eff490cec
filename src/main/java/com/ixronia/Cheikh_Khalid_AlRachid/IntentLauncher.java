/*
 * Holds an activity and an intent so that starting the activity can be passed around as a Runnable
 * and done later; run only calls startActivity with that intent.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent when run; AdLoader runs it once its interstitial step is over.
 */
public class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
