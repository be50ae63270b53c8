/*
 * Runs playlist work (load from app-private storage, expand from string-array resources, save back
 * to storage) one intent at a time on the IntentService worker thread, and announces each outcome
 * by broadcast. A CANCEL intent is caught in onStartCommand on the main thread, so it can raise
 * flags and cancel the live store or expander while the worker is busy. The static current
 * playlist carries results between LOAD, EXPAND and SAVE. setStatus mirrors every phase into
 * shared preferences, which the static status queries read without talking to the service.
 */
package com.privinor.ostsamuraix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.privinor.ostsamuraix.Playlist.PlaylistExpander;
import com.privinor.ostsamuraix.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the
 * results by broadcast.
 */
public class Audio196322_PlaylistManager extends IntentService {
	/**
	 * Names the worker thread that IntentService uses to run onHandleIntent.
	 */
	public Audio196322_PlaylistManager() {
		super("Audio196322_PlaylistManager");
	}

	/**
	 * Static so a playlist loaded or expanded by one service instance is still there for a later
	 * SAVE or EXPAND and for other components through the accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The next four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return Audio196322_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio196322_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// A store is not marked cancelled while the service status is SAVING, so teardown does not
		// cut into a save in progress; only a LOADING or SAVING store is touched.
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& ((store.state == PlaylistStore.StoreState.LOADING)
						|| (store.state == PlaylistStore.StoreState.SAVING))) {
			store.state = PlaylistStore.StoreState.CANCELLED;
		}
		if ((expander != null) && ((expander.state == PlaylistExpander.ExpanderState.PENDING)
				|| (expander.state == PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The intent may be null, in which case nothing is done.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.privinor.ostsamuraix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename is rejected with ERROR_LOADING before any file access.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, and any of the three flags
					// discards even a playlist that loaded fully.
					if (cancelled || ((store != null) && store.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist is broadcast with whatever status loadPlaylist left
						// (NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the store failed
						// without an exception), so receivers can tell the cases apart.
						if (playlist != null) {
							final Intent messageLoadedIntent = new Intent();
							messageLoadedIntent.setAction(
									"com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							Audio196322_PlaylistManager.setCurrentPlaylist(playlist);
							messageLoadedIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(messageLoadedIntent);
						} else {
							final Intent messageNotLoadedIntent = new Intent();
							messageNotLoadedIntent.setAction(
									"com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							messageNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							messageNotLoadedIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.STATUS",
									status.name());
							messageNotLoadedIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(messageNotLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				final Playlist currentPlaylist = Audio196322_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Resource ids missing from the intent default to 0.
					final int filesResId = intent.getIntExtra(
							"com.privinor.ostsamuraix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.privinor.ostsamuraix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.privinor.ostsamuraix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.privinor.ostsamuraix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME");
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra("com.privinor.ostsamuraix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (!cancelled) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the current playlist, so the expanded
							// playlist keeps its artist, year, album and genre.
							expander.artist = currentPlaylist.artist;
							expander.year = currentPlaylist.year;
							expander.album = currentPlaylist.album;
							expander.genre = currentPlaylist.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					// Expander cancellation wins over a finished expansion, so a result that
					// completes just as CANCEL arrives is not published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent messageExpandedIntent = new Intent();
						messageExpandedIntent.setAction(
								"com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						messageExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio196322_PlaylistManager.setCurrentPlaylist(playlist);
						messageExpandedIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						sendBroadcast(messageExpandedIntent);
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(Audio196322_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME"));
			} else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a job that
		// is already running. The intent is still passed to super, and onHandleIntent then ignores
		// it.
		if ((intent != null)
				&& "com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark this store cancelled
		// mid-load.
		this.store = new PlaylistStore();
		try {
			final long startTime = System.currentTimeMillis();
			store.load(this, filename);
			// A store that ends FAILED without throwing leaves the status at LOADING and returns
			// null.
			if (!store.isCancelled() && (store.state != PlaylistStore.StoreState.FAILED)) {
				// Example: with the default maxAgeMillis of 86,400,000 and a timestamp two hours
				// before the start, elapsedMillis is 7,200,000, so the playlist is FRESH; at 25
				// hours it is STALE.
				final long elapsedMillis = startTime - store.timestamp;
				// A maxAgeMillis of 0 or less accepts any age. A negative age, meaning a
				// timestamp later than the start, counts as stale. The intent default is one
				// day.
				if ((maxAgeMillis <= 0) || ((elapsedMillis >= 0) && (elapsedMillis <= maxAgeMillis))) {
					playlist = new Playlist(store, this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			try {
				// Setting SAVING here also shields this save from onDestroy, which skips the store
				// while the status is SAVING.
				setStatus(PlaylistStatus.SAVING);
				this.store = new PlaylistStore(playlist);
				DataOutputStream out = null;
				try {
					// The store state tracks the write for onDestroy and CANCEL; a failure marks
					// it FAILED and rethrows so the outer handler broadcasts the error.
					store.state = PlaylistStore.StoreState.SAVING;
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));
					store.write(out);
					store.state = PlaylistStore.StoreState.DONE;
				} catch (final IOException ex) {
					store.state = PlaylistStore.StoreState.FAILED;
					throw ex;
				} finally {
					// The stream is flushed, then closed even if the flush throws; an exception
					// from either skips the SAVED broadcast.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent messageSavedIntent = new Intent();
				messageSavedIntent.setAction(
						"com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_SAVED");
				messageSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageSavedIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(messageSavedIntent);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is written with commit, which is synchronous, so a component that calls
	 * getStoredStatus right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.privinor.ostsamuraix.Audio196322.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored value comes from setStatus,
	 * which writes only enum names.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.privinor.ostsamuraix.Audio196322.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the persisted status, so it works from any component holding a context, with no
	 * binding to the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = Audio196322_PlaylistManager.getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio196322_PlaylistManager.getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio196322_PlaylistManager.getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent messageErrorIntent = new Intent();
		messageErrorIntent.setAction("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.ERROR");
		messageErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageErrorIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			messageErrorIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			messageErrorIntent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(messageErrorIntent);
	}
}
