// Stand-in for the Android support library class android.support.v7.app.AlertDialog: its builder,
// with the short member names of the shrunk build, hands each call to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setTitle(int) */
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setMessage(CharSequence) */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView(View) */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener): the listener gets BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener): the listener gets BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener(OnCancelListener) */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create(): the dialog, not yet shown. */
        public android.app.AlertDialog a() {
            return builder.create();
        }
    }
}
