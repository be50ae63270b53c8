/*
 * Drives Audio196322_PlaylistManager with intents and checks the broadcasts it sends back, and
 * also tests the Playlist and AudioItem logic directly. setUp registers one receiver that records
 * each broadcast in got as "<last action segment> <STATUS extra>". It also starts a local HTTP
 * server that returns the same M3U body for every path, holds /slow.m3u until release is counted
 * down, and answers 404 for /missing.m3u. run() clears got, hands the intent over, then drains the
 * main looper so queued broadcasts reach the receiver before the list is returned. The current
 * playlist is static on the manager, so tearDown sets it back to null.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are built as P + "action." + name and broadcasts are listened for as P +
	 * "broadcast." + name; every extra key is X + name.
	 */
	private static final String P = "com.privinor.ostsamuraix.Audio196322.PlaylistManager.";
	private static final String X = "com.privinor.ostsamuraix.PlaylistManager.extra.";

	/**
	 * Entries look like "PLAYLIST_SAVED null", where null means the broadcast carried no STATUS
	 * extra.
	 */
	private final ArrayList<String> got = new ArrayList<>();
	/**
	 * Counted down on the server's first request, whatever its path, so the cancel test can wait
	 * until the manager is actually fetching.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds /slow.m3u replies open; tearDown counts it down so a held server thread never waits
	 * out its full 10 seconds after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		Host.install();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
			"PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(P + "broadcast." + name);
		}
		// Registered on the application context so broadcasts from the manager reach it.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// The action's last segment is kept, e.g. "...broadcast.ERROR" becomes "ERROR",
				// then joined with the STATUS extra.
				got.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "STATUS"));
			}
		}, filter);
		// Port 0 lets the system pick a free port, read back later through
		// server.getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				String path = exchange.getRequestURI().getPath();
				// Counted before the slow wait, so the test learns that the request arrived while
				// its reply is still held.
				requested.countDown();
				if (path.equals("/slow.m3u"))
				{
					try
					{
						release.await(10, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
					}
				}
				// The body has one EXTINF-titled relative entry, a blank line, and one absolute
				// URL with no EXTINF; expandListsThePlaylistEntryOrFails expects the first to
				// resolve against the server and the second to take its URL as title.
				byte[] body = "#EXTM3U\n#EXTINF:12,First\na.mp3\n\nhttp://127.0.0.1:9/b.mp3\n".getBytes("UTF-8");
				// /missing.m3u gets the same body with status 404, so only the status marks the
				// failure.
				exchange.sendResponseHeaders(path.equals("/missing.m3u") ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// Released before stopping, so a handler held on /slow.m3u returns instead of blocking
		// shutdown.
		release.countDown();
		server.stop(0);
		Audio196322_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Builds a playlist with id and name "Name " + id, passing the same "t" + i strings for files,
	 * titles and descriptions and the given track types; with no types the playlist is empty, as
	 * used for identity checks.
	 */
	private static Playlist playlist(String id, String... types)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name " + id);
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; ++ i)
		{
			files[i] = "t" + i;
		}
		expander.setTracks(files, files, files, types);
		return expander.build();
	}

	private static Intent intent(String action, String filename)
	{
		// The intent names the manager class explicitly; the filename may be null, which SAVE
		// answers with ERROR_SAVING.
		Intent intent = new Intent(P + "action." + action, null, RuntimeEnvironment.getApplication(),
			Audio196322_PlaylistManager.class);
		return intent.putExtra(X + "FILENAME", filename);
	}

	private Intent expand(String filename)
	{
		// Points the manager at the shipped track arrays; with SAVE_AFTER_EXPANDING set and a
		// filename such as "e.json" a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED, while
		// with "" the tests see only PLAYLIST_EXPANDED.
		return intent("EXPAND", filename)
			.putExtra(X + "FILES_RES_ID", R.array.Audio196322_track_files)
			.putExtra(X + "TITLES_RES_ID", R.array.Audio196322_track_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio196322_track_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio196322_track_types)
			.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private ArrayList<String> run(Intent intent) throws Exception
	{
		got.clear();
		Host.deliver(intent);
		// Idling the main looper lets the broadcasts sent while handling the intent arrive before
		// got is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/** The manager, its resources giving a file track and the playlist entry at the path on the
	 * test's server in place of the shipped arrays (src/main/res has no playlist entry). */
	private Audio196322_PlaylistManager withPlaylistEntry(String path) throws Exception
	{
		// The URL points at the test server's random port, so it is rebuilt on each call.
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// Track files become "track1.wav" and the URL, types become "file" and "playlist", and
		// every other array id (titles, descriptions) yields "One" and "List".
		final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
			app.getResources().getConfiguration())
		{
			@Override
			public String[] getStringArray(int id)
			{
				if (id == R.array.Audio196322_track_files)
				{
					return new String[] {"track1.wav", url};
				}
				return id == R.array.Audio196322_track_types ? new String[] {"file", "playlist"}
					: new String[] {"One", "List"};
			}
		};
		Audio196322_PlaylistManager service = Host.service(Audio196322_PlaylistManager.class);
		// Replacing the service's ContextWrapper.mBase with a wrapper that returns the custom
		// Resources makes the manager's getResources() calls see the two-entry arrays.
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(service, new ContextWrapper((Context)base.get(service))
		{
			@Override
			public Resources getResources()
			{
				return resources;
			}
		});
		// Each call also resets the current playlist to a single-file playlist "L", so a second
		// call starts from the same state.
		Audio196322_PlaylistManager.setCurrentPlaylist(playlist("L", "file"));
		return service;
	}

	@Test
	public void loadReportsStaleAndNotFound() throws Exception
	{
		// SAVE needs a current playlist; a successful save broadcasts PLAYLIST_SAVED with no
		// status.
		Audio196322_PlaylistManager.setCurrentPlaylist(playlist("L", "file"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), run(intent("SAVE", "old.json")));
		// Sleeping 20 ms makes the saved file older than the 5 ms MAX_AGE_MILLISECS given to LOAD,
		// so LOAD reports STALE.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
			run(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 5L)));
		// none.json is never written, so LOAD reports NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "none.json")));
	}

	@Test
	public void saveThenLoadRoundTripsEveryField() throws Exception
	{
		// Every public field is set away from its default so that a field lost in the save/load
		// round trip fails the comparison below.
		Playlist saved = playlist("S", "file", "url", "stream");
		saved.folder = "fo";
		saved.source = "src";
		saved.artist = "ar";
		saved.year = "1999";
		saved.album = "al";
		saved.genre = "ge";
		saved.playOrder = Playlist.PlayOrder.SHUFFLE;
		saved.shuffle();
		saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		saved.repeatSetting = Playlist.RepeatMode.ALL_TRACKS;
		saved.playerState = AudioService.PlaybackState.Paused;
		saved.setCurrentIndex(2);
		saved.items.get(1).album = "ia";
		saved.items.get(1).artist = "ib";
		saved.items.get(1).year = "2001";
		// A null description checks that null survives saving and loading.
		saved.items.get(2).description = null;
		Audio196322_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), run(intent("SAVE", "s.json")));
		// Cleared so the playlist checked below can only come from the loaded file.
		Audio196322_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run(intent("LOAD", "s.json")));
		Playlist loaded = Audio196322_PlaylistManager.getCurrentPlaylist();
		// Compares every public Playlist field by equals, naming the field in the failure message.
		for (Field field : Playlist.class.getFields())
		{
			assertEquals(field.getName(), field.get(saved), field.get(loaded));
		}
		assertEquals(2, loaded.getCurrentIndex());
		// A null filename makes SAVE fail with ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", null)));
	}

	@Test
	public void expandBuildsTheShippedTracksAndSaves() throws Exception
	{
		// A playlist with this id and no tracks; EXPAND fills it from the shipped arrays and then
		// saves it to e.json.
		Audio196322_PlaylistManager.setCurrentPlaylist(playlist("Audio196322/playlist_668967_652434_196322"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expand("e.json")));
		Playlist expanded = Audio196322_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio196322_track_titles)),
			Arrays.asList(expanded.items.get(0).title, expanded.items.get(1).title, expanded.items.get(2).title));
		assertEquals("track3.wav", expanded.getItemUri(2));
		assertTrue(expanded.getItem(0).isAsset());
		// getFileStreamPath resolves e.json in the app's files directory, showing the save wrote
		// something.
		assertTrue(app.getFileStreamPath("e.json").length() > 0);
	}

	@Test
	public void expandListsThePlaylistEntryOrFails() throws Exception
	{
		// Relative M3U entries are expected to resolve against this base, the directory of the
		// playlist URL.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		withPlaylistEntry("/list.m3u");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null"), run(expand("")));
		Playlist expanded = Audio196322_PlaylistManager.getCurrentPlaylist();
		// Three items: the file track, then the two M3U entries in place of the playlist entry.
		assertEquals(3, expanded.size());
		assertEquals("track1.wav", expanded.getItemUri(0));
		assertEquals(base + "a.mp3", expanded.getItemUri(1));
		assertEquals("First", expanded.getItem(1).title);
		// b.mp3 has no EXTINF line, so its URL doubles as its title.
		assertEquals("http://127.0.0.1:9/b.mp3", expanded.getItem(2).title);
		assertTrue(expanded.getItem(2).isCacheable());
		// The same setup against /missing.m3u; the 404 reply turns expansion into ERROR_EXPANDING.
		withPlaylistEntry("/missing.m3u");
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand("")));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception
	{
		// The expansion runs on its own thread because /slow.m3u blocks onHandleIntent until
		// release is counted down.
		final Audio196322_PlaylistManager service = withPlaylistEntry("/slow.m3u");
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				service.onHandleIntent(expand(""));
			}
		});
		worker.start();
		// Waiting for the request guarantees CANCEL arrives while the fetch is in flight rather
		// than before it.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		Host.deliver(intent("CANCEL", null));
		// Releasing the held reply lets the worker finish; the only broadcast expected afterwards
		// is CANCELLED_EXPANDING, with no PLAYLIST_EXPANDED.
		release.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), got);
	}

	@Test
	public void advanceAndPreviousFollowOrderAndRepeat()
	{
		// Trace with three tracks at index 2: MANUAL wraps to 0, previous wraps back to 2,
		// AUTOMATIC at the end with repeat off gives -1, ONE_TRACK repeats 2, ALL_TRACKS wraps to
		// 0.
		Playlist p = playlist("A", "file", "file", "file");
		p.setCurrentIndex(2);
		assertEquals(0, p.advance(Playlist.AdvanceSource.MANUAL));
		assertEquals(2, p.previous());
		assertEquals(-1, p.advance(Playlist.AdvanceSource.AUTOMATIC));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, p.advance(Playlist.AdvanceSource.AUTOMATIC));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, p.advance(Playlist.AdvanceSource.AUTOMATIC));
		p.playOrder = Playlist.PlayOrder.SHUFFLE;
		// With shuffle order [1, 2, 0] and current track 0 at the order's end, ALL_TRACKS wraps to
		// 1, MANUAL moves to 2, and previous goes back to 1.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		assertEquals(1, p.advance(Playlist.AdvanceSource.AUTOMATIC));
		assertEquals(2, p.advance(Playlist.AdvanceSource.MANUAL));
		assertEquals(1, p.previous());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// Track 0 is last in the shuffle order, so with repeat off AUTOMATIC returns -1.
		assertEquals(-1, p.advance(Playlist.AdvanceSource.AUTOMATIC));
	}

	@Test
	public void indexesPlayabilityAndIdentity()
	{
		Playlist p = playlist("A", "file", "url");
		// An empty URI makes track 1 unplayable even though its index is valid.
		p.items.get(1).uri = "";
		assertFalse(p.isValidIndex(-1));
		assertFalse(p.isValidIndex(2));
		assertTrue(p.canPlay(0));
		assertFalse(p.canPlay(1));
		assertFalse(p.canPlay(2));
		// No current index has been set, so there is no current item.
		assertNull(p.getCurrentItem());
		// Identity compares playlist ids: an empty playlist with id "A" matches, and "B" or null
		// does not.
		assertTrue(p.isSamePlaylist(playlist("A")));
		assertFalse(p.isSamePlaylist(playlist("B")));
		assertFalse(p.isSamePlaylist(null));
	}

	@Test
	public void audioItemFlagsAndParcel()
	{
		String flags = "";
		for (String type : new String[] {"file", "url", "stream", "playlist"})
		{
			AudioItem item = new AudioItem("u", "t", "d", AudioItem.StreamType.fromTrackType(type));
			// Per type the flags read asset, cacheable, printable, live; "file" is asset only,
			// "url" is cacheable and printable, "stream" is printable and live, "playlist" has
			// none.
			flags += (item.isAsset() ? "A" : "-") + (item.isCacheable() ? "C" : "-")
				+ (item.isPrintable() ? "P" : "-") + (item.streamType.isLive() ? "L" : "-") + " ";
		}
		assertEquals("A--- -CP- --PL ---- ", flags);
		AudioItem item = new AudioItem("http://h/x.mp3", "t", null, AudioItem.StreamType.STREAM);
		item.album = "al";
		item.year = "2000";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel is rewound before reading; the round trip is checked with AudioItem's equals,
		// including the null description.
		parcel.setDataPosition(0);
		assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}
}
