/*
 * Background service that loads the saved download cache. It opens the named private file, parses
 * it with AudioCacheMap.read, and broadcasts the result with the file name echoed so receivers can
 * match replies to requests. Requests run one at a time on the IntentService worker thread.
 */
package com.privinor.ostsamuraix;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file named by extra FILENAME and broadcasts LOADED
 * with it in extra AUDIO_CACHE, or ERROR. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");
		AudioCacheMap cache;

		try
		{
			DataInputStream in = new DataInputStream(openFileInput(fileName));

			try
			{
				cache = AudioCacheMap.read(in);
			}
			finally
			{
				// Closing in finally releases the file even when parsing throws.
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			cache = new AudioCacheMap();
		}
		catch (IOException | RuntimeException e)
		{
			// A truncated or corrupt file, such as one holding an unknown state name that valueOf
			// rejects, ends up here and is reported as ERROR rather than as an empty map.
			cache = null;
		}

		Intent result = new Intent(cache != null
			? "com.privinor.ostsamuraix.AudioCacheLoader.broadcast.LOADED"
			: "com.privinor.ostsamuraix.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);

		if (cache != null)
		{
			result.putExtra("com.privinor.ostsamuraix.extra.AUDIO_CACHE", cache);
		}

		sendBroadcast(result);
	}
}
