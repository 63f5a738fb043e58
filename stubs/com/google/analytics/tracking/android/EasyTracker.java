package com.google.analytics.tracking.android;

/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves. It sends nothing: each
 * hit is only written to the log.
 */

import android.app.Activity;
import android.util.Log;

public class EasyTracker
{

    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance()
    {
	return instance;
    }

    public static Tracker getTracker()
    {
	return tracker;
    }

    public void activityStart(Activity activity)
    {
	Log.i("EasyTracker", "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity)
    {
	Log.i("EasyTracker", "activityStop " + activity.getClass().getName());
    }

}
