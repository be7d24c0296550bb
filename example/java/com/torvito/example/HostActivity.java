/*
 * Hosts the offer. onCreate always records this class in Offerwall.sChildClass. Only when the
 * intent has opened_app does it attach a HostFragment that receives the intent's extras.
 */
package com.torvito.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.torvito.sdk.Offerwall;

/**
 * The host app's part: the activity that the SDK comes back to after a capture. It holds the
 * fragment that runs the screenshot offer of its intent's extras.
 */
public class HostActivity extends FragmentActivity {
    public HostFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set on every create, even with no offer, so the service has a host class to open
        // after a capture.
        Offerwall.sChildClass = HostActivity.class;
        if (getIntent().hasExtra("opened_app")) {
            fragment = new HostFragment();
            fragment.setArguments(getIntent().getExtras());
            // commitNow attaches the fragment at once, within this onCreate. The fragment is added
            // without a container, so it has no view.
            getFragmentManager().beginTransaction().add(fragment, "screenshot_offer").commitNow();
        }
    }
}
