/*
 * Stand-in for appcompat-v7's AlertDialog: the registry serves appcompat-v7 only as an AAR, which
 * Maven can't put on the compile class path. It hands on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /**
         * Returns the framework dialog here, while appcompat's Builder.show returns its own
         * AlertDialog.
         */
        public android.app.AlertDialog show() {
            return builder.show();
        }
    }
}
