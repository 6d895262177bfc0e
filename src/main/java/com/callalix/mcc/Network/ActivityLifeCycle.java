/*
 * Writes a debug line through Util.LogD for each lifecycle step of an activity, tagged with TAG
 * and naming the activity by its local class name. Every callback logs except
 * onActivitySaveInstanceState, which does nothing. It keeps no state, so one instance can serve
 * all activities.
 */
package com.callalix.mcc.Network;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.callalix.mcc.Utils.Util;

/**
 * Logs the lifecycle of every activity of the application it is registered on.
 */
public class ActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

    /**
     * One shared tag lets all these lines be filtered together in the log.
     */
    private static final String TAG = "ActivityLifeCycle";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Util.LogD(TAG, activity.getLocalClassName() + " created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Util.LogD(TAG, activity.getLocalClassName() + " started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Util.LogD(TAG, activity.getLocalClassName() + " resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Util.LogD(TAG, activity.getLocalClassName() + " paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Util.LogD(TAG, activity.getLocalClassName() + " stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Util.LogD(TAG, activity.getLocalClassName() + " destroyed");
    }
}
