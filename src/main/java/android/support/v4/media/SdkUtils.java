/*
 * Static helpers for the SDK. appContext and resources are filled from outside and must be set
 * before dpToPx is used. The other methods work from the context passed in.
 */
package android.support.v4.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Shared helpers of the SDK: the application context and its resources, kept by ScreenshotService.
 */
public class SdkUtils {
    public static Context appContext;
    public static Resources resources;

    /**
     * Converts dp to px with the density of resources.
     */
    public static int dpToPx(int dp) {
        // The result is rounded to the nearest pixel: at density 2.75, 10 dp is 27.5 and gives 28.
        // If resources is still null this throws NullPointerException.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The app's own package name.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * True when the package is installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // is reported as false. A null name is answered false before any lookup.
        if (packageName == null) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
