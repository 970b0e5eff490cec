/*
 * Changes Robolectric's handling of Activity.showDialog so that an already created managed dialog
 * is passed to onPrepareDialog before each later show; the parent then shows it as before.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's managed dialogs: Activity.showDialog calls onPrepareDialog before every show, as the
 * framework does, where Robolectric's ShadowActivity calls it only when it creates the dialog.
 * Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Null on the first show: the parent then creates the dialog and prepares it itself, so
        // the call here runs only for later shows.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Reflection because onPrepareDialog is protected; invoking it through Activity.class
            // still reaches the screen's override.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
