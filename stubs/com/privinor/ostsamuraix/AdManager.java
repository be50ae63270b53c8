package com.privinor.ostsamuraix;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which can't be had: shows no ad and leaves the layout empty. */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would show a banner in the layout; shows none. */
	public static void attachBanner(Activity activity, LinearLayout layout)
	{
	}

	/** Would resume the ads; there are none. */
	public static void resumeAds()
	{
	}
}
