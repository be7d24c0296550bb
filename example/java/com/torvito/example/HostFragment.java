/*
 * Ties the host lifecycle to one ScreenshotLauncher. onCreate wires the launcher to this fragment,
 * its activity and its arguments, then starts the permission flow. Activity and permission results
 * are passed straight to the launcher. onPause and onResume restart the flow after the usage
 * access screen, and refreshed records the launcher's refresh callback.
 */
package com.torvito.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.screenshot.ScreenshotLauncher;

/**
 * Runs one screenshot offer (opened_app, top_most_app, file_name, gig_link, gig_filter_link in its
 * arguments) and hands the results back to the launcher.
 */
public class HostFragment extends Fragment implements ScreenshotLauncher.RefreshListener {
    /**
     * Created in onCreate; every other callback assumes it exists.
     */
    public ScreenshotLauncher launcher;
    /**
     * awayForUsageAccess is copied from the launcher on pause. A later resume therefore continues
     * the flow only if that pause came from the usage access request.
     */
    public boolean refreshed, awayForUsageAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcher = new ScreenshotLauncher();
        launcher.activity = getActivity();
        launcher.fragment = this;
        launcher.extras = getArguments();
        launcher.refreshListener = this;
        // All four launcher fields are set before this call because the flow may start an activity
        // for result right away.
        ScreenshotLauncher.continuePermissionFlow(launcher, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        awayForUsageAccess = launcher.usageAccessRequested;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The usage access screen gives no result: the flow goes on when the user comes back.
        if (awayForUsageAccess) {
            // Both flags are cleared before continuing, so a later pause and resume without a new
            // request do not run the flow again.
            awayForUsageAccess = launcher.usageAccessRequested = false;
            ScreenshotLauncher.continuePermissionFlow(launcher, getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        launcher.onActivityResult(requestCode, resultCode, data, getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The launcher takes a FragmentActivity, so the host is cast.
        launcher.onRequestPermissionsResult(requestCode, permissions, grantResults, (FragmentActivity) getActivity());
    }

    @Override
    public void onRefresh() {
        refreshed = true;
    }
}
