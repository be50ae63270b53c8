/*
 * Background service that saves an AudioCacheMap passed in the start intent. It writes the map
 * with AudioCacheMap.write into a private file, replacing what the file held before. It then
 * broadcasts the outcome with the file name, so senders can tell which save finished.
 */
package com.privinor.ostsamuraix;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the app's private file named by extra FILENAME,
 * and broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.privinor.ostsamuraix.extra.AUDIO_CACHE");
		String action = "com.privinor.ostsamuraix.AudioCacheSaver.broadcast.SAVED";

		try
		{
			DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));

			try
			{
				cache.write(out);
			}
			finally
			{
				// Closing in finally releases the file even when write throws.
				out.close();
			}
		}
		catch (IOException e)
		{
			// The result broadcast below is sent on success and on failure alike.
			action = "com.privinor.ostsamuraix.AudioCacheSaver.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
