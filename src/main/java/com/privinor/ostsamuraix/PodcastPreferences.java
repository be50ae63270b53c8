/*
 * Reads the player type from the app's default shared preferences.
 */
package com.privinor.ostsamuraix;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, in the default shared preferences. */
public final class PodcastPreferences
{
	/** The key of the player type setting. */
	private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/** Returns the chosen player type, STREAM when none is set. */
	public static PlayerType getPlayerType(Context context)
	{
		// Falls back to STREAM when the key is unset; valueOf() throws IllegalArgumentException if
		// the stored name is not a PlayerType constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
