/*
 * Takes the track, its asset folder and the RingtoneManager type from the intent and copies the
 * track from assets or its URL into external storage. On Android Q and later, the file is created
 * through MediaStore with a relative path and written through the content resolver. On older
 * versions, it is written straight into the public folder and then registered by path. If a
 * MediaStore URI comes back, it becomes the default sound for that type; the result broadcast then
 * reports success, and any other outcome reports ERROR.
 */
package com.privinor.ostsamuraix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the matching
 * public folder of external storage (Ringtones, Notifications or Alarms), adds it to MediaStore
 * as that kind of sound and makes it the default. Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		AudioItem item;
		String folder;
		int type;

		item = intent.getParcelableExtra("com.privinor.ostsamuraix.SetRingtoneService.AUDIO_ITEM");
		folder = intent.getStringExtra("com.privinor.ostsamuraix.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra, the track becomes the phone ringtone.
		type = intent.getIntExtra("com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		// The error action is the default; only a successful copy that returns a URI replaces it.
		action = "com.privinor.ostsamuraix.SetRingtoneService.ERROR";
		try
		{
			Uri uri;

			uri = copyTrack(item, folder, type);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException e)
		{
			// An IOException is logged only, and the ERROR broadcast still goes out.
			e.printStackTrace();
		}

		Intent result = new Intent();
		result.setAction(action);
		// A broadcast receiver's intent filter must list every category of the intent, so
		// receivers of these results have to include CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/** Copies the track to the public folder for its type of sound and adds it to MediaStore.
	 * @param item The track
	 * @param folder The playlist's asset folder
	 * @param type The RingtoneManager type
	 * @return The copy's MediaStore URI, or null if it could not be added */
	private Uri copyTrack(AudioItem item, String folder, int type)
		throws IOException
	{
		String directory;
		String name;
		String mimeType;
		ContentValues values;
		ContentResolver resolver;
		Uri uri;
		InputStream in;
		OutputStream out;
		File file;
		byte[] buffer;
		int count;

		// Any type other than notification or alarm goes to the Ringtones folder.
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		}
		// The copy keeps the track's file name, so "tracks/theme.mp3" becomes "theme.mp3", and
		// setting the same track again targets the same file.
		name = Uri.parse(item.uri).getLastPathSegment();
		mimeType = URLConnection.guessContentTypeFromName(name);

		if (item.isAsset())
		{
			// Same rule as the player: the asset path is folder + "/" + uri
			in = getAssets().open(folder != null && !"".equals(folder)
				? folder + "/" + item.uri
				: item.uri);
		}
		else
		{
			in = new URL(item.uri).openStream();
		}
		try
		{
			values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// For the three known types exactly one flag is true, and IS_MUSIC is false so the
			// copy stays out of music lists.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			resolver = getContentResolver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: MediaStore makes the file in the folder and the copy is
				// written through it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// insert() can return null, and then nothing is written and the method returns
				// null, which leads to the ERROR broadcast.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? resolver.openOutputStream(uri) : null;
			}
			else
			{
				file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// mkdirs() creates the public folder when it does not exist yet.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// An earlier entry for the same file would block the new one
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				// Here the row is inserted before the file is written, and the file is written
				// even when insert() returns null.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = new FileOutputStream(file);
			}
			if (out != null)
			{
				try
				{
					buffer = new byte[8192];
					while ((count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
					}
				}
				finally
				{
					// The output is closed even when the copy throws.
					out.close();
				}
			}
		}
		finally
		{
			// The input opened above is closed on every path out of the copy.
			in.close();
		}

		return uri;
	}
}
