package com.beldalor.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * A fragment without a view, kept across configuration changes, that holds the activity's saved state.
 */
public class RetainedStateFragment extends Fragment {
    private static final String TAG = "RetainedStateFragment";
    private Bundle state;

    public RetainedStateFragment() {
        setRetainInstance(true);
    }

    public static RetainedStateFragment getInstance(FragmentManager manager) {
        RetainedStateFragment fragment = (RetainedStateFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainedStateFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    public Bundle getState() {
        return state;
    }

    public void setState(Bundle state) {
        this.state = state;
    }
}
