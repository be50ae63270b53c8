/*
 * Tests the audio cache service end to end against a local HTTP server: setUp starts the server
 * and records every cache broadcast, send hands the service an action intent directly, and await
 * runs the app through Host.settle until the expected broadcast appears. Downloads, cancels,
 * refused content, deletes, and saving then loading the cache are checked through those broadcasts
 * and the service's own getters; the last two tests check parceling of the cache map and the
 * connection checker on their own.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.privinor.ostsamuraix.CacheItem.State;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** AudioCacheService's downloads, deletes, saves and loads, through its own actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.privinor.ostsamuraix.";
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	/**
	 * Broadcasts in arrival order; await and statuses scan all of it, so a test clears it before
	 * waiting again for an action it has already seen.
	 */
	private final ArrayList<Intent> received = new ArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private Application app;
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	/** Serves AUDIO as audio/mpeg; /page as HTML, /missing with 404, /slow a chunk every 10 ms. */
	@Before
	public void setUp() throws Exception
	{
		// Host.install must come first: it clears the host's services, so Host.service below
		// creates a fresh AudioCacheService for this test.
		Host.install();
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				boolean slow = path.equals("/slow");
				exchange.getResponseHeaders().set("Content-Type",
					path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A length of 0 makes the server send a chunked body of unknown length, so /slow
				// keeps writing for about 10 seconds (1000 chunks, 10 ms apart) and can be
				// cancelled mid-download; /missing still sends a body, only with status 404.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, slow ? 0 : AUDIO.length);
				OutputStream out = exchange.getResponseBody();
				try
				{
					for (int i = 0; i < (slow ? 1000 : 1); ++ i)
					{
						out.write(AUDIO);
						out.flush();
						Thread.sleep(slow ? 10 : 0);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// The client went away
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
			"DELETED", "ERROR", "SAVED", "LOADED"})
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent matches a filter only if the filter lists all of its categories, so broadcasts
		// carrying CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void send(AudioCacheService target, String action, String key, String value)
	{
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra." + key, value);
		intent.putExtra(P + "extra.AUTOPLAY", true);
		// onStartCommand is called on the given instance directly with start ID 1, bypassing
		// Host's stop-self handling; AUTOPLAY is always set so ALREADY_IN_CACHE can be checked to
		// carry it back.
		target.onStartCommand(intent, 0, 1);
	}

	/** Runs the app until a broadcast of the action (with that STATUS, unless null) came, and returns it. */
	private Intent await(String action, String status) throws Exception
	{
		// Up to 1000 rounds of settling then sleeping 10 ms, so a missing broadcast fails only
		// after roughly 10 s.
		for (int i = 0; i < 1000; ++ i)
		{
			Host.settle();
			for (Intent intent : received)
			{
				if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
					&& (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS"))))
				{
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No broadcast " + action + " " + status);
	}

	private ArrayList<String> statuses()
	{
		ArrayList<String> statuses = new ArrayList<>();
		for (Intent intent : received)
		{
			// Only STATUS_CHANGE broadcasts count; their STATUS extras, in order, form the state
			// history.
			if (intent.getAction().endsWith("STATUS_CHANGE"))
			{
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private static void assertSameItems(AudioCache expected, AudioCache actual, String... uris)
	{
		// Compares state, completion, path and offset per listed URI; other entries in actual are
		// not checked.
		for (String uri : uris)
		{
			assertTrue(actual.contains(uri));
			assertEquals(expected.getState(uri), actual.getState(uri));
			assertEquals(expected.getItem(uri).completed, actual.getItem(uri).completed);
			assertEquals(expected.getPath(uri), actual.getPath(uri));
			assertEquals(expected.getItem(uri).offset, actual.getItem(uri).offset);
		}
	}

	@Test
	public void downloadFillsCacheThenAnnouncesIt() throws Exception
	{
		final ArrayList<String> told = new ArrayList<>();
		service.setListener(new CacheListener()
		{
			@Override
			public void onStateChanged(String fromUri, State newStatus)
			{
				told.add(newStatus.name());
			}
		});
		String uri = base + "/a/track.mp3";
		send(service, "DOWNLOAD", "FROM_URI", uri);
		String path = await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getPath(uri), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));

		// A second download of a finished URI is answered with ALREADY_IN_CACHE at the same path
		// instead of a new download.
		send(service, "DOWNLOAD", "FROM_URI", uri);
		Intent cached = await("ALREADY_IN_CACHE", null);
		assertEquals(path, cached.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(cached.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// The history over both requests holds one QUEUED and one DOWNLOADING, so the repeat
		// starts no download; the listener must see exactly what was broadcast.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses());
		assertEquals(statuses(), told);
	}

	@Test
	public void refusedErrorAndCancelledDownloads() throws Exception
	{
		String slow = base + "/slow";
		send(service, "DOWNLOAD", "FROM_URI", slow);
		await("DOWNLOADING", null);
		// The cancel goes to FileDownloader through Host.deliver, as a started service would get
		// it, naming the same URI as the download.
		Host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
			.putExtra(P + "extra.FROM_URI", slow));
		await("STATUS_CHANGE", "CANCELLED");
		assertFalse(service.isCached(slow));

		// An HTML content type and a 404 must both end in ERROR with nothing cached; received is
		// cleared each round so await can't match the previous URI's ERROR.
		for (String uri : new String[] {base + "/page", base + "/missing"})
		{
			received.clear();
			send(service, "DOWNLOAD", "FROM_URI", uri);
			await("ERROR", null);
			assertEquals(State.ERROR, service.getState(uri));
			assertFalse(service.isCached(uri));
		}
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception
	{
		String uri = base + "/track.mp3";
		send(service, "DOWNLOAD", "FROM_URI", uri);
		String path = await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
		send(service, "DELETE", "FROM_URI", uri);
		assertEquals(path, await("DELETED", null).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		// Deleting keeps the entry: it goes back to READY and is no longer completed.
		assertEquals(State.READY, service.getState(uri));
		assertFalse(service.getItem(uri).completed);
	}

	@Test
	public void savedCacheLoadsBack() throws Exception
	{
		String uri = base + "/track.mp3";
		send(service, "LOAD_CACHE", "FILENAME", "destroyed.dat");
		await("LOADED", null);
		assertFalse(service.contains(uri));
		send(service, "DOWNLOAD", "FROM_URI", uri);
		await("DOWNLOADED", null);
		// An offset and a second, merely QUEUED entry give the saved data more than a single
		// finished download.
		service.setItemOffset(uri, 1234);
		service.setState(base + "/queued", State.QUEUED);
		send(service, "SAVE_CACHE", "FILENAME", "saved.dat");
		await("SAVED", null);
		AudioCache saved = service.cache;
		// The loop below expects destroyed.dat, left by this destroy, to hold the same items as
		// saved.dat; settle lets that work finish first.
		service.onDestroy();
		Host.settle();

		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		for (String name : new String[] {"saved.dat", "destroyed.dat"})
		{
			received.clear();
			send(next, "LOAD_CACHE", "FILENAME", name);
			await("LOADED", null);
			assertSameItems(saved, next, uri, base + "/queued");
		}
	}

	@Test
	public void loadWaitsForRunningSave() throws Exception
	{
		String uri = base + "/kept";
		service.setState(uri, State.QUEUED);
		send(service, "SAVE_CACHE", "FILENAME", "busy.dat");
		send(service, "LOAD_CACHE", "FILENAME", "busy.dat");
		// The saver and the loader run on threads of their own, so a load started now may end first.
		ArrayList<Intent> started = new ArrayList<>();
		Intent intent;
		// Drains the services the two sends started, adding each at the front so the one started
		// last is delivered first.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			started.add(0, intent);
		}
		for (Intent each : started)
		{
			Host.deliver(each);
		}
		// Holding the URI after LOADED shows the load read busy.dat only after the save wrote it,
		// even though it was delivered first.
		await("LOADED", null);
		assertTrue(service.contains(uri));
	}

	@Test
	public void mapSurvivesParcel()
	{
		AudioCacheMap map = new AudioCacheMap();
		map.setStateAt("a", 5, State.PAUSED);
		map.setPath("a", "/x/a");
		map.setCompleted("a", true);
		map.setState("b", State.QUEUED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinding is needed: after writing, the position is at the end and reading would find
		// nothing.
		parcel.setDataPosition(0);
		assertSameItems(map, AudioCacheMap.CREATOR.createFromParcel(parcel), "a", "b");
	}

	@Test
	public void connectionFollowsInterfaces() throws Exception
	{
		boolean up = false;
		boolean wifi = false;
		// The expectation is computed from the machine's own interfaces: any up, non-loopback one
		// means connected, and one whose name starts with wlan means Wi-Fi.
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if (face.isUp() && !face.isLoopback())
			{
				up = true;
				wifi |= face.getName().startsWith("wlan");
			}
		}
		assertEquals(up, ConnectionChecker.isConnected());
		assertEquals(wifi, ConnectionChecker.isWifiConnected());
	}
}
