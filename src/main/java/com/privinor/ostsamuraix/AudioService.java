/*
 * Service that owns one MediaPlayer and plays tracks from the Playlist it is given. Transport
 * commands (play, pause, stop, previous, next) arrive as start intents, while a bound client uses
 * the getters, seekTo and the playlist and repeat setters. Each track gets a fresh player prepared
 * asynchronously, so playback begins in onPrepared. On completion the playlist picks the next
 * index, and on error playback stops. Every state change is copied into playlist.playerState and
 * broadcast, which is how clients learn what happened.
 */
package com.privinor.ostsamuraix;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Started with its actions, bound for its state, and tells its
 * clients of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.privinor.ostsamuraix.audio.action.";

	/** The position of the playlist in the play queue, which holds one playlist. */
	public int queueIndex;

	/** The playlist being played, or null. */
	private Playlist playlist;

	/** The player of the current track, or null when stopped. */
	private MediaPlayer player;

	/** True once the player is ready to play the current track. */
	private boolean prepared;

	private PlaybackState state = PlaybackState.Stopped;

	/** True to play the playlist's current track as soon as a playlist is set. */
	private boolean playOnLoad;

	/** The track being played, or null. */
	private AudioItem currentItem;

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION_PREFIX + "PREV";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action))
		{
			// A missing index is -1, which play() treats as invalid and replaces with the first
			// track in play order.
			int index = intent.getIntExtra("com.privinor.ostsamuraix.extra.TRACK_INDEX", -1);
			// Play of the paused track resumes it
			if (state == PlaybackState.Paused
				&& playlist != null
				&& index == playlist.getCurrentIndex()
				&& AudioItem.isSameItem(currentItem, playlist.getItem(index)))
			{
				// Paused is reached only from Playing, so the player is already prepared and
				// start() continues from the paused position.
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			// Pause applies only while Playing; during Preparing the request is dropped.
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null)
			{
				moveTo(playlist.previous());
			}
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null)
			{
				moveTo(playlist.advance(Playlist.AdvanceSource.MANUAL));
			}
		}

		// With START_NOT_STICKY, a killed service is not restarted just to repeat a command.
		return START_NOT_STICKY;
	}

	/** Plays the track the user moved to; with no playback it is only selected, and the clients
	 * are told so they show the new selection. */
	private void moveTo(int index)
	{
		if (state == PlaybackState.Stopped)
		{
			setState(state);
		}
		else
		{
			play(index);
		}
	}

	/** Prepares the track at the index, or the first one in play order if the index is invalid,
	 * and plays it once prepared. */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// Clearing the current index first makes advance() start from no position, so it does
			// not pick the track after an invalid one.
			playlist.setCurrentIndex(-1);
			index = playlist.advance(Playlist.AdvanceSource.MANUAL);
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// The old player is released before a new one is made, so two players never exist at once,
		// and prepared stays false until onPrepared.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is broadcast before the data source is set, so a failure below shows as
		// Preparing followed by Stopped and an ERROR broadcast.
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.privinor.ostsamuraix.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.privinor.ostsamuraix.broadcast.NOW_PLAYING_TEXT_CHANGED")
			.putExtra("com.privinor.ostsamuraix.extra.NOW_PLAYING_TEXT", getTitle()));
		try
		{
			if (currentItem.isAsset())
			{
				AssetFileDescriptor descriptor
					= getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// prepareAsync returns at once; playback starts in onPrepared, or onError is called if
			// preparing fails.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	/** Stops playback and tells the clients why. */
	private void fail()
	{
		// The message is built before stop(), because stop() clears currentItem and getTitle()
		// would then give the no-track text.
		String message = getString(R.string.unable_to_play_track, getTitle());

		stop();
		broadcast(new Intent("com.privinor.ostsamuraix.broadcast.ERROR")
			.putExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE", message));
	}

	private void stop()
	{
		releasePlayer();
		// Clearing currentItem makes isStreaming() false and makes getTitle() fall back to the
		// no-track text.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// prepared is reset even when there was no player, so getPosition() and getDuration()
		// return -1 after any release.
		prepared = false;
	}

	/** Sets the state, keeps the playlist's state in step and tells the clients. */
	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			// playerState is kept equal to this.state on every change, and setPlaylist() copies
			// the state over when a playlist is attached.
			playlist.playerState = state;
		}
		broadcast(new Intent("com.privinor.ostsamuraix.broadcast.STATE_CHANGED")
			.putExtra("com.privinor.ostsamuraix.extra.STATE", state.name()));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on at the end of a track as the repeat mode says. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		int next = playlist != null ? playlist.advance(Playlist.AdvanceSource.AUTOMATIC) : -1;

		// -1, whether from a missing playlist or from advance(), stops playback; any other index
		// is played.
		if (next == -1)
		{
			stop();
		}
		else
		{
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Seeks to the position in ms and tells the clients. */
	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			broadcast(new Intent("com.privinor.ostsamuraix.broadcast.POSITION_CHANGED")
				.putExtra("com.privinor.ostsamuraix.extra.SEEK_POSITION", position));
		}
	}

	/** Returns the play position in ms, or -1 if no track is prepared. */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Returns the length of the track in ms, or -1 if unknown or live. */
	public int getDuration()
	{
		// Live streams report -1 even once prepared.
		return prepared && !isStreaming() ? player.getDuration() : -1;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Returns true if the current track is a live stream. */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.streamType.isLive();
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playerState = state;
			// Playback starts on its own only from Stopped, so attaching a playlist during
			// playback does not restart the track. An invalid current index means play() starts
			// from the first track in play order.
			if (playOnLoad && state == PlaybackState.Stopped)
			{
				play(playlist.getCurrentIndex());
			}
		}
	}

	public void setPlayOnLoad(boolean playOnLoad)
	{
		this.playOnLoad = playOnLoad;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlayOrder getPlayOrder()
	{
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	/** Returns the title of the current track, or the "no track" text. */
	public String getTitle()
	{
		return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
			? currentItem.title
			: getString(R.string.no_track);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy()
	{
		// This frees the player if the service is destroyed mid-track; no broadcast is sent.
		releasePlayer();
		super.onDestroy();
	}
}
