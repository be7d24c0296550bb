/*
 * Dialog click handler that brings the user back to the target: a web URL is opened in a viewer,
 * otherwise the app for packageName is launched, otherwise the app's Play Store page is shown. The
 * URL test and the store page use the service's opened-app value, while the launch uses
 * packageName, so the two may refer to different values.
 */
package com.screenshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

public class UrlOpenClickListener implements DialogInterface.OnClickListener {
    public final ScreenshotService service;
    public final String packageName;

    public UrlOpenClickListener(ScreenshotService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every path adds FLAG_ACTIVITY_NEW_TASK, which starting an activity from a Service
        // requires.
        if (URLUtil.isNetworkUrl(ScreenshotService.getOpenedApp(service))) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(ScreenshotService.getOpenedApp(service)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        } else {
            // The Play Store package is never launched directly. It falls through to the store
            // page, as do a null package and one without a launch intent.
            if (packageName != null && !packageName.equals("com.android.vending")) {
                Intent launchIntent = service.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(launchIntent);
                    return;
                }
            }
            // No launchable app: fall back to its store page.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id="+ScreenshotService.getOpenedApp(service)));
            service.startActivity(intent);
        }
    }
}
