package com.jaldelia.utils;

import android.support.v4.app.FragmentActivity;

import com.jaldelia.managers.AnalyticsManager;

/**
 * Every screen extends this class, so each one reports itself to analytics while it is started.
 * The screen name is the activity's simple class name.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onStartActivity(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        AnalyticsManager.getInstance().onStopActivity();
        super.onStop();
    }
}
