package com.jaldelia.utils;

import android.support.v4.app.FragmentActivity;

import com.jaldelia.managers.AnalyticsManager;

/**
 * Every screen extends this class, so each one reports itself to analytics while it is started.
 * The screen name is the activity's simple class name. Android stops a leaving screen after the
 * next one has started, so only the screen that reported itself last clears the name.
 */
public class BaseFragmentActivity extends FragmentActivity {
    private static BaseFragmentActivity reportedScreen;

    @Override
    protected void onStart() {
        super.onStart();
        reportedScreen = this;
        AnalyticsManager.getInstance().onStartActivity(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        if (reportedScreen == this) {
            reportedScreen = null;
            AnalyticsManager.getInstance().onStopActivity();
        }
        super.onStop();
    }
}
