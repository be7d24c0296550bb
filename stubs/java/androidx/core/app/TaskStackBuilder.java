// Stand-in for androidx.core's TaskStackBuilder, which Maven Central does not serve: the stack
// starts through the framework's Context.startActivities.
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class TaskStackBuilder {
    private final Context sourceContext;
    private final ArrayList<Intent> intents = new ArrayList<>();

    private TaskStackBuilder(Context context) {
        sourceContext = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    /**
     * Adds the parent activities that the manifest names for the component, the top-most parent
     * first.
     */
    public TaskStackBuilder addParentStack(ComponentName component) {
        int insertAt = intents.size();
        try {
            ActivityInfo info = sourceContext.getPackageManager().getActivityInfo(component, 0);
            while (info.parentActivityName != null) {
                ComponentName parent = new ComponentName(info.packageName, info.parentActivityName);
                // Only the manifest's parentActivityName is read, and every parent gets a plain
                // component intent; androidx also reads the PARENT_ACTIVITY meta-data and gives
                // the top-most parent a main-activity intent.
                intents.add(insertAt, new Intent().setComponent(parent));
                info = sourceContext.getPackageManager().getActivityInfo(parent, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    public void startActivities() {
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to the task stack");
        }
        Intent[] stack = intents.toArray(new Intent[0]);
        stack[0] = new Intent(stack[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        sourceContext.startActivities(stack);
    }
}
