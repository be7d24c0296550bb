// Stand-in for androidx.appcompat's AlertDialog, which Maven Central does not serve: the
// framework's android.app.AlertDialog does the work.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        public final Context context;
        public final int themeResId;

        /**
         * Unlike androidx's, this Builder has no setters, so dialogs come bare.
         */
        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public AlertDialog create() {
            return new AlertDialog(context, themeResId);
        }
    }
}
