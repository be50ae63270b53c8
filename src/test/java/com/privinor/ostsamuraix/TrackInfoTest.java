/*
 * Opens the track info dialog with a long press and its Track info item, and checks what the
 * dialog shows for asset tracks, unreadable files and live streams. Asset tags come from
 * ShadowMediaMetadataRetriever, keyed through a DataSource descriptor transform, and stream status
 * comes from a local HTTP server answering /7.html. The release latch gates both the server's
 * replies and one blocking transform: openTrackInfo counts it down first, while tests that need
 * the task still in flight leave it held. The info task runs off the main thread, so waits poll up
 * to 250 times, sleeping 20 ms and idling the main looper each round.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The track info dialog, opened by a long press on a row and its Track info item. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Created only by streamItem, which is why tearDown checks it for null.
	 */
	private HttpServer server;
	/** The body the server gives for /7.html; null answers 500. */
	private volatile String body;
	/** Held by the server before it answers. */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Kept so a test can recreate the activity.
	 */
	private ActivityController<Audio196322> controller;
	private Audio196322 activity;

	@Before
	public void setUp() throws Exception
	{
		Host.install();
		controller = Host.<Audio196322>launch();
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		// Released before stopping so a handler still waiting on the latch returns.
		release.countDown();
		if (server != null)
		{
			server.stop(0);
		}
	}

	@Test
	public void assetTrackShowsTagsAndHidesEmptySections() throws Exception
	{
		// Every asset descriptor maps to the key "asset", so the tags added below apply to
		// whichever asset the retriever opens.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
		{
			@Override
			public String toString(FileDescriptor fd, long offset)
			{
				return "asset";
			}
		});
		DataSource source = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tone");

		// Row 1 is an asset; its genre is shown in the description field, and the stream status
		// sections stay hidden.
		Dialog dialog = openTrackInfo(1);
		AudioItem item = playlist().getItem(1);
		assertEquals(item.title, text(dialog, R.id.title_text));
		assertEquals("Ann", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		assertEquals("Test tone", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void rotationWhileReadingTagsBeforePlaylistLoads() throws Exception
	{
		// This transform blocks on release, which this test does not count down, so tag reading
		// stays in flight across recreation.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
		{
			@Override
			public String toString(FileDescriptor fd, long offset)
			{
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return "asset";
			}
		});
		String title = playlist().getItem(0).title;
		chooseTrackInfo(0);
		// The new instance starts while the manager reports LOADING, so the playlist is not yet
		// loaded when the dialog comes back.
		activity.getSharedPreferences("com.privinor.ostsamuraix.Audio196322.PlaylistManager", 0)
			.edit().putString("STATUS", "LOADING").commit();
		controller.recreate();
		// Android shows the dialogs it kept again after recreation; Robolectric leaves that out.
		controller.get().showDialog(3);
		idle();
		// The re-shown dialog still carries the title of row 0 chosen before recreation.
		assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void unreadableRemoteFileShowsNoInfo() throws Exception
	{
		AudioItem item = playlist().getItem(2);
		// Port 9 with a registered IllegalArgumentException makes reading this file's metadata
		// fail.
		item.streamType = AudioItem.StreamType.URL;
		item.uri = "http://127.0.0.1:9/missing.mp3";
		ShadowMediaMetadataRetriever.addException(
			DataSource.toDataSource(item.uri, new HashMap<String, String>()),
			new IllegalArgumentException());
		chooseTrackInfo(2);
		// Waits up to about five seconds for the task to clear itself from trackInfoTask.
		for (int i = 0; i < 250 && activity.trackInfoTask != null; i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertNull(activity.trackInfoTask);
		// The latest dialog is still the progress dialog, so the failed read opened no info
		// dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception
	{
		AudioItem item = streamItem(0);
		// Fields by position are current listeners, online flag, peak, maximum, unique and bit
		// rate, then the song title; here 12 listeners, online, peak 40, maximum 100, 9 unique,
		// 128 kbps, "Song, with comma".
		body = "<html><body>12,1,40,100,9,128,Song, with comma</body></html>";
		Dialog dialog = openTrackInfo(0);
		String separator = System.getProperty("line.separator");
		// The title field joins the item title, an empty line and the song title, using the
		// platform line separator.
		assertEquals(item.title + separator + separator + "Song, with comma",
			text(dialog, R.id.title_text));
		assertEquals("Stream is online" + separator + "Listeners: 12 (9 unique)" + separator
			+ "Peak listeners: 40" + separator + "Maximum listeners: 100" + separator
			+ "Bit rate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals(item.description, text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void failingStreamServerShowsTitleOnly() throws Exception
	{
		// body stays null, so the server answers 500 and the dialog shows only the title.
		AudioItem item = streamItem(2);
		Dialog dialog = openTrackInfo(2);
		assertEquals(item.title, text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingProgressCancelsTask() throws Exception
	{
		// release stays held, so the server does not answer while the progress dialog is up.
		streamItem(0);
		body = "<html><body>1,1,1,1,1,64,Late</body></html>";
		chooseTrackInfo(0);
		TrackInfoTask<?, ?> task = activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling the progress dialog cancels the task before the server has replied.
		progress.cancel();
		idle();
		assertTrue(task.isCancelled());
		// Releasing the reply lets the cancelled task reach FINISHED.
		release.countDown();
		for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		idle();
		// The progress dialog is still the latest and is closed, so the cancelled task opened no
		// info dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void parsesSevenHtml()
	{
		// Trace: 3 current, 0 online, 4 peak, 5 maximum, 6 unique, 96 kbps; all fields from the
		// seventh on, trailing comma included, are joined back into the song title "A,B,".
		TrackMetadata metadata = TrackMetadata.parse("<html><body>3,0,4,5,6,96,A,B,</body></html>");
		assertEquals(3, metadata.currentListeners);
		assertEquals(0, metadata.online);
		assertEquals(4, metadata.peakListeners);
		assertEquals(5, metadata.maxListeners);
		assertEquals(6, metadata.uniqueListeners);
		assertEquals(96, metadata.bitrate);
		assertEquals("A,B,", metadata.getSongTitle());
		// Fewer than seven fields, a non-numeric field, or text without the html body all give the
		// shared empty instance, hence assertSame.
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>3,1,4,5,6,96</body></html>"));
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>3,x,4,5,6,96,A</body></html>"));
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("Not found"));
	}

	/** Makes the row a live stream served by this test's server. */
	private AudioItem streamItem(int row) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				try
				{
					// Every reply waits on release, letting tests keep a request in flight.
					release.await();
				}
				catch (InterruptedException e)
				{
					throw new java.io.IOException(e);
				}
				String text = body;
				// A null body gives an empty 500 reply; otherwise the body is sent with status
				// 200.
				byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
				exchange.sendResponseHeaders(text == null ? 500 : 200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		AudioItem item = playlist().getItem(row);
		item.streamType = AudioItem.StreamType.STREAM;
		// The stream URI uses the server's host and port; /7.html is the only path the server
		// handles.
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		return item;
	}

	private Playlist playlist() throws Exception
	{
		// The screen's playlist field is private, so it is read by reflection to change items in
		// place.
		Field field = Audio196322.class.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist)field.get(activity);
	}

	/** Long press on the row, then Track info in its context menu. */
	private void chooseTrackInfo(int row)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.getChildAt(row).performLongClick();
		// Idling after the long press lets the context dialog show before its list is read;
		// position 0 is Track info.
		idle();
		ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		shadowOf(menu).performItemClick(0);
		idle();
	}

	/** Opens the track info of the row and waits for the info dialog. */
	private Dialog openTrackInfo(int row) throws Exception
	{
		// Released first so the server, or a blocking transform, answers at once.
		release.countDown();
		chooseTrackInfo(row);
		for (int i = 0; i < 250; i++)
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The first showing dialog that is not the progress dialog is taken as the info
			// dialog.
			if (!(dialog instanceof ProgressDialog) && dialog.isShowing())
			{
				return dialog;
			}
			Thread.sleep(20);
			idle();
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView)dialog.findViewById(id);
		// Asserting visibility here means hidden sections are checked through getVisibility
		// directly instead of through this helper.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
