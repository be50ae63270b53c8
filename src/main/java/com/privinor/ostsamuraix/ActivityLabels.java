/*
 * Looks up a screen's display label by its position in the activity class list resource, asking
 * the PackageManager for that activity's manifest label. It falls back to the application's label,
 * and the class keeps no state.
 */
package com.privinor.ostsamuraix;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Gives the labels of the app's screens. */
public final class ActivityLabels
{
	private ActivityLabels()
	{
	}

	/** Returns the manifest label of the activity at the index of the activity class list, or
	 * the app's label if the index is out of range. */
	public static String getLabel(Context context, int index)
	{
		String[] activities = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		CharSequence label = null;

		// A negative or too-large index skips the lookup and leaves label null, so the app label
		// is used.
		if (index >= 0 && index < activities.length)
		{
			try
			{
				// Entries are class names relative to the package
				label = packageManager.getActivityInfo(
						new ComponentName(context, context.getPackageName() + "." + activities[index]),
						0).loadLabel(packageManager);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// An entry that names no declared activity also falls back to the app label.
				label = null;
			}
		}
		if (label == null)
		{
			label = context.getApplicationInfo().loadLabel(packageManager);
		}

		return label.toString();
	}
}
