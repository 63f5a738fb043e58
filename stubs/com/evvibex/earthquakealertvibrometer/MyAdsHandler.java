package com.evvibex.earthquakealertvibrometer;

/*
 * Stand-in for SPL's ad-network handler. Ads are not rebuilt here: it serves no ads, the banner
 * space stays empty and every call does nothing.
 */

import android.app.Activity;
import android.widget.RelativeLayout;

public class MyAdsHandler
{

    public MyAdsHandler(Activity activity)
    {
    }

    public void addView(RelativeLayout banner)
    {
    }

    public void loadFullScreen()
    {
    }

    public void backAddScreen(boolean exit)
    {
    }

    public void onAdResume()
    {
    }

    public void onAdPause()
    {
    }

    public void onAdDestroy()
    {
    }

}
