// Stand-in for the shrunk androidx.core task stack builder, which Maven Central does not serve:
// b is the context, a_4 the intents; the stack starts through the framework's
// Context.startActivities.
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class v {
    public final Context b;
    public final ArrayList<Intent> a_4 = new ArrayList<>();

    public v(Context context) {
        b = context;
    }

    /**
     * Adds the parent activities that the manifest names for the component, the top-most parent
     * first.
     */
    public v a(ComponentName component) {
        int insertAt = a_4.size();
        try {
            ActivityInfo info = b.getPackageManager().getActivityInfo(component, 0);
            while (info.parentActivityName != null) {
                ComponentName parent = new ComponentName(info.packageName, info.parentActivityName);
                a_4.add(insertAt, new Intent().setComponent(parent));
                info = b.getPackageManager().getActivityInfo(parent, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void a() {
        if (a_4.isEmpty()) {
            throw new IllegalStateException("No intents added to the task stack");
        }
        Intent[] intents = a_4.toArray(new Intent[0]);
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        b.startActivities(intents);
    }
}
