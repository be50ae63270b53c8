/*
 * Calls the screen's private setSystemSound through reflection and checks what the started
 * SetRingtoneService leaves behind for each system sound type. setUp mounts external storage,
 * reads the screen's playlist, and registers a receiver that records the service's RINGTONE_SET
 * and ERROR replies in order. After each call, the default sound URI for the type must read back
 * the same bytes as the track's asset, and its MediaStore row must sit in the matching external
 * folder with only the matching flag set. A track whose asset is missing gets only an ERROR reply
 * and leaves the default unset.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The screen's setSystemSound() starts SetRingtoneService with a track of the playlist. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Reply actions are PREFIX + "RINGTONE_SET" or PREFIX + "ERROR"; the receiver strips the
	 * prefix.
	 */
	private static final String PREFIX = "com.privinor.ostsamuraix.SetRingtoneService.";

	/**
	 * One reply per call, in arrival order, so reply i belongs to loop iteration i.
	 */
	private final List<String> replies = new ArrayList<String>();
	private Audio196322 activity;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception
	{
		Host.install();
		// The service writes into external storage folders, so storage is reported mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Host.<Audio196322>launch().get();
		// The screen's playlist is read by reflection so tests can use and change the same items
		// the screen hands to the service.
		Field field = Audio196322.class.getDeclaredField("playlist");
		field.setAccessible(true);
		playlist = (Playlist)field.get(activity);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		activity.getApplicationContext().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	@Test
	public void setsTrackAsEachSystemSound() throws Exception
	{
		AudioItem item = playlist.getItem(0);
		// The track's asset is read from playlist.folder + "/" + uri, giving the bytes each
		// installed copy must equal.
		InputStream in = activity.getAssets().open(playlist.folder + "/" + item.uri);
		byte[] bytes = in.readAllBytes();
		in.close();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS};
		String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_ALARM};
		// Types, folders and flag columns are parallel arrays, e.g. TYPE_RINGTONE with the
		// Ringtones folder and IS_RINGTONE.
		for (int i = 0; i < types.length; i++)
		{
			setSystemSound(0, types[i]);
			assertEquals("RINGTONE_SET", replies.get(i));
			// The default URI for the type is opened through the content resolver, so the check
			// covers the MediaStore entry and not just a file.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
			InputStream copy = activity.getContentResolver().openInputStream(sound);
			assertArrayEquals(bytes, copy.readAllBytes());
			copy.close();
			Cursor cursor = activity.getContentResolver().query(sound, null, null, null, null);
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
			// The DATA column gives the copied file's path, whose parent must be the type's folder
			// under external storage.
			assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
			assertEquals(item.title, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
			// Exactly one flag is 1: the column at i for this type, all others 0.
			for (int j = 0; j < columns.length; j++)
			{
				assertEquals(i == j ? 1 : 0, cursor.getInt(cursor.getColumnIndex(columns[j])));
			}
			cursor.close();
		}
	}

	@Test
	public void unreadableTrackGivesError() throws Exception
	{
		// Pointing track 1 at an asset that does not exist makes the copy fail.
		playlist.getItem(1).uri = "missing.wav";
		setSystemSound(1, RingtoneManager.TYPE_ALARM);
		assertEquals("[ERROR]", replies.toString());
		// The alarm default stays null, so nothing was set on failure.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity,
			RingtoneManager.TYPE_ALARM));
	}

	/** Calls the screen's setSystemSound(), which starts the service, and lets it run. */
	private void setSystemSound(int index, int type) throws Exception
	{
		// setSystemSound is private, hence reflection; Host.settle afterwards lets the started
		// service run and reply.
		Method method = Audio196322.class.getDeclaredMethod("setSystemSound", int.class, int.class);
		method.setAccessible(true);
		method.invoke(activity, index, type);
		Host.settle();
	}
}
