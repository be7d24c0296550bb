// Stand-in for androidx.core's ContextCompat, which Maven Central does not serve: the permission
// check of the framework's Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
