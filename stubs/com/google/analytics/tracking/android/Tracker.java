package com.google.analytics.tracking.android;

/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It sends nothing: each
 * event is only written to the log.
 */

import android.util.Log;

public class Tracker
{

    public void sendEvent(String category, String action, String label, Long value)
    {
	Log.i("Tracker", "sendEvent " + category + ", " + action + ", " + label + ", " + value);
    }

}
