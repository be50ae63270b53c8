package com.privinor.ostsamuraix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * public folder of external storage, adds it to MediaStore as that kind of sound and makes it the
 * default. Broadcasts RINGTONE_SET when done, or ERROR.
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
		type = intent.getIntExtra("com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		action = "com.privinor.ostsamuraix.SetRingtoneService.ERROR";
		try
		{
			File file;
			Uri uri;

			file = copyTrack(item, folder, type);
			uri = addToMediaStore(file, item.title, type);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Intent result = new Intent();
		result.setAction(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/** Copies the track to the public folder for its type of sound.
	 * @param item The track
	 * @param folder The playlist's asset folder
	 * @param type The RingtoneManager type
	 * @return The copy */
	private File copyTrack(AudioItem item, String folder, int type)
		throws IOException
	{
		String directory;
		File file;
		InputStream in;
		OutputStream out;
		byte[] buffer;
		int count;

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
		file = new File(Environment.getExternalStoragePublicDirectory(directory),
			Uri.parse(item.uri).getLastPathSegment());
		file.getParentFile().mkdirs();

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
			out = new FileOutputStream(file);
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
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		return file;
	}

	/** Adds the file to MediaStore as the given kind of sound, replacing an earlier entry.
	 * @param file The file
	 * @param title The track's title
	 * @param type The RingtoneManager type
	 * @return The new entry's URI, or null */
	private Uri addToMediaStore(File file, String title, int type)
	{
		ContentResolver resolver;
		ContentValues values;
		Uri contentUri;
		String mimeType;

		mimeType = URLConnection.guessContentTypeFromName(file.getName());
		values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
			type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		resolver = getContentResolver();
		contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
			new String[] {file.getAbsolutePath()});

		return resolver.insert(contentUri, values);
	}
}
