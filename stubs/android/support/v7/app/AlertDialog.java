package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the Android Support Library class of the same name. Only its Builder is used, with
 * its shortened method names; the builder hands on to the framework
 * {@link android.app.AlertDialog.Builder}.
 */
public class AlertDialog {
    private AlertDialog() {
    }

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

        /** The positive button, labelled OK; the listener gets BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button, labelled Cancel; the listener gets BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener(OnCancelListener) */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create(): the dialog is built but not shown. */
        public android.app.AlertDialog c() {
            return builder.create();
        }
    }
}
