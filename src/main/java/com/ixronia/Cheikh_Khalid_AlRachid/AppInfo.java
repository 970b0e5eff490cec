/*
 * Resolves the app's display name: a positive resource id is read as a string, and any other id
 * falls back to the label loaded from the application info.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;

/**
 * The app's name for texts such as the share fallback.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's label, 0 when the label is not a resource. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with that resource id; for 0 (or -1, not looked up) the app's own label. */
    public static String getAppName(Context context, int appId) {
        // Only positive ids are treated as resources; 0 and -1 both skip getString and take the
        // application label.
        if (appId > 0) {
            return context.getString(appId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
