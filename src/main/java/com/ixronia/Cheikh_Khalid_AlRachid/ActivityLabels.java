/*
 * Looks up an activity's manifest label resource through the package manager, and turns such an id
 * into text through AppInfo.getAppName, which falls back to the app's own label for ids that are
 * not positive.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * A screen's label id looked up from its class name, and the name for such an id.
 */
public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The string resource id of the manifest label of the activity with that class name; 0 when
     * it has no label resource or is not declared.
     */
    public static int lookupId(Context context, String className) {
        try {
            // The component is built in this app's own package, so only this app's activities are
            // found; flags 0 asks for no extra metadata.
            ActivityInfo info = context.getPackageManager().getActivityInfo(
                    new ComponentName(context.getPackageName(), className), 0);
            return info.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // An undeclared class gives 0, which lookupName then turns into the app's label.
            return 0;
        }
    }

    /** The text of a label id from lookupId; the app's label for 0 or -1. */
    public static String lookupName(Context context, int id) {
        return AppInfo.getAppName(context, id);
    }
}
