// Stand-in for the shrunk androidx.core colour helper, which Maven Central does not serve: a
// colour resource read through the framework's Context.
package androidx.core.content;

import android.content.Context;
import android.os.Build;

public class a {
    public static int a(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorResId);
        }
        return context.getResources().getColor(colorResId);
    }
}
