/*
 * Keeps a list of tracks together with its play order, repeat mode, current index and the player
 * state shown on the current row; previous() and advance() move the current index through the
 * sequential or shuffled order. PlaylistExpander builds a playlist from the parallel track
 * resource arrays and can first replace each playlist entry with the tracks of its remote M3U
 * list. PlaylistStore reads and writes the JSON file: load() must run before the
 * Playlist(PlaylistStore, Context) constructor, which reads store.data, and write() saves what
 * toJson() returns with the same keys the constructor reads back.
 */
package com.privinor.ostsamuraix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** A list of tracks with its play order, repeat mode and current track. */
public class Playlist
{
	/**
	 * SHUFFLE follows shuffleOrder only while its size equals the track count; otherwise the
	 * tracks play in index order.
	 */
	public enum PlayOrder
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Only advance() with AdvanceSource.AUTOMATIC looks at the repeat mode; a manual move always
	 * wraps.
	 */
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/** What moves playback on: the user, or the end of a track. */
	public enum AdvanceSource
	{
		MANUAL,
		AUTOMATIC
	}

	/** Whether an activity's tracks hold a playlist entry, by the activity's simple class name. */
	private static final HashMap<String, Boolean> expandableCache = new HashMap<>();

	/** Identifies the playlist; it is also its asset folder. */
	public String id;
	public String name;
	/** The asset folder that holds the playlist's file tracks. */
	public String folder;
	/** The class name of the activity that built the playlist. */
	public String source;
	public String artist;
	public String year;
	public String album;
	public String genre;
	/**
	 * currentIndex and the entries of shuffleOrder are indexes into this list, so changing it
	 * without shuffle() leaves a stale shuffle order that getPlayOrderIndexes() then ignores.
	 */
	public ArrayList<AudioItem> items = new ArrayList<>();
	/** The track indexes in shuffled order, or null before the first shuffle. */
	public ArrayList<Integer> shuffleOrder;
	/**
	 * May differ from playOrderSetting, which keeps the order chosen when the playlist was built.
	 */
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The play order the playlist was built with. */
	public PlayOrder playOrderSetting = PlayOrder.SEQUENTIAL;
	/** The repeat mode the playlist was built with. */
	public RepeatMode repeatSetting = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/** The playback state shown on the current track's row. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** The index of the current track, or -1 if there is none. */
	private int currentIndex = -1;

	/**
	 * Package-private: PlaylistExpander.build() uses it and then fills in every field itself.
	 */
	Playlist()
	{
	}

	/** Creates the playlist that a store has loaded. */
	public Playlist(PlaylistStore store, Context context) throws IOException
	{
		// Any JSONException from a missing key, and any IllegalArgumentException from valueOf() on
		// an unknown enum name, is turned into one IOException.
		try
		{
			JSONObject json = store.data;
			// org.json drops a key when it is put with a null value, so a field that was null when
			// saved is absent from the file and comes back as null through this fallback.
			id = json.optString("id", null);
			name = json.optString("name", null);
			folder = json.optString("folder", null);
			source = json.optString("source", null);
			artist = json.optString("artist", null);
			year = json.optString("year", null);
			album = json.optString("album", null);
			genre = json.optString("genre", null);
			playOrder = PlayOrder.valueOf(json.getString("playOrder"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playOrderSetting = PlayOrder.valueOf(json.getString("playOrderSetting"));
			repeatSetting = RepeatMode.valueOf(json.getString("repeatSetting"));
			expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			// The index is restored as saved and is not checked against the track count; getItem()
			// returns null for an index that is out of range.
			currentIndex = json.getInt("currentIndex");
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); ++ i)
			{
				JSONObject itemJson = array.getJSONObject(i);
				AudioItem item = new AudioItem(itemJson.optString("uri", null),
					itemJson.optString("title", null),
					itemJson.optString("description", null),
					AudioItem.StreamType.valueOf(itemJson.getString("streamType")));
				item.album = itemJson.optString("album", null);
				item.artist = itemJson.optString("artist", null);
				item.year = itemJson.optString("year", null);
				items.add(item);
			}
			// toJson() writes shuffleOrder only when it is non-null, so a missing array here
			// restores the null that means no shuffle has happened yet.
			array = json.optJSONArray("shuffleOrder");
			if (array != null)
			{
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < array.length(); ++ i)
				{
					shuffleOrder.add(array.getInt(i));
				}
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Invalid playlist file", e);
		}
	}

	/** Returns true if the activity's track types hold a playlist entry, which makes the list
	 * expandable. The answer is kept until clearCache(). */
	public static boolean isExpandable(Context context)
	{
		// The key is the simple class name, so an activity named MainActivity is looked up in the
		// array resource "MainActivity_track_types".
		String key = context.getClass().getSimpleName();
		Boolean expandable;

		// The static cache can be reached from several threads, and the lock is held through the
		// resource lookup, so each key is worked out once.
		synchronized (expandableCache)
		{
			expandable = expandableCache.get(key);
			if (expandable == null)
			{
				Resources resources = context.getResources();
				int typesId = resources.getIdentifier(key + "_track_types", "array",
					context.getPackageName());
				expandable = Boolean.FALSE;
				// getIdentifier() returns 0 when there is no such array, and then false is cached
				// for the activity.
				if (typesId != 0)
				{
					for (String type : resources.getStringArray(typesId))
					{
						if (AudioItem.StreamType.fromTrackType(type) == AudioItem.StreamType.PLAYLIST)
						{
							expandable = Boolean.TRUE;
							break;
						}
					}
				}
				expandableCache.put(key, expandable);
			}
		}

		return expandable.booleanValue();
	}

	/** Forgets the answers of isExpandable(). */
	public static void clearCache()
	{
		synchronized (expandableCache)
		{
			expandableCache.clear();
		}
	}

	public int size()
	{
		// Treats a null items list as empty, so the index checks below also hold for it.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		// For three tracks the valid indexes are 0 to 2; the -1 that means no current track is
		// never valid.
		return index >= 0 && index < size();
	}

	/** Returns the track at the index, or null if there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Returns the URI of the track at the index, or null if there is none. */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);

		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	/** Returns the current track, or null if there is none. */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** Returns true if there is a track with a URI at the index. */
	public boolean canPlay(int index)
	{
		AudioItem item = getItem(index);

		// An empty URI counts as unplayable, the same as a null one.
		return item != null && item.uri != null && item.uri.length() > 0;
	}

	/** Returns true if the other playlist has the same ID. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Only the IDs are compared, through Util.same(); tracks and settings are not looked at.
		return other != null && Util.same(id, other.id);
	}

	/** Makes a new random shuffle order. */
	public void shuffle()
	{
		// Replaces any earlier order with a new permutation of 0 to size()-1; it has to be called
		// again after the track count changes, or the old order is ignored.
		shuffleOrder = new ArrayList<>();
		for (int i = 0, count = size(); i < count; ++ i)
		{
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/** Returns the track indexes in play order. */
	private ArrayList<Integer> getPlayOrderIndexes()
	{
		ArrayList<Integer> order;

		// The size check stops a shuffle order that was made for a different track count from
		// being used.
		if (playOrder == PlayOrder.SHUFFLE
			&& shuffleOrder != null
			&& shuffleOrder.size() == size())
		{
			order = shuffleOrder;
		}
		else
		{
			// A new sequential list is built on each call, so callers never change shuffleOrder
			// through it.
			order = new ArrayList<>();
			for (int i = 0, count = size(); i < count; ++ i)
			{
				order.add(i);
			}
		}

		return order;
	}

	/** Moves to the previous track in play order, wrapping to the last.
	 * @return The new current index, or -1 if the playlist is empty */
	public int previous()
	{
		int count = size();

		if (count == 0)
		{
			return -1;
		}
		ArrayList<Integer> order = getPlayOrderIndexes();
		// indexOf() gives -1 when the current index is not in the order, for example -1, and the
		// resulting -2 wraps to the last position. With order [2, 0, 1] and current index 0 the
		// position is 0, so the new index is 2; from index 2 the position is -1, which wraps to
		// index 1.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			position = count - 1;
		}
		currentIndex = order.get(position);

		return currentIndex;
	}

	/** Moves to the next track in play order. The user's move wraps to the first track; at the end
	 * of a track the repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF ends after the
	 * last track.
	 * @return The new current index, or -1 if playback ends */
	public int advance(AdvanceSource advanceSource)
	{
		int count = size();

		if (count == 0)
		{
			return -1;
		}
		// Only a track that ends on its own repeats under ONE_TRACK, and only when the current
		// index is valid; a user's skip still moves on.
		if (advanceSource == AdvanceSource.AUTOMATIC
			&& repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		ArrayList<Integer> order = getPlayOrderIndexes();
		// With no current track, indexOf() gives -1 and the position is 0, so playback starts at
		// the first track in play order. With order [2, 0, 1] and current index 1 the position is
		// 3, which is past the end.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= count)
		{
			if (advanceSource == AdvanceSource.AUTOMATIC
				&& repeatMode == RepeatMode.OFF)
			{
				// currentIndex is left on the last track when playback ends.
				return -1;
			}
			position = 0;
		}
		currentIndex = order.get(position);

		return currentIndex;
	}

	/** Returns the playlist as the JSON of its file. */
	JSONObject toJson() throws JSONException
	{
		// Uses the same keys the constructor reads; a null field is left out of the object because
		// org.json removes a key put with null.
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("source", source);
		json.put("artist", artist);
		json.put("year", year);
		json.put("album", album);
		json.put("genre", genre);
		// Enums are stored by name so that valueOf() in the constructor can read them back.
		json.put("playOrder", playOrder.name());
		json.put("repeatMode", repeatMode.name());
		json.put("playOrderSetting", playOrderSetting.name());
		json.put("repeatSetting", repeatSetting.name());
		json.put("expandMode", expandMode.name());
		json.put("playerState", playerState.name());
		json.put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
		{
			JSONObject itemJson = new JSONObject();
			itemJson.put("uri", item.uri);
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("album", item.album);
			itemJson.put("artist", item.artist);
			itemJson.put("year", item.year);
			itemJson.put("streamType", item.streamType.name());
			array.put(itemJson);
		}
		json.put("items", array);
		if (shuffleOrder != null)
		{
			// Only written once a shuffle has happened, so a null order round-trips as a missing
			// key.
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}

		return json;
	}

	/** Builds a playlist from the track resources, expanding its playlist entries on request. */
	public static class PlaylistExpander
	{
		/**
		 * The expander itself sets only RUNNING and DONE, in expand(), and cancel() sets
		 * CANCELLED; DEFAULT is the starting value.
		 */
		public enum ExpanderState
		{
			DEFAULT,
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		/**
		 * build() uses the ID as both the playlist's id and its asset folder.
		 */
		public String playlistId;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The class name of the activity the playlist belongs to. */
		public String className;
		/** Volatile because cancel() is called from another thread than expand(). */
		public volatile ExpanderState state = ExpanderState.DEFAULT;
		public String artist;
		public String year;
		public String album;
		public String genre;

		/** The tracks of the playlist, set by setTracks() or expand(). */
		private ArrayList<AudioItem> tracks = new ArrayList<>();
		/** True if a playlist entry could not be fetched. */
		private boolean failed;

		public PlaylistExpander(Context context)
		{
			// Stores the full class name, while isExpandable() keys its cache by the simple name.
			className = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		/** Sets the tracks from the track resources, leaving playlist entries unexpanded. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// The four arrays run in parallel: each must have at least files.length entries, or
			// the loop throws ArrayIndexOutOfBoundsException.
			tracks = new ArrayList<>();
			for (int i = 0; i < files.length; ++ i)
			{
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
					AudioItem.StreamType.fromTrackType(types[i])));
			}
		}

		/** Returns the playlist of the tracks set, without using the network. */
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.folder = playlistId;
			playlist.source = className;
			playlist.artist = artist;
			playlist.year = year;
			playlist.album = album;
			playlist.genre = genre;
			// The playlist gets its own copy, so later calls to setTracks() or expand() do not
			// change its items.
			playlist.items = new ArrayList<>(tracks);
			playlist.playOrder = playOrder;
			// Current and built-with settings start equal; the playlist can change the current
			// ones later.
			playlist.playOrderSetting = playOrder;
			playlist.repeatMode = repeatMode;
			playlist.repeatSetting = repeatMode;
			playlist.expandMode = expandMode;
			// Shuffles only after items is set, because shuffle() sizes the order by the track
			// count.
			if (playOrder == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}

			return playlist;
		}

		/** Sets the tracks, fetching each playlist entry over HTTP and listing its entries in its
		 * place. Runs on the calling thread, so it is called from a background one, and stops when
		 * cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
			String[] types)
		{
			state = ExpanderState.RUNNING;
			// Resetting failed lets the same expander run again without an earlier failure making
			// toPlaylist() return null.
			failed = false;
			setTracks(files, titles, descriptions, types);
			ArrayList<AudioItem> expanded = new ArrayList<>();
			// A cancel stops the loop early, and tracks then holds only the part that was
			// expanded.
			for (int i = 0; i < tracks.size() && !isCancelled(); ++ i)
			{
				AudioItem track = tracks.get(i);
				if (track.streamType == AudioItem.StreamType.PLAYLIST)
				{
					// A failed entry does not stop the loop; whatever entries were read before the
					// failure stay in the list, but toPlaylist() returns null.
					failed |= !addEntries(track, expanded);
				}
				else
				{
					expanded.add(track);
				}
			}
			tracks = expanded;
			// After a cancel the state stays CANCELLED rather than DONE.
			if (!isCancelled())
			{
				state = ExpanderState.DONE;
			}

			return this;
		}

		/** Adds the entries of a remote M3U list; #EXTINF lines give their titles.
		 * @return False if the list could not be fetched */
		private boolean addEntries(AudioItem list, ArrayList<AudioItem> entries)
		{
			HttpURLConnection connection = null;
			boolean fetched;

			try
			{
				// A malformed URI throws MalformedURLException, which is an IOException, so the
				// entry simply counts as not fetched.
				URL listUrl = new URL(list.uri);
				connection = (HttpURLConnection)listUrl.openConnection();
				// Any status other than 200 counts as a failure, and nothing is added.
				fetched = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				if (fetched)
				{
					BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String title = null;
					String line;
					// A cancel stops reading but still reports the list as fetched; toPlaylist()
					// checks isCancelled() on its own.
					while ((line = reader.readLine()) != null && !isCancelled())
					{
						line = line.trim();
						if (line.startsWith("#EXTINF"))
						{
							int comma = line.indexOf(',');
							// "#EXTINF:123,Song" gives the title "Song"; a line without a comma
							// clears the title, and the entry is then named after its own line.
							title = comma != -1 ? line.substring(comma + 1).trim() : null;
						}
						else if (line.length() > 0 && !line.startsWith("#"))
						{
							String uri = new URL(listUrl, line).toString();
							entries.add(new AudioItem(uri, title != null ? title : line,
								list.description, AudioItem.StreamType.URL));
							// An #EXTINF title applies only to the entry that comes right after
							// it.
							title = null;
						}
					}
				}
			}
			catch (IOException e)
			{
				fetched = false;
			}
			finally
			{
				if (connection != null)
				{
					// The connection is released on every path, including failures.
					connection.disconnect();
				}
			}

			return fetched;
		}

		/** Returns the expanded playlist, or null if a playlist entry could not be fetched or
		 * the expansion was cancelled. */
		public Playlist toPlaylist()
		{
			return failed || isCancelled() ? null : build();
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}

	/** Reads and writes a playlist's file: JSON with the time it was saved. */
	public static class PlaylistStore
	{
		/**
		 * load() sets LOADING, DONE and FAILED, and write() sets none of these states.
		 */
		public enum StoreState
		{
			DEFAULT,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Volatile because the playlist manager cancels from another thread. */
		public volatile StoreState state = StoreState.DEFAULT;
		/** When the playlist was saved, in ms since 1970. */
		public long timestamp;
		/** The playlist to write. */
		private Playlist playlist;
		/** The file's content once loaded. */
		JSONObject data;

		public PlaylistStore()
		{
		}

		/**
		 * Needed for write(); a store made with the other constructor can only load.
		 */
		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		/** Reads the app's private file.
		 * @throws java.io.FileNotFoundException If there is no such file */
		public void load(Context context, String filename) throws IOException
		{
			state = StoreState.LOADING;
			// If the file is missing, openFileInput() throws before the try, and the state stays
			// LOADING.
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// A cancel stops the read early, and DONE is then not set below.
				while ((count = in.read(buffer)) != -1 && !isCancelled())
				{
					bytes.write(buffer, 0, count);
				}
				data = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails like any other invalid JSON.
				timestamp = data.getLong("timestamp");
				if (!isCancelled())
				{
					state = StoreState.DONE;
				}
			}
			catch (JSONException e)
			{
				state = StoreState.FAILED;
				throw new IOException("Invalid playlist file", e);
			}
			finally
			{
				// The stream is closed whether the parse succeeds or fails.
				in.close();
			}
		}

		/** Writes the playlist, stamped with the current time. */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				// The time is taken before serializing, so the field and the saved file agree.
				timestamp = System.currentTimeMillis();
				JSONObject json = playlist.toJson();
				json.put("timestamp", timestamp);
				// out is neither flushed nor closed here; the caller owns it.
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
