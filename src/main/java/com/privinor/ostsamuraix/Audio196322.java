/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous and next buttons, shuffle and repeat toggles, a seek bar and a
 * per-track context menu. The playlist is either built at once from string-array resources or,
 * when expandable, loaded or expanded by Audio196322_PlaylistManager, which answers with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so service
 * callbacks and broadcasts arrive only between those two calls. Shuffle and repeat are stored in
 * SharedPreferences and copied into both the activity's playlist and the service's playlist.
 * Context menu actions set system sounds after a write-settings step and a storage permission
 * step, share text, show a track info dialog filled by background metadata tasks, and start,
 * cancel or delete downloads through AudioCacheService.
 */
package com.privinor.ostsamuraix;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control bar and as the PlaylistAdapter's item-click and
 * context-menu listener, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu in this class.
 */
public class Audio196322 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both dialog ids go to the deprecated showDialog and removeDialog calls; showing the progress
	 * dialog is what starts the metadata load, because onPrepareDialog launches the task for
	 * trackInfoItem.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group values are also used as permission request codes
	 * in requestSoundPermission, and onRequestPermissionsResult switches on them, so they must
	 * stay distinct from each other and from codes the base class handles.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * For every group the menu item's id holds the playlist position of the row, which
	 * onContextItemSelected reads back with getItemId; the group alone selects the action.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_AGAIN = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Request codes
	private static final int REQ_WRITE_SETTINGS_SYSTEM = 50;

	// Preferences
	private static final String PREFS_ID = "com.privinor.ostsamuraix.AudioActivity";
	/**
	 * Holds the name() of a Playlist.PlayOrder constant; getShuffleMode reads it back with
	 * valueOf, so a stored name that matches no constant makes valueOf throw.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Holds the name() of a Playlist.RepeatMode constant and is read back with valueOf in
	 * getRepeatMode, under the same rule as the shuffle key.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean isFirstRun = true;
	
	/**
	 * Static, so one navigator is shared by every instance of this activity; isParentReachable
	 * asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

	/** The index of this activity in the list of activity classes,
	 * or -1 if not found. */
	int activityIndex = -1;

	/** The color used for active controls. */
	private int activeColor = 0xDFFFFFFF;
	
	/** The color used for inactive controls. */
	private int inactiveColor = 0xDFFFFFFF;
	
	/** The audio item whose track info is currently being loaded. */
	AudioItem trackInfoItem;
	/**
	 * The playlist this screen shows and edits. onServiceConnected replaces it with the service's
	 * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
	 * each loaded or expanded playlist.
	 */
	private Playlist playlist;
	
	/** True if the playlist can be expanded or refreshed. */
	private boolean playlistExpandable;
	
	/**
	 * The URI of the last stream whose server failed to give track info, so it is not asked again.
	 * It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastFailedStreamUri;

	// Text shown in the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built by showTrackInfo from server metadata; it stays empty
	 * for files, and an empty value makes onPrepareDialog hide its section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Vertical scroll position of the track info dialog. */
	int trackInfoScrollY;
	
	/** True if showing the track info dialog. */
	boolean showingTrackInfo;
	
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; metadata
	 * callbacks post through it before they touch dialogs or fields.
	 */
	private final Handler handler = new Handler();

	/** The display rotation when the activity was created. */
    private int lastRotation = -1;
    
    /** True if onRetainCustomNonConfigurationInstance() has been called. */
    private boolean retainingConfig;
    
    /** The RecyclerView used for displaying the list of audio items. */
	protected RecyclerView playlistView;

	/** The LinearLayoutManager used with the RecyclerView. */
	protected LinearLayoutManager layoutManager;
	
	/** The text last shown as the track title. */
	private String statusText;

	/** True if should start the progress indicator when available. */
	private boolean progressPending;

	/** True if the menu includes the Refresh option. */
	private boolean needRefreshAction;
    
    /** The Refresh menu option or null if not displayed. */
    private MenuItem refreshItem;
	
    /** True to enable the Share context menu option. */
	private boolean shareEnabled = true;
	/** True to display the Share menu option. */
	private boolean shareMenuVisible = true;
	
	/** True to enable context menu option to set item's sound as ringtone. */
	private boolean ringtoneEnabled = false;

	/** True to enable context menu option to set item's sound as
	 * notification. */
	private boolean notificationSoundEnabled = false;

	/** True to enable context menu option to set item's sound as alarm
	 * sound. */
	private boolean alarmSoundEnabled = false;

	/** The request type of the pending system sound request. */
	private int pendingPermissionType = -1;
	/** The track index of the pending system sound request. */
	private int pendingTrackIndex = -1;
    
    /** True if the first track should be played once the playlist is set. */
	private boolean refreshPending;
	
	/** Task used to load track info. */
	TrackInfoTask trackInfoTask;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it is null before
     * the first connection, which is why almost every use checks it first.
     */
    private AudioService audioService;
    
	/**
	 * Set only by cacheConnection; while it is null, the download and delete actions send intents
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;

	private PlaylistLoader playlistLoader;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * A non-null receiver means it is registered: onStart registers each one only when null, and
     * onStop unregisters it and sets it back to null, so each receiver is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /** True if connected to AudioService. */
    private boolean serviceBound = false;
    
    /** True if trying to bind to AudioService. */
    private boolean serviceBinding = false;

    /** True if connected to AudioCacheService. */
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop so a pending result cannot refresh the list after the
     * activity stops.
     */
    private PlaylistCacheTask cacheTask;
    
	/** A temporary message shown by showToast(). */
	private Toast toast = null;
    
    /**
     * Play and pause share one slot in the control bar; updatePlayPauseButtons shows exactly one
     * of them. Both are looked up lazily and kept after onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /** Displays the current play position and allows the user to change it. */
    private SeekBar seekBar;
    
    /** Displays the current track title or status. */
    private TextView titleView;

    /** Displays the current play position. */
    private TextView currentTimeView;

	/** Displays the track duration. */
	private TextView totalTimeView;

	/** The background color of the music controls. */
	private int toolbarColor;

	/** The track info dialog view. */
	private View trackInfoView;
	
	/** True if the current time text is to be shown on the next blink. */
	private boolean blinkVisible = false;

	/** Blinks the current time text while playback is paused. */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		// Each run flips the current time view between visible and invisible; because blinkVisible
		// starts false, the first run hides the text.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Polls the service once a second while it is playing and mirrors the position into the seek
     * bar and the current time text.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
		public void run()
    	{
    		if (audioService != null)
			{
    	    	if (seekBar != null)
    	    	{
	    	        int position = audioService.getPosition();
	    	        // A position of -1 means the service has no valid position, so the text falls
	    	        // back to "0:00".
	    	        if (position != -1)
	    	        {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
	    	        }
	    	        else
	    	        {
		    			seekBar.setProgress(position);
	        			setCurrentTimeText("0:00");
	    	        }
		
					// Keep current time updated
					if (audioService.isPlaying())
					{
						// Reposts itself only while the service is playing, so the loop ends on
						// its own after a pause or stop; setupSeekBar restarts it.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
    	    	}
			}
    	}
    };

	/**
	 * Runs once per successful bind: it takes the service reference, refreshes the seek bar,
	 * reconciles the two playlists and updates the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService; any other binder type would throw ClassCastException here.
			audioService
				= (AudioService)((ServiceBinder)service).serviceReference.get();
	    	serviceBound = true;
			setupSeekBar();

			// Restores the blinking time display when the screen comes back while playback is
			// paused.
			if (audioService.getPlaybackState()
				== AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null
				&& audioService != null)
	   		{
				Playlist audioList;

				audioList
					= audioService.getPlaylist();
				if (audioList != null
						&& audioList.size() != 0)
				{
					// Use the service's playlist if it is the same playlist
					if (playlist.isSamePlaylist(audioList))
					{
						// When the service already holds the same playlist, the activity adopts
						// the service's instance so both share one current index and one set of
						// item states, and the adapter is pointed at it too.
						playlist = audioList;
						// Every place that hands a playlist to the service resets queueIndex to 0
						// and turns play-on-load off, so the service does not start playing by
						// itself when it receives a playlist.
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter
							= (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioList);
						}
					}
				}
				else // Service has no playlist yet
				{
   					// A service with no playlist, or an empty one, receives this activity's
   					// playlist so the transport buttons and row taps have something to act on.
   					audioService.setPlaylist(playlist);
   					audioService.queueIndex = 0;
   					audioService.setPlayOnLoad(false);
				}
				// refreshPending asks for the first track to start as soon as both the service and
				// the playlist exist; it is cleared once used.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
	   		}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
	    	serviceBound = false;
		}
    };
    
	/**
	 * On connection it makes AudioCacheService use this activity's cache file, either by loading
	 * it or by saving the file in use first and marking this one as pending.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service
			)
		{
			cacheService
				= (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	    	cacheBound = true;

	    	AudioCacheService cache = cacheService;
	    	String filename = "Audio196322_cache.dat";
	    	if (filename.length() > 0)
	    	{
	    		if (cache.fileName != null
	    			&& cache.fileName.length() != 0)
	    		{
	    			// Another cache file is in use
	    			if (!filename.equals(cache.fileName))
	    			{
	    				// Another cache file is active, so this file is recorded as pending and
	    				// the active one is saved before the switch.
	    				cache.pendingFileName = filename;
	    				cache.saveCache(cache.fileName);
	    			}
	    			else
	    			{
	    				// The file in use is already this activity's file, so any pending switch
	    				// is cancelled.
	    				cache.pendingFileName = "";
	    			}
	    		}
	    		else
	    		{
	    			// No cache file is loaded yet, so this file is loaded directly.
	    			cache.loadCache(filename);
	    		}
	    	}
	   	}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
    };

    /**
     * Binds to AudioService with the START action; BIND_AUTO_CREATE creates the service if it is
     * not running.
     */
    private void initServiceConnection()
    {
        Intent intent;
        
        // Set before bindService so onStart does not bind a second time while this connection is
        // still pending.
        serviceBinding = true;
        
        intent = new Intent("com.privinor.ostsamuraix.audio.action.START", null, Audio196322.this,
        		AudioService.class);
        intent.putExtra("com.privinor.ostsamuraix.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    /** Creates the share text for a track. */
    private String describeItem(AudioItem item)
    {
        // Builds "title (album, artist, year) uri" from whichever parts are present. For title
        // "Song", no album, artist "X" and year "1999" this gives "Song (X, 1999)", and a
        // printable item then gets " " plus its URI appended. Without a title only the URI is
        // used, and a null item yields an empty description.
        String description = "";
        
        if (item != null)
        {
        	if (item.title != null && item.title.length() > 0)
        	{
                String title, album, artist, year;

				title = item.title;
        		album = item.album; 
        		artist = item.artist;
        		year = item.year;
        		boolean hasAlbum
					= album != null && album.length() > 0;
        		boolean hasArtist
					= artist != null && artist.length() > 0;
        		boolean hasYear
					= year != null && year.length() > 0;
				// Include album, artist, year if available
				if (hasAlbum || hasArtist || hasYear)
				{
					// The parentheses are opened only when at least one of album, artist or year
					// is present, and parts join with ", " in the order album, artist, year, so
					// album and year alone give "(Album, 1999)".
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Add URL if it can be shown
				if (item.isPrintable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					// isPrintable decides whether the raw URI may appear in shared text; when it
					// is false the description holds only the titles.
					title += item.uri;
				}
				description = title;
        	}
            else // Fall back to the URI
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        else
        {
            description = "";
        }
        
		// The description is always wrapped in the listening_to format string, so the returned
		// text keeps the format's own words even when the description is empty.
		return getString(R.string.listening_to, description);
    }
    
	/** Sets a system sound after asking for storage permission if needed.
	 * @param type The request type (context menu group)
	 * @param index The track list index */
	private void requestSoundPermission(int type, int index)
	{
		// The type and index are stored first because the rationale dialog and the permission
		// result arrive later; onRequestPermissionsResult reads pendingTrackIndex to know which
		// track to set.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the explanation dialog comes first
			// and the permission is requested only if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                            	pendingPermissionType = -1;
                            	pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is the menu group here, and it doubles as
                                // the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio196322.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                break;
                            default:
                            	pendingPermissionType = -1;
                            	pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                            	pendingPermissionType = -1;
                            	pendingTrackIndex = -1;
                            }
                        });
			}
			else
			{
				// No rationale needed: the permission is requested at once, with the menu group as
				// the request code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
			// With storage permission already granted, the group maps straight to a
			// RingtoneManager type; an unknown group does nothing.
			case MENU_GROUP_SET_RINGTONE:
				setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				setSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
		    default:
				break;
			}

            // Pending values are cleared right after the direct path; on the other paths the
            // dialog listeners or onRequestPermissionsResult clear them.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
		}
	}

	/** Starts the playlist manager to load the playlist.
	 * @param maxAgeMillis The maximum age of the saved playlist */
	private void loadPlaylist(long maxAgeMillis)
	{
        Intent intent;
        
        // Asks the playlist manager service to load the saved playlist file. It answers with
        // PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        intent = new Intent("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.LOAD", null,
        		Audio196322.this,
        		Audio196322_PlaylistManager.class);
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME", "Audio196322_playlist.json");
        // onCreate passes a day in milliseconds (86,400,000) normally and 0 while track info is
        // involved; onRestart passes a day.
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}
    
	/** Shows the track info dialog.
	 * @param item The audio item
	 * @param metadata Metadata retrieved from the stream server */
	private void showTrackInfo(
		final AudioItem item,
		final TrackMetadata metadata
		)
	{
		// Clearing the task and item first stops onSaveInstanceState from saving the item, so a
		// recreated activity does not start loading the same info again.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The dialog work is posted through the handler, so it runs on the handler's thread
			// whatever thread the task callback used.
			handler.post(new Runnable()
			{
				@SuppressWarnings("deprecation")
				@Override
				public final void run()
				{
					// The progress dialog is removed, not only dismissed, so the next showDialog
					// for it goes through onCreateDialog again.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					// Identity comparison with TrackMetadata.empty() matches the empty value this
					// class passes itself when a query was skipped or an asset could not be
					// opened.
					if (metadata == null
						|| metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else // Shoutcast metadata
					{
						String separator
							= System.getProperty("line.separator");
						// A non-empty song title is put below the stream title after a blank line:
						// stream "Radio" with song "Artist - Song" becomes "Radio", an empty line,
						// then "Artist - Song".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle
								= item.title
								+ separator + separator
								+ metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = "";
						// Add streaming status
						trackInfoShoutcast
							+= metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += separator;

						// Add listeners
						trackInfoShoutcast
							+= getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners),
									Integer.valueOf(metadata.uniqueListeners));
						trackInfoShoutcast += separator
							+ getString(R.string.metadata_peak_listeners,
									Integer.valueOf(metadata.peakListeners));
						trackInfoShoutcast += separator
							+ getString(R.string.metadata_max_listeners,
									Integer.valueOf(metadata.maxListeners));

						// Add bit rate
						trackInfoShoutcast += separator
							+ getString(R.string.metadata_bitrate,
									Integer.valueOf(metadata.bitrate));
					}
					// No album, artist or year for streams
					trackInfoArtist = "";
					// Streams have no album, artist or year, so these stay empty and
					// onPrepareDialog hides their sections.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset scroll position
					trackInfoScrollY = 0;
					// Show results
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the trackInfo fields into the
					// views, so every field has to be set before this call.
					showDialog(DIALOG_TRACK_INFO);

					// A failed query is recorded, so the same server is not asked again.
					if ((metadata == null || metadata == TrackMetadata.empty())
						&& hasNotFailedBefore(item.uri))
					{
						lastFailedStreamUri = item.uri;
					}
				}
			});
		}
	}

	/** Sets the shuffle mode of the playlists.
	 * @param order The play order
	 * @param message A message to show to the user or null to show
	 * no message */
	private void setShuffleMode(Playlist.PlayOrder order, String message)
	{
		// The local variable holds the service's playlist; this.playlist is the activity's own
		// copy.
		Playlist playlist;

		if (this.playlist != null)
		{
			this.playlist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE)
			{
				// Each switch to SHUFFLE makes a fresh shuffle order for the activity's playlist.
				this.playlist.shuffle();
			}
		}

		// Set mode in service playlist too
		if (audioService != null)
		{
			playlist = audioService.getPlaylist();
		}
		else
		{
			playlist = null;
		}
		if (playlist != null)
		{
			playlist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE)
			{
				boolean sorted;

				sorted = false;
				// The service playlist copies the activity's shuffle order when the sizes match or
				// the service has no items, so both show the same order. For example, an order of
				// [2, 0, 1] is copied into a three-track service playlist, but a four-track
				// service playlist shuffles on its own.
				if (this.playlist != null)
				{
					// Use the same shuffle order as this activity's playlist
					if (this.playlist.shuffleOrder != null
							&& (playlist.items == null
								|| playlist.items.size() == 0
								|| this.playlist.shuffleOrder.size() == playlist.items.size()))
					{
						// A new list is made so later changes to one playlist's order do not
						// change the other's.
						playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						sorted = true;
					}
				}
				if (sorted == false)
				{
					playlist.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		// Save order in preferences
		SharedPreferences preferences
			= getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor
				= preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(PREF_SHUFFLE_MODE, order.name());
				// commit writes synchronously, so the new mode is on disk before getShuffleMode
				// can next read it.
				preferencesEditor.commit();
			}
		}

		if (message != null
				&& message.length() > 0)
		{
			showToast(message);
		}
	}

	/** Sets the shuffle indicator icon for the specified play order. */
	private void updateShuffleIcon(Playlist.PlayOrder order)
	{
		ImageButton imageView;

		// SHUFFLE only changes the tint and keeps whatever drawable is set; SEQUENTIAL and unknown
		// orders reset the drawable and use the inactive tint.
		imageView
			= findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (order)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/** Sets the repeat mode of the playlists.
	 * @param repeat The repeat mode
	 * @param message A message to show to the user or null to show
	 * no message */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			// The service gets the mode through its setter, while the activity's playlist field is
			// set directly; both are updated so the service and the list agree.
			audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		// Save repeat in preferences
		SharedPreferences preferences
			= getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor
				= preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(PREF_REPEAT_MODE, repeat.name());
				preferencesEditor.commit();
			}
		}

		if (message != null
				&& message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/** Sets the repeat indicator icon for the specified repeat mode. */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView imageView;

		// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
		// drawable and differ only in tint.
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeat)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

    /** Creates and shows an AlertDialog with the specified message.
	 *
	 * @param message The permission explanation
	 * @param onClickListener The OnClickListener used with the dialog
	 * @param onCancelListener The OnCancelListener used with the dialog */
	private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
    )
	{
		// OK and Cancel share one click listener, so callers tell the buttons apart by the which
		// argument; pressing back or touching outside goes to the cancel listener.
		AlertDialog.Builder builder
            = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, onClickListener);

		builder.setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying;

		// Only show playing if the service is playing this playlist
		isPlaying = playing && isPlaybackActive();

		// The buttons are found lazily, because they live in the inflated music controls and may
		// not exist yet on the first call.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file of the specified URI exists. */
	private boolean isCached(String uri)
	{
		// True only when a cache service is connected, the URI is non-empty and a file exists at
		// the path the service derives for that URI.
		return cacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}
    
    /**
     * Used both to skip stream-server queries in onPrepareDialog and to decide whether
     * showTrackInfo records a failure; only the most recent failing URI is remembered.
     */
    private boolean hasNotFailedBefore(String uri)
    {
		// A null lastFailedStreamUri lets every non-null URI through. Only a URI equal to it
		// reports false.
		return uri != null
			&& uri.equals(lastFailedStreamUri) == false;
    }

	/** Asks the user to allow changing system settings before setting
	 * a system sound.
	 * @param type The request type (context menu group)
	 * @param index The track list index */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Stores the request before asking, because the answer comes back through onActivityResult
		// after the user leaves the system settings page.
		pendingPermissionType = type;
		pendingTrackIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(
                    DialogInterface dialog, int whichButton
                )
                {
                    switch (whichButton)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                    	pendingPermissionType = -1;
                    	pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    	// Open the system page for changing system settings
	    	            Intent intent
                            = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    	            // The package URI opens the write-settings page for this app only;
	    	            // onActivityResult receives REQ_WRITE_SETTINGS_SYSTEM when the user
	    	            // returns.
	    	            intent.setData(Uri.parse("package:com.privinor.ostsamuraix"));
	    	            startActivityForResult(intent, REQ_WRITE_SETTINGS_SYSTEM);
                        break;
                    default:
                    	pendingPermissionType = -1;
                    	pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                	pendingPermissionType = -1;
                	pendingTrackIndex = -1;
                }
            });
	}

    /** Shows a Toast with the specified message
     * (if it is not null or empty). */
	private void showToast(String message)
	{
    	if (message != null
			&& message.length() > 0)
    	{
    		// A single Toast is reused, so a new message replaces the text of one still on screen
    		// instead of queuing behind it.
    		if (toast == null)
    		{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null)
    		{
    			toast.setText(message);
    			toast.show();
    		}
    	}
	}

	/** Applies the specified control color, or the toolbar theme's color
	 * if it is -1. */
	private void applyThemeColors(int color)
	{
		// A color of -1 means "take the active color from the toolbar theme"; any other value is
		// used as given. The inactive color is then derived from the active one through the
		// theme's secondary color, or equals the active color when no toolbar theme is set.
		int themeId;

		if (color == -1)
		{
			themeId = ThemeHelper.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeHelper.getColorFromTheme(
						ThemeHelper.getThemeById(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}
		// Starts equal to the active color, so without a toolbar theme both states look alike.
		inactiveColor = activeColor;
		themeId = ThemeHelper.getThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeHelper.getSecondaryColorFromTheme(
					ThemeHelper.getThemeById(this, themeId), activeColor);
		}
		
		ImageView imageView;

		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat icons start with the inactive tint; updateModeIcons later
		// re-tints them to match the current modes.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

    /** Sets the track at the specified position as a system sound.
     * @param trackIndex The position of the item in the playlist.
     * @param ringtoneType The type of system sound to set:
     *           {@link android.media.RingtoneManager#TYPE_RINGTONE RINGTONE}
     *           {@link android.media.RingtoneManager#TYPE_NOTIFICATION NOTIFICATION}
     *           {@link android.media.RingtoneManager#TYPE_ALARM ALARM} */
    private void setSystemSound(int trackIndex, int ringtoneType)
    {
		// Checks storage, playlist, index, stream type and telephony in turn, showing an error
		// toast for the first failure, then sends the item, the playlist folder and the sound type
		// to SetRingtoneService.
		boolean mediaMounted;
		
		// Read-only storage is rejected here, unlike in PlaylistCacheTask.
		mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (mediaMounted == true)
    	{
    		if (playlist != null)
    		{
	    		AudioItem item;

    			// An out-of-range index, such as -1 after the pending values were cleared, gives a
    			// null item and the "could not get selected item" toast.
    			if (playlist.isValidIndex(trackIndex))
    			{
    				item = playlist.getItem(trackIndex);
    			}
    			else
    			{
    				item = null;
    			}
	    		if (item != null)
	    		{
					// A live stream has no fixed file to use as a sound, so it is refused with a
					// toast naming the sound type.
					if (item.streamType.isLive())
					{
						Toast.makeText(Audio196322.this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
									Toast.LENGTH_LONG)
						.show();
					}
					else if (hasTelephony() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio196322.this,
	                            R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
						.show();
					}
	    			else
	    			{
		    			Intent intent
							= new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.privinor.ostsamuraix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.privinor.ostsamuraix.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(intent);
	    			}
	    		}
	    		else
	    		{
					Toast.makeText(Audio196322.this,
	                    R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
	    			.show();
	    		}
    		}
    		else
    		{
				Toast.makeText(Audio196322.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
    		}
    	}
    	else
    	{
			Toast.makeText(Audio196322.this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG)
			.show();
    	}
    }

    /** Sets the total time text to the specified string. */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/** Plays the specified track.
	 * @param trackIndex The position of the item in the playlist */
	private void playTrack(int trackIndex)
	{
        Intent intent;
        
		// The activity's playlist index is moved even when the service is not connected, so the
		// list highlights the chosen row.
		if (playlist != null)
		{
    		playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter;
		AudioItem item;

		adapter = (PlaylistAdapter)playlistView.getAdapter();
		item = null;
		if (adapter != null && adapter.playlist != null)
		{
			// The item is read from the adapter's playlist, which is normally the same object as
			// this.playlist after refreshPlaylistView.
			item = adapter.playlist.getItem(trackIndex);
		}

		// Playback starts only when the index names a real item and the service is connected;
		// otherwise only the index changes.
		if (item != null
			&& audioService != null)
		{
	        // The service gets this playlist before the play intent, so TRACK_INDEX refers to
	        // positions in this activity's list.
	        audioService.setPlaylist(playlist);
	        audioService.queueIndex = 0;
	        audioService.setPlayOnLoad(false);

	        // Tell the service which track to play
	        intent = new Intent(
	        	audioService.getPlayAction(), null,
	        	Audio196322.this,
	        	audioService.getClass());
	        intent.putExtra("com.privinor.ostsamuraix.extra.TRACK_INDEX",
	        	trackIndex);
			startService(intent);

			// Nulling titleView makes setupSeekBar look the view up again and set the title from
			// the service for the new track.
			titleView = null;

			// The same play intent is used to bind when no connection exists, so
			// onServiceConnected can reconcile playlists once the service is up.
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, playerConnection,
		        	Context.BIND_AUTO_CREATE);
			}
			else
			{
		        setupSeekBar();
			}
		}
	}

    /** Sets the current time text to the specified string. */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/** Returns the name of the specified sound type. */
	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;

		// Only the three RingtoneManager types are accepted; callers in this class pass nothing
		// else, and any other value throws IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
				+ ringtoneType);
		}

		return typeName;
	}

	/** Starts the playlist manager to expand the playlist from the
	 * track resources and save it. */
	private void expandPlaylist()
	{
    	Intent intent;
    	
    	// Expansion rebuilds the playlist from the track resource arrays in the playlist manager
    	// service and saves it afterwards; PLAYLIST_EXPANDED or the ERROR_EXPANDING status ends
    	// the progress indicator.
    	intent = new Intent("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.EXPAND", null,
    		getApplicationContext(),
    		Audio196322_PlaylistManager.class);
    	// The expander built here holds only the playlist's identity and settings; the track
    	// arrays go to the manager as resource ids in the intent.
    	Playlist.PlaylistExpander expander
        	= new Playlist.PlaylistExpander(this);
        // The same id string as in onCreate, so a playlist built there and an expanded one
        // describe the same list.
        expander.playlistId
			= "Audio196322/playlist_668967_652434_196322";
        expander.expandMode
        	= Playlist.ExpandMode.AUTOMATIC;
        // Use user's play order and repeat settings
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className
        	= getClass().getName();
        // The template travels through the manager's static current-playlist slot rather than
        // through the intent.
        Audio196322_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio196322_track_files);
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio196322_track_titles);
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio196322_track_descriptions);
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio196322_track_types);
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME", "Audio196322_playlist.json");
        intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
	 	// The progress spinner replaces the Refresh icon until the expansion result arrives.
	 	showProgressIndicator();
	}

    /** Sets the track title text.
	 * @param text The title or status text */
	private void setTitleText(String text)
    {
    	// statusText keeps the last title even while the view is missing; it is saved across
    	// recreation and compared with "no track" when playback stops.
    	statusText = text;
    	if (titleView == null)
       		titleView = findViewById(R.id.track_title);
    	if (titleView != null)
    		titleView.setText(text);
    }

    /** Shows the current playlist in the RecyclerView. */
    private void refreshPlaylistView()
    {
		PlaylistAdapter adapter;
		SharedPreferences preferences;

    	if (playlistView != null)
    	{
			// The adapter is created once and afterwards only given the new playlist, which keeps
			// the RecyclerView's existing adapter.
			if (playlistView.getAdapter() == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist);
		    	playlistView.setAdapter(adapter);
			}
			else
			{
				adapter
					= (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Scroll back to saved position
			preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int topIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(topIndex);
				}
			}
			
			if (refreshPending
					&& (playlist != null)
					&& (audioService != null))
	    	{
				boolean samePlaylist;

				samePlaylist
					= playlist.isSamePlaylist(audioService.getPlaylist());

				// Don't change tracks if already playing
				if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !samePlaylist))
				{
					playTrack(0);
		    	}
				refreshPending = false;
	    	}
    	}
    }

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat;

		// Saved preferences win and default to OFF. valueOf never returns null, so the fallbacks
		// to the playlist and then the service are used only when no preferences object is
		// returned.
		repeat
			= null;
		SharedPreferences preferences
			= getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeat
				= Playlist.RepeatMode.valueOf(
					preferences.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name())
					);
		}
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder order;
		
		// Same order as getRepeatMode: the stored name first with SEQUENTIAL as default, then the
		// playlist or service only when no preferences object exists.
		order
			= null;
		SharedPreferences preferences
			= getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			order
				= Playlist.PlayOrder.valueOf(
					preferences.getString(PREF_SHUFFLE_MODE,
						Playlist.PlayOrder.SEQUENTIAL.name())
					);
		}
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.playOrder;
			}
			else if (audioService != null)
			{
				order = audioService.getPlayOrder();
			}
			else
			{
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}

	/** Saves the scroll position and playlist state to preferences. */
	private void savePlaylistPosition()
	{
		int topIndex;

		if (layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION, for example with an empty list,
			// is saved as 0 so the scroll restore stays in range.
			topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (topIndex == RecyclerView.NO_POSITION)
			{
				topIndex = 0;
			}
	
			SharedPreferences preferences
				= getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor
					= preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						// The player state and current index are saved next to the scroll position
						// in the activity's own preference file.
						preferencesEditor.putString("playerState",
								playlist.playerState.name());
						preferencesEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/** Returns true if the audio service is using this activity's playlist. */
	private boolean isPlaybackActive()
	{
        // The service counts as playing this screen's list only when both exist and isSamePlaylist
        // matches; many controls check this before acting on the service.
        return audioService != null
        	&& playlist != null
        	&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Returns true if system settings can be changed or if the
	 * Android version is below Marshmallow. */
	private boolean canWriteSettings()
	{
		boolean result;
		
		// Before API 23 there is no separate write-settings permission, so it is treated as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/** Returns true if the device has a phone, or if the phone type
	 * is unknown. */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager;

		telephonyManager
			= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
		// returns false.
		return telephonyManager == null
				|| telephonyManager.getPhoneType()
					!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Replaces the refresh icon with a progress indicator. */
	private void showProgressIndicator()
	{
		// If the options menu does not exist yet, the request is kept in progressPending and
		// onCreateOptionsMenu applies it; the flag is also saved across recreation.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem,
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/** Restores the refresh icon. */
	private void hideProgressIndicator()
	{
		// Always clears progressPending, so a spinner requested before the menu existed is not
		// shown later.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/** Stops blinking the current time text and shows it. */
	private void stopBlinking()
	{
		// Nothing changes while currentTimeView has not been looked up, including the blinking
		// flag.
		if (blinker != null
			&& currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.blinking = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Starts blinking the current time text. */
	private void startBlinking()
	{
		if (blinker != null)
		{
			// The blinking flag keeps the task from being scheduled twice when the paused state is
			// reported more than once.
			if (!blinker.blinking)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.blinking = true;
			}
		}
	}

	/** Updates the shuffle and repeat icons from the saved settings. */
	private void updateModeIcons()
	{
		// Takes both modes from the stored settings, not from the playlists, so the icons show
		// what the next playlist load will apply.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/** Initializes the SeekBar and related status widgets
	 * in response to changing audio items and player state. */
    private void setupSeekBar()
    {
    	// The seek bar is looked up on every call because onStop sets the field to null.
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
	    	// Seeking is enabled only while the service holds this activity's playlist; otherwise
	    	// the bar is disabled and left as it is.
	    	if (audioService != null
				&& isPlaybackActive())
	    	{
	    		int duration;
	    		
				seekBar.setEnabled(true);
				// Until the service is prepared there is no duration, so the bar is only reset to
				// 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
			        // The title is taken from the service only when titleView was cleared, as
			        // playTrack and onStop do, so a status message set later is not overwritten.
			        if (titleView == null)
		        		setTitleText(audioService.getTitle());

			        int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.format(position));
					}
					else // Invalid
					{
		    			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
		            {
		            	setTotalTimeText(TimeFormatter.format(duration));
		    	    }
	    	    	else // Invalid
	        		{
	        			setTotalTimeText("0:00");
	        		}
	        		
					// Keep current time updated
					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater loop, which ends by itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else // Not prepared
				{
	    			seekBar.setProgress(0);
				}
				// Allow seeking through the audio
				seekBar
           			.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
      				@Override
			 		public final void onProgressChanged(
						SeekBar seekBar,
						int progress, boolean fromUser)
      				{
       					// Only user drags act here; the service is asked to seek only when it is
       					// playing this playlist, but the time text follows the thumb either way.
       					if (fromUser
							&& audioService != null)
       					{
       		    			if (isPlaybackActive())
       						{
       							audioService.seekTo(progress);
       						}
       		    			setCurrentTimeText(
       		    					TimeFormatter.format(progress));
       					}
      				}

      				@Override
      				public final void onStartTrackingTouch(SeekBar seekBar)
      				{
      				}

      				@Override
      				public final void onStopTrackingTouch(SeekBar seekBar)
      				{
      				}
		 		});
				// The play/pause buttons are synced whenever the bar is set up for an active
				// playlist.
				updatePlayPauseButtons(audioService.isPlaying());
	    	}
	    	else // Seek bar is unavailable
	    	{
				seekBar.setEnabled(false);
	    	}
    	}
    }

	/** Hands the specified playlist to the audio service, keeping the
	 * service's current track if the playlist has changed. */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		Playlist audioList;
		Playlist current;
		boolean unchanged;

		// When the new playlist differs from the activity's current one and the service is on
		// another playlist, the service is left untouched. Otherwise the track the service is
		// playing is found in the new playlist, its index and the playback state are carried over,
		// and the new playlist is handed to the service.
		if (audioService != null
			&& newPlaylist != null)
		{
			audioList = audioService.getPlaylist();
			if (audioList != null)
			{
				Playlist.clearCache();
				current = playlist;
				// The very same instance needs no comparison; otherwise every field that defines
				// the playlist and its order is compared one by one.
				if (current == audioList)
				{
					unchanged = true;
				}
				else if (current != null)
				{
					unchanged = Util.same(audioList.expandMode, current.expandMode)
						&& Util.same(audioList.playOrderSetting, current.playOrderSetting)
						&& Util.same(audioList.repeatSetting, current.repeatSetting)
						&& Util.same(audioList.folder, current.folder)
						&& Util.same(audioList.playOrder, current.playOrder)
						&& Util.same(audioList.id, current.id)
						&& Util.same(audioList.repeatMode, current.repeatMode)
						&& Util.same(audioList.source, current.source)
						&& Util.same(audioList.items, current.items)
						&& Util.same(audioList.shuffleOrder, current.shuffleOrder);
				}
				else
				{
					unchanged = false;
				}

				if (!unchanged)
				{
					if (!audioList.isSamePlaylist(newPlaylist))
					{
						// The service is playing some other playlist, so the new list must not
						// replace it.
						return;
					}
					int currentIndex
						= audioList.getCurrentIndex();
					// The stored index is kept when it still points at the item the service is
					// playing; otherwise the new list is searched for that item.
					if (currentIndex == -1
							|| !AudioItem.isSameItem(
									audioList.getItem(currentIndex),
									audioService.getCurrentItem()
									))
					{
						AudioItem currentItem;

						// Find the playing item in the new playlist
						currentIndex = -1;
						currentItem
							= audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								for (int i = 0, count = newPlaylist.items.size(); i < count; ++ i)
								{
									// Items are matched by equals first; if nothing matches, the
									// URIs are compared ignoring case, so "A.mp3" finds "a.mp3".
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										currentIndex = i;
										break;
									}
								}
							}
							// Fall back to comparing URIs
							if (currentIndex == -1
								&& newPlaylist.items != null
								&& currentItem.uri != null)
							{
								for (int i = 0, count = newPlaylist.items.size(); i < count; ++ i)
								{
									if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
									{
										currentIndex = i;
										break;
									}
								}
							}
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the rows show playing or paused
				// correctly after the swap.
				newPlaylist.playerState
					= audioService.getPlaybackState();
			}
			// Runs whenever the service and the new playlist exist, including when the service had
			// no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}
	
	/** Saves the current playlist. */
	private void savePlaylist()
	{
		Intent intent;
		
		intent = new Intent("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.SAVE", null,
    		Audio196322.this,
    		Audio196322_PlaylistManager.class);
		intent.putExtra("com.privinor.ostsamuraix.PlaylistManager.extra.FILENAME", "Audio196322_playlist.json");
        // The manager reads the playlist from its static slot, so the slot has to be filled before
        // the SAVE intent is sent.
        Audio196322_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null
			&& playlist.isValidIndex(position))
		{
			// Each added item stores the row position as its item id; onContextItemSelected uses
			// that id as the playlist index.
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check setSystemSound makes.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same class list is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
	    if (requestCode == REQ_WRITE_SETTINGS_SYSTEM)
	    {
    		// The settings page returns no useful result code, so the permission is checked again;
    		// if it was granted, the stored request moves on to the storage permission step.
    		if (canWriteSettings())
    		{
    			// Continue the pending request
    			if (pendingPermissionType != -1
    					&& pendingTrackIndex != -1)
    			{
    				requestSoundPermission(pendingPermissionType, pendingTrackIndex);
    			}
    		}
    		else
    		{
	            pendingPermissionType = -1;
	            pendingTrackIndex = -1;
    		}
	    }
	    // The base class always sees the result as well, including for other request codes.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		int id;

		if (view != null)
		{
			id = view.getId();

        	if (id == R.id.play)
        	{
				if (audioService != null)
				{
			        // Play hands over this playlist and resumes at its current index (0 when there
			        // is no playlist), so play picks up the highlighted row.
			        audioService.setPlaylist(playlist);
				    audioService.queueIndex = 0;
					Intent intent
						= new Intent(audioService.getPlayAction(), null,
							Audio196322.this,
							audioService.getClass());
		        	intent.putExtra("com.privinor.ostsamuraix.extra.TRACK_INDEX",
		        		playlist != null ? playlist.getCurrentIndex() : 0);
		        	intent.putExtra("com.privinor.ostsamuraix.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
        	}
        	else if (id == R.id.pause)
        	{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
							Audio196322.this,
							audioService.getClass()));
				}
        	}
        	else if (id == R.id.stop)
        	{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							Audio196322.this,
							audioService.getClass()));
				}
        	}
        	else if (id == R.id.prev)
        	{
        		// With the service on this playlist it moves to the previous track; otherwise only
        		// the highlighted row moves and the list is redrawn.
        		if (isPlaybackActive())
        		{
					startService(new Intent(audioService.getPrevAction(), null,
							Audio196322.this,
							audioService.getClass()));
        		}
				else if (playlist != null)
				{
					playlist.previous();

				    RecyclerView.Adapter adapter
				    	= playlistView.getAdapter();
				    if (adapter != null)
				    {
					    adapter.notifyDataSetChanged();
				    }
				}
				else
				{
	    			Toast.makeText(Audio196322.this, R.string.error_no_playlist,
    					Toast.LENGTH_LONG)
    					.show();
				}
        	}
        	else if (id == R.id.next)
        	{
        		if (isPlaybackActive())
        		{
					startService(new Intent(audioService.getNextAction(), null,
							Audio196322.this,
							audioService.getClass()));
        		}
				else if (playlist != null)
				{
					// Advancing marked as MANUAL moves the highlighted row without any playback.
					playlist.advance(Playlist.AdvanceSource.MANUAL);

					RecyclerView.Adapter adapter
				    	= playlistView.getAdapter();
				    if (adapter != null)
				    {
					    adapter.notifyDataSetChanged();
				    }
				}
				else
				{
	    			Toast.makeText(Audio196322.this, R.string.error_no_playlist,
    					Toast.LENGTH_LONG)
    					.show();
				}
        	}
        	else if (id == R.id.indicator_shuffle)
        	{
				// The toggle reads the stored setting, so the icon and the toast always follow the
				// saved preference.
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
        	}
        	else if (id == R.id.indicator_repeat)
        	{
				Playlist.RepeatMode repeatMode = getRepeatMode();
        		// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
        		// OFF, with a toast naming the new mode.
        		switch (repeatMode)
        		{
    			case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
    				break;
				default:
					break;
        		}
        	}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int index;
		AudioItem selectedItem;
        Intent intent;

		index = item.getItemId();
		// Item id -1 marks a menu item not created by onCreateItemContextMenu, so it goes to the
		// base class.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case MENU_GROUP_SET_RINGTONE :
				if (ringtoneEnabled)
				{
					// Setting a system sound runs write-settings permission, then storage
					// permission, then setSystemSound; each step starts the next once it is
					// granted.
					if (canWriteSettings())
					{
						requestSoundPermission(MENU_GROUP_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND :
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND :
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(MENU_GROUP_SET_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, index);
					}
				}
				break;
			case MENU_GROUP_SHARE :
				if (shareEnabled)
				{
					if (playlist != null)
					{
						selectedItem
							= playlist.getItem(index);
						if (selectedItem != null)
						{
							String message
								= describeItem(selectedItem);
								
							if (message.length() == 0)
							{
		       					// The fallback share text names this screen, using the label found
		       					// through activityIndex.
		       					message = getString(
		       						R.string.listening_to,
		       						ActivityLabels.getLabel(this, activityIndex));
							}
	
					        intent
					    		= new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Audio196322.this,
                                R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
							intent
								= null;
						}
					}
					else
					{
						Toast.makeText(Audio196322.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
						intent
							= null;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO :
				if (playlist != null)
				{
					selectedItem
						= playlist.getItem(index);
					if (selectedItem != null)
					{
				    	// The item is stored before showDialog because onPrepareDialog for the
				    	// progress dialog reads trackInfoItem to start loading.
				    	trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY :
				if (playlist != null)
				{
					selectedItem
						= playlist.getItem(index);
					// Only cacheable files are downloaded, never live streams. With a connected
					// cache service the download starts directly; otherwise a DOWNLOAD intent
					// carries the URI and AUTOPLAY true.
					if (selectedItem != null
						&& selectedItem.isCacheable()
						&& !selectedItem.streamType.isLive())
					{
						if (cacheService != null)
						{
							cacheService
								.download(selectedItem.uri,
									false,
									true);
						}
						else // Start the cache service with the download
						{
				        	intent
				        		= new Intent(
				        			"com.privinor.ostsamuraix.AudioCache.action.DOWNLOAD",
				        			null,
				        			getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
								"com.privinor.ostsamuraix.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY",
								true);
			    			startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD :
				if (playlist != null)
				{
					selectedItem
						= playlist.getItem(index);
					// Same rules as download-and-play, but AUTOPLAY is false, so the file is only
					// stored.
					if (selectedItem != null
						&& selectedItem.isCacheable()
						&& !selectedItem.streamType.isLive())
					{
						if (cacheService != null)
						{
							cacheService
								.download(selectedItem.uri,
									false,
									false);
						}
						else // Start the cache service with the download
						{
				        	intent
				        		= new Intent(
				        			"com.privinor.ostsamuraix.AudioCache.action.DOWNLOAD",
				        			null,
				        			getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
								"com.privinor.ostsamuraix.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY",
								false);
			    			startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD :
				if (playlist != null
						&& cacheService != null)
				{
					selectedItem
						= playlist.getItem(index);
					if (selectedItem != null)
					{
						AudioCacheService service = cacheService;
						String uri = selectedItem.uri;
						if (service.cache != null
							&& uri != null
							&& uri.length() > 0)
						{
							CacheItem.State cacheState
								= service.cache.getState(uri);
							// Cancelling is sent only while the cache reports the URI as
							// DOWNLOADING, and goes to FileDownloader through the cache service's
							// context.
							if (cacheState == CacheItem.State.DOWNLOADING)
							{
					    		intent
					    			= new Intent(
					    				"com.privinor.ostsamuraix.FileDownloader.action.CANCEL", null,
					    				service.getApplicationContext(),
										FileDownloader.class);
					    		intent.putExtra(
					    			"com.privinor.ostsamuraix.extra.FROM_URI", uri);
								service.startService(intent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_PLAY :
				playTrack(index);
				break;
			case MENU_GROUP_PLAY_AGAIN :
				playTrack(index);
				break;
			case MENU_GROUP_PAUSE :
				// Pause and stop act only when the service is on this playlist and canPlay accepts
				// the row; the service is then told through its pause or stop action.
				if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.canPlay(index))
				{
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null,
						Audio196322.this,
						audioService.getClass()));
				}
				break;
			case MENU_GROUP_STOP :
				if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.canPlay(index))
				{
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null,
						Audio196322.this,
						audioService.getClass()));
				}
				break;
			case MENU_GROUP_RESET :
				if (audioService != null
					&& playlist != null)
				{
					boolean changed;

					// When this row is active in the service, playback seeks to 0 and the cached
					// offset is reset; otherwise only the cached offset is reset. The list is
					// redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.canPlay(index))
                    {
        	        	audioService.queueIndex = 0;
        	        	audioService.setPlayOnLoad(false);
        	        	// Seek to the beginning
        	        	audioService.seekTo(0);
    					if (cacheService != null)
						{
							cacheService.setItemOffset(
								playlist.getItemUri(index), 0);
						}
    					changed = true;
                    }
					else if (cacheService != null)
					{
						cacheService.setItemOffset(
							playlist.getItemUri(index), 0);
						changed = true;
					}
                    else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
    				    RecyclerView.Adapter adapter
    				    	= playlistView.getAdapter();
    				    if (adapter != null)
    				    {
    					    adapter.notifyDataSetChanged();
    				    }
                    }
				}
				break;
			case MENU_GROUP_DELETE :
				if (playlist != null)
				{
				    selectedItem = playlist.getItem(index);
				    if (selectedItem != null)
				    {
			            // Deletion goes through the connected cache service, or through a DELETE
			            // intent that starts the service when it is not connected.
			            if (cacheService != null)
			            {
			                cacheService
								.deleteItem(selectedItem.uri);
			            }
				    	else // Start the cache service with the delete request
						{
				        	intent
				        		= new Intent("com.privinor.ostsamuraix.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.privinor.ostsamuraix.extra.FROM_URI",
									selectedItem.uri);
			    			startService(intent);
						}
				    }
				}
				break;
			default :
				// Unknown groups return the base result directly, so handled is never forced to
				// true for them.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean showingDialog;

        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio196322_activity_title);
		
		// The music controls are inflated into the stub; NO_ID lets the inflated layout keep its
		// own id. If nothing is inflated the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
		    if (stub.inflate() == null)
		    {
		    	stub.setVisibility(View.GONE);
		    }
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(Audio196322.this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Audio196322.this);
		}

		ImageButton imageButton
			= findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(Audio196322.this);
		}

		imageButton
			= findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(Audio196322.this);
		}

		imageButton
			= findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(Audio196322.this);
		}

		imageButton
			= findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(Audio196322.this);
		}

		playlistView
	    	= findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Find the index of this activity in the list of activity classes
		if (activityIndex == -1)
		{
			String[] activities
		    	= getResources().getStringArray(R.array.activity_000_classes);
			String activityName = this.getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0,
					activitiesCount = activities.length
					; i < activitiesCount; ++ i)
			{
				if (activityName.equals(packagePrefix + activities[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		
		// Restore values from saved state
		if (savedInstanceState != null)
		{
			// Restores dialog and status state after recreation; showingDialog is true when info
			// was being loaded or shown.
			showingTrackInfo
				= savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri
				= savedInstanceState.getString("LastBad7Html");
			trackInfoItem
				= savedInstanceState.getParcelable("GettingTrackInfo");
			showingDialog = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle
	       		= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum
	       		= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist
	       		= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear
	       		= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast
	       		= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription
	       		= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY
	       		= savedInstanceState
	       			.getInt("TrackInfoScrollY", 0);
			statusText
	       		= savedInstanceState
	       			.getString("StatusText");
			if (statusText != null)
			{
	       		setTitleText(statusText);
			}
			progressPending
				= savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction
				= savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable
				= savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingDialog = false;
		}
		refreshPending = false;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		if (!Audio196322_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable
				= Playlist.isExpandable(this);
			if (playlistExpandable)
			{
	        	needRefreshAction = true;
				// Use the saved playlist unless it is older than a day,
				// or reload it if track info is being shown
				loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else // Build the playlist from the track resources
			{
				// A playlist that cannot be expanded is built synchronously from the resources and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander
					= new Playlist.PlaylistExpander(this);
				expander.playlistId
					= "Audio196322/playlist_668967_652434_196322";
				expander.state
					= Playlist.PlaylistExpander.ExpanderState.DEFAULT;
				Resources resources = getResources();
				expander.setTracks(
						resources.getStringArray(R.array.Audio196322_track_files),
						resources.getStringArray(R.array.Audio196322_track_titles),
						resources.getStringArray(R.array.Audio196322_track_descriptions),
						resources.getStringArray(R.array.Audio196322_track_types)
						);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else // The playlist manager is already loading or expanding
		{
			if (savedInstanceState == null)
			{
				// On a first create the flags are read from Playlist; after recreation the saved
				// values are kept.
				needRefreshAction
					= playlistExpandable
					= Playlist.isExpandable(this);
			}
			// The spinner is shown again only for an expansion; loading alone shows no progress.
			if (Audio196322_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(
			this,
			findViewById(R.id.contentAdLayout)
			);

		// The display rotation at creation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation
				= display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady may apply colors
		// again later.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// The framework calls this once per dialog id and reuses the result until removeDialog;
		// onPrepareDialog runs before each showing and fills in the contents.
		switch(id)
		{
		case DIALOG_TRACK_INFO :
 			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
 			// read its scroll position.
 			trackInfoView = LayoutInflater.from(this)
        		.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder
			    = new AlertDialog.Builder(this);
            // Title
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
			    	@Override
			    	public final void onClick(DialogInterface dialog, int which)
			    	{
	    		    	// Both closing paths clear showingTrackInfo so a later recreation does not
	    		    	// show the dialog again.
	    		    	showingTrackInfo = false;
	    			}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
	    			@Override
	    			public final void onCancel(DialogInterface dialog)
	    			{
	    		    	showingTrackInfo = false;
	    			}
			    })
			    .create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS :
			ProgressDialog progressDialog
				= new ProgressDialog(this);
			dialog
				= progressDialog;
			progressDialog.setMessage(
				getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancel the task when the dialog is cancelled
            progressDialog.setOnCancelListener(
            	new DialogInterface.OnCancelListener()
            	{
                  	@Override
            		public final void onCancel(DialogInterface dialog)
            		{
            			// Cancelling stops the running task and clears the item, so nothing
            			// restarts the load, and removes the dialog so it is rebuilt next time.
            			if (trackInfoTask != null)
           				{
	    			        trackInfoTask.cancel(true);
				   			trackInfoTask = null;
				   			trackInfoItem = null;
	    				    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					    }
            		}
	            }
            );
            break;
		default :
			dialog
				= super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		MenuInflater menuInflater;
		MenuItem item;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu,
				optionsMenu);

		// The share action is always shown in the bar with its own icon when enabled.
		if (shareMenuVisible)
		{
			item = optionsMenu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			optionsMenu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
	        // The Refresh item is kept for showProgressIndicator, and a spinner requested before
	        // the menu existed is applied now.
	        refreshItem
	            = optionsMenu.findItem(R.id.refresh);
	        
	        if (progressPending)
	        {	
			    showProgressIndicator();
	        }
		}
		else
		{
			refreshItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
			menuInflater, optionsMenu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running metadata task is cancelled so its callback does not reach a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		result = true;
		switch (item.getItemId())
		{
		case R.id.share :
		{
			String shareLabel;
			AudioItem currentItem;

			shareLabel
				= "";
			// Share text prefers what the service is playing: its title unless it equals the "no
			// track" text, plus the URI of a printable item. Without a prepared service the
			// playlist's current item is described instead.
			if (audioService != null
				&& audioService.isPrepared())
			{
				String audioTitle
	       			= audioService.getTitle();
		    	if (audioTitle != null
					&& audioTitle.length() > 0
					&& !audioTitle.equals(getString(R.string.no_track)))
		    	{
					shareLabel
						= getString(R.string.listening_to, audioTitle);
		    	}

				currentItem
           			= audioService.getCurrentItem();
			    if (currentItem != null
					&& currentItem.isPrintable())
			    {
			       	if (shareLabel.length() > 0)
			       	{
			       		shareLabel += " ";
			       	}
			       	shareLabel += currentItem.uri;
			    }
			}
			else if (playlist != null
					&& playlist.getCurrentIndex() != -1)
			{
				shareLabel
					= describeItem(playlist.getCurrentItem());
		    }

	    	// When nothing could be described, the text names this screen through its label.
	    	if (shareLabel.length() == 0)
	    	{
       			shareLabel = getString(
       				R.string.listening_to,
       					ActivityLabels.getLabel(this, activityIndex));
		    }

		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
				shareLabel);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop :
			if (audioService != null)
			{
				Intent intent
					= new Intent(audioService.getStopAction(), null,
						Audio196322.this,
						audioService.getClass());
				startService(intent);
			}
           	break;
		case R.id.refresh :
           	// The scroll position is saved before expansion so refreshPlaylistView can return to
           	// it.
           	savePlaylistPosition();
			expandPlaylist();
		    break;
		case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			// Returning false lets the base class also handle the shuffle and repeat items.
			result = false;
			break;
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off :
			// Repeat changes need a playlist; without one the item goes to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				result = false;
			}
			break;
		// This action only shows a toast that there is no current track.
		case R.id.goto_current_track :
   			Toast.makeText(this,
   				R.string.no_current_track,
   				Toast.LENGTH_LONG
               ).show();
            break;
		default :
			result = false;
			break;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position and current track stored even if the
		// process ends while stopped.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO :
			// The views are filled only while the dialog is meant to be visible; each optional
			// section is shown with its text or hidden completely when empty.
			if (showingTrackInfo
					&& trackInfoView != null)
			{
				View itemView;
				TextView textView;

				textView
					= trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null
			        	&& trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(
							getString(R.string.track_has_no_title));
					}
				}

	    		itemView
	    			= trackInfoView
	    				.findViewById(R.id.artist_heading);
	    		View containerView
	    			= trackInfoView
	    				.findViewById(R.id.artist_line);
	    		textView
					= trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0)
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.VISIBLE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null)
		    		{
		    			textView.setText(trackInfoArtist);
			    		textView.setVisibility(View.VISIBLE);
		    		}
				}
				else // Hide the artist section
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.GONE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.GONE);
		    		}
		    		if (textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
				}

	    		itemView
	    			= trackInfoView
	    				.findViewById(R.id.album_heading);
	    		containerView
	    			= trackInfoView
	    				.findViewById(R.id.album_line);
	    		textView
					= trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0)
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.VISIBLE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null)
		    		{
		    			textView.setText(trackInfoAlbum);
			    		textView.setVisibility(View.VISIBLE);
		    		}
				}
				else // Hide the album section
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.GONE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.GONE);
		    		}
		    		if (textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
				}

	    		itemView
	    			= trackInfoView
	    				.findViewById(R.id.year_heading);
	    		containerView
	    			= trackInfoView
	    				.findViewById(R.id.year_line);
	    		textView
					= trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
					&& trackInfoYear.length() > 0)
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.VISIBLE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null)
		    		{
		    			textView.setText(trackInfoYear);
			    		textView.setVisibility(View.VISIBLE);
		    		}
				}
				else // Hide the year section
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.GONE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.GONE);
		    		}
		    		if (textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
				}

	    		itemView
	    			= trackInfoView
	    				.findViewById(R.id.shoutcast_heading);
	    		containerView
	    			= trackInfoView
	    				.findViewById(R.id.shoutcast_line);
	    		textView
					= trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0)
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.VISIBLE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null)
		    		{
		    			textView.setText(trackInfoShoutcast);
			    		textView.setVisibility(View.VISIBLE);
		    		}
				}
				else // Hide the stream status section
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.GONE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.GONE);
		    		}
		    		if (textView != null)
		    		{
			    		textView.setVisibility(View.GONE);
		    		}
				}

	    		itemView
	    			= trackInfoView
	    				.findViewById(R.id.description_heading);
	    		containerView
	    			= trackInfoView
	    				.findViewById(R.id.description_line);
	    		textView
					= trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0)
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.VISIBLE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.VISIBLE);
		    		}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
			    		textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out its text;
						// before that the scroll view cannot reach the saved offset.
						final ScrollView scrollView
							= trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the saved scroll position
							scrollView.post(new Runnable()
							{
			          			@Override
								public final void run()
			          			{
			          				scrollView.scrollTo(0,
										trackInfoScrollY);
			          			}
		          			});
						}
					}
				}
				else // Hide the description section
				{
		    		if (itemView != null)
		    		{
				    	itemView.setVisibility(View.GONE);
		    		}
		    		if (containerView != null)
		    		{
				    	containerView.setVisibility(View.GONE);
		    		}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS :
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams ask the stream server for metadata unless the same URI failed last
				// time, in which case empty info is shown at once.
				if (item.streamType.isLive())
				{
					// Query the stream server unless it failed before
	        		if (hasNotFailedBefore(item.uri))
	        		{
						ShoutcastInfoTask.Callback callback
							= new ShoutcastInfoTask.Callback()
						{
							@Override
							public void onComplete(
								TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask task
							= new ShoutcastInfoTask(callback);
						// Kept in trackInfoTask so cancelling the progress dialog or destroying
						// the activity can cancel it.
						trackInfoTask = task;
						task.execute(item.uri);
	        		}
	        		else
	        		{
	                    showTrackInfo(
	                    	item,
	                    	TrackMetadata.empty());
	                }
				}
				else // Read the metadata of the audio file
				{
					TrackMetadataTask.Callback callback
						= new TrackMetadataTask.Callback()
					{
						@Override
						public void onComplete(
							final AudioTrack metadata)
						{
							// The file metadata result is posted through the handler before it
							// touches dialogs and fields.
							if (handler != null)
							{
								handler.post(new Runnable()	
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										trackInfoTask = null;
										trackInfoItem = null;
										// When metadata is null, only the progress dialog is
										// removed and no info dialog appears.
										if (metadata != null)
										{
											trackInfoTitle = item.title;
											trackInfoArtist = metadata.getArtist();
											trackInfoAlbum = metadata.getAlbum();
											trackInfoYear = metadata.getDateOrYear();
											trackInfoShoutcast = "";
											trackInfoDescription = metadata.getDescription();
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetTrackInfoTask task
							= new AssetTrackInfoTask(callback);
						trackInfoTask
							= task;
						try
						{
							String url;
							String folder;
							String path;
							
							url
								= item.uri;
							// Prepend the playlist's asset folder if set. After recreation the
							// playlist may still be loading.
							folder
								= playlist != null ? playlist.folder : null;
							// The playlist's asset folder is put in front of the item's URI when
							// set: folder "audio" and URI "a.mp3" open "audio/a.mp3". playlist may
							// still be null just after recreation, so the URI is then used alone.
							path
								= folder != null && !"".equals(folder)
									? folder + "/" + url
									: url;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
			    			// An asset that cannot be opened shows info with the empty metadata
			    			// value, so the user still sees the title and description.
			    			e.printStackTrace();
			    			trackInfoTask
			    				= null;
			    			trackInfoItem
			    				= null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
			    					}
								});
							}
		    			}
					}
					else // Not an asset
					{
						// Any item that is neither live nor an asset has its metadata read from
						// its URI by RemoteTrackInfoTask.
						RemoteTrackInfoTask task
							= new RemoteTrackInfoTask(callback);
						trackInfoTask
							= task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
	    		// Without an item, such as a progress dialog restored after its item was cleared,
	    		// the dialog is removed instead of staying open.
	    		handler.post(new Runnable()
	    		{
					@Override
					public void run()
	    			{
	    				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	    			}
	    		});
			}
			break;
		}
		default :
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The check marks follow the stored settings, the same source updateModeIcons
				// uses.
				MenuItem shuffleItem = subMenu.findItem(
						(getShuffleMode()==Playlist.PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId;

				switch (repeatMode)
				{
				case OFF :
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK :
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					repeatItemId = R.id.repeat_mode_all;
					break;
				default :
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Callback received when a permissions request has been completed. */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
	    // Request codes are the context menu groups given to requestPermissions; a denial does
	    // nothing except clear the pending request.
	    switch (requestCode)
	    {
	    case MENU_GROUP_SET_RINGTONE :
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      	    }
	        break;
	    case MENU_GROUP_SET_NOTIFICATION_SOUND :
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case MENU_GROUP_SET_ALARM_SOUND :
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
            super
                .onRequestPermissionsResult(
				requestCode, permissions, grantResults
			);
            break;
	    }

		// Pending values are cleared for every result, granted or not, so a stale index is never
		// reused.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		PlaylistStatus storedStatus;

        super.onRestart();
     
	    // Only expandable playlists are refreshed on restart: a stored EXPANDED status starts a
	    // new expansion and SAVED reloads the saved file.
	    if (playlistExpandable)
	    {
	    	AdManager.resumeAds();
	        storedStatus
	            = Audio196322_PlaylistManager.getStoredStatus(this);
	        if (storedStatus == PlaylistStatus.EXPANDED)
	        {
	        	expandPlaylist();
	        }
	        else if (storedStatus == PlaylistStatus.SAVED)
	        {
				// This is the same age limit onCreate() uses when no track info dialog is
				// involved.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
	    }
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle state)
    {
		super.onSaveInstanceState(state);
	
    	if (trackInfoItem != null)
    	{
    		// The item is saved only while its info is still loading, so onCreate sees
    		// showingDialog and the restored progress dialog starts loading again.
    		state.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	
    	state.putString("LastBad7Html", lastFailedStreamUri);
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo
    			&& trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			// The scroll position is read from the live view only while the dialog is shown;
    			// otherwise the last stored value is kept.
    			trackInfoScrollY = scrollView.getScrollY();
    			state.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
    }

    @Override
	protected void onStart()
	{
    	super.onStart();
    	
    	// The player type is read again on every start so a change made elsewhere applies on
    	// return.
    	playerType
    		= PodcastPreferences.getPlayerType(this);
    	
        // Binds only when neither bound nor binding, so repeated starts do not stack connections.
        if (serviceBound == false
            && serviceBinding == false)
        {
        	initServiceConnection();
        }
        
        if (audioReceiver == null)
	    {
	    	IntentFilter filter;
    		
			filter = new IntentFilter("com.privinor.ostsamuraix.broadcast.STATE_CHANGED");
			filter.addAction("com.privinor.ostsamuraix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privinor.ostsamuraix.broadcast.POSITION_CHANGED");
			filter.addAction("com.privinor.ostsamuraix.broadcast.TRACK_CHANGED");
			filter.addAction("com.privinor.ostsamuraix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
	        registerReceiver(audioReceiver, filter);
	    }
        
        if (ringtoneReceiver == null)
	    {
	    	IntentFilter filter;
    		
			filter = new IntentFilter("com.privinor.ostsamuraix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privinor.ostsamuraix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
	        registerReceiver(ringtoneReceiver, filter);
		}
        
        if (playlistReceiver == null)
	    {
	    	IntentFilter filter;
    		
			filter = new IntentFilter("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	        registerReceiver(playlistReceiver, filter);
		}

    	// Refreshes the seek bar right away when the service reference is already there; otherwise
    	// onServiceConnected does it.
    	setupSeekBar();
	}

	@Override
	protected void onStop()
	{
    	super.onStop();
    	
    	// Save the playlist unless the playlist manager is busy with it
    	if (playlistExpandable
    		&& Audio196322_PlaylistManager.isSavingOrExpanding(this) == false)
    	{
			savePlaylist();
    	}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
        	unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
    	if (audioReceiver != null)
    	{
    		unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}

    	if (ringtoneReceiver != null)
    	{
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}

    	if (playlistReceiver != null)
    	{
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	
    	// The views are forgotten so the next start looks them up again and setupSeekBar sets the
    	// title from the service.
    	titleView = null;
    	
    	seekBar = null;

    	hideProgressIndicator();
    }

    /** Changes the colors of views after loading toolbar. */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		// A toolbar color of -1 leaves the control bar background as it is; the theme color is
		// applied either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		
		applyThemeColors(themeColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither RINGTONE_SET nor ERROR needs anything done here.
		}
	}

	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist savedPlaylist;
			Playlist.PlayOrder sortOrder;
			Playlist.RepeatMode repeat;
			boolean restartAudioService;
			String status;
			String action = intent.getAction();

			// Each playlist manager result is matched by action string; loaded and expanded
			// playlists replace the activity's playlist and the list, icons and service follow.
			if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service if the service
				// has no playlist or the same playlist
				restartAudioService
					= audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				repeat = getRepeatMode();
				sortOrder = getShuffleMode();
				savedPlaylist = Audio196322_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					// Use the loaded playlist with the current settings
					playlist = savedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playOrder = sortOrder;
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIcons();

					// The playlist is saved again right after loading, so the file holds the
					// settings just applied.
					savePlaylist();
					
					if (restartAudioService)
					{
	       				audioService.setPlaylist(playlist);
	       				audioService.queueIndex = 0;
					}
				
					setupSeekBar();
					// A paused service on this playlist resumes the blinking time display.
					if (audioService != null
						&& isPlaybackActive()
						&& audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused)
		        	{
						startBlinking();
		        	}
				}
			}
			else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the playlist to the service if the service
				// has no playlist or the same playlist
				restartAudioService
					= audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				repeat = getRepeatMode();
				sortOrder = getShuffleMode();
				savedPlaylist = Audio196322_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					// Use the expanded playlist with the current settings
					playlist = savedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playOrder = sortOrder;
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIcons();
					
					if (restartAudioService)
					{
	       				audioService.setPlaylist(playlist);
	       				audioService.queueIndex = 0;
					}
				}

			    // The spinner is hidden on every expanded result, even when the manager had no
			    // playlist to hand over.
			    hideProgressIndicator();
			}
			else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.privinor.ostsamuraix.Audio196322.PlaylistManager.broadcast.ERROR".equals(action))
			{
		        status
					= intent.getStringExtra("com.privinor.ostsamuraix.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status must name a PlaylistStatus constant, or valueOf throws; only
					// ERROR_EXPANDING changes anything here.
					switch(PlaylistStatus.valueOf(status))
					{
					case ERROR_EXPANDING :
					    hideProgressIndicator();
						break;
					default :
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context, Intent intent)
		{
		}
	}

	/** Receives playback state changes from AudioService. */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action, status, message, nowPlaying;

			action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another screen's playback never changes these controls.
			if (isPlaybackActive())
			{
				if ("com.privinor.ostsamuraix.broadcast.STATE_CHANGED".equals(action))
				{
					status = intent.getStringExtra("com.privinor.ostsamuraix.extra.STATE");
			        // The state extra must name an AudioService.PlaybackState constant; a null or
			        // unknown value makes valueOf throw.
			        switch (AudioService.PlaybackState.valueOf(status))
			        {
			        // While a track prepares, the title comes from the service, pause is shown,
			        // blinking stops and the time resets to 0:00.
			        case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
	        			setCurrentTimeText("0:00");
			        	break;
			        case Stopped:
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
						{
							seekBar
								= findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
	        			setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title unless it shows "No track"
						if (statusText != null
								&& !statusText.equals(
										getString(R.string.no_track)
										)
								)
						{
							setTitleText("");
						}
			        	break;
			        case Playing:
						setupSeekBar();
		        		updatePlayPauseButtons(true);
				        stopBlinking();
			        	break;
			        case Paused:
			    		updatePlayPauseButtons(false);
						startBlinking();
		        		break;
			        default:
			        	break;
			        }
				    // Every state change redraws the list so the row indicators follow the new
				    // state.
				    RecyclerView.Adapter adapter
				    	= playlistView.getAdapter();
				    if (adapter != null)
				    {
					    adapter.notifyDataSetChanged();
				    }
				}
				else if ("com.privinor.ostsamuraix.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position
							= intent.getIntExtra("com.privinor.ostsamuraix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

		    			setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.privinor.ostsamuraix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
			        nowPlaying
				        = intent.getStringExtra("com.privinor.ostsamuraix.extra.NOW_PLAYING_TEXT");
				    // An empty now-playing text shows "no track"; a non-empty one is blanked while
				    // the service is stopped, unless "no track" is already shown.
				    if (nowPlaying == null
				    	|| nowPlaying.length() == 0)
				    {
				        nowPlaying
				        	= getString(R.string.no_track);
				    }
					else if (audioService != null
						&& audioService.getPlaybackState()
							== AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						// Playback stopped, so clear the title
				        nowPlaying = "";
					}
			        setTitleText(nowPlaying);
				}
				else if ("com.privinor.ostsamuraix.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.privinor.ostsamuraix.broadcast.ERROR".equals(action))
				{
					// Error messages from the service replace the title text; a broadcast without
					// a message leaves the title unchanged.
					message
						= intent.getStringExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTitleText(message);
					}
				}
			}
		}
	}

	/** Updates the cache states of the playlist items. */
	final class PlaylistCacheTask extends AsyncTask
	{
		/** The parent activity. */
		Audio196322 activity;
		
		/**
		 * Runs off the main thread and brings the cache states of all playlist items in line with
		 * reality: entries whose file is gone are marked incomplete, queued downloads start on
		 * Wi-Fi, stale PLAYING or STREAMING states become STOPPED, and the playing item gets
		 * PLAYING, STREAMING or PAUSED. It returns whether anything changed, and stops early when
		 * cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			String uri;
			CacheItem cacheItem;
			AudioItem playingItem;
			boolean changed = false;

			if (this.activity.playlist != null
				&& this.activity.cacheService != null)
			{
				String storageState;
				boolean externalMounted;
				boolean autoCache;

				storageState = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted, because this task only checks whether
				// cached files exist.
				externalMounted
					= Environment.MEDIA_MOUNTED.equals(storageState)
	            	|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
	        	autoCache = ConnectionChecker.isWifiConnected();
	        	
        		if (this.activity.audioService != null)
				{
					boolean samePlaylist;

	        		samePlaylist = this.activity.playlist
							.isSamePlaylist(
									this.activity.audioService.getPlaylist());
	        		if (samePlaylist)
					{
	        			playingItem = this.activity.audioService.getCurrentItem();
					}
	        		else
	        		{
	        			// When the service is on another playlist, AudioItem.empty() stands for
	        			// the playing item, so no row is treated as playing.
	        			playingItem = AudioItem.empty();
	        		}
	        		
	        		int trackCount
	        			= this.activity.playlist.size();
					for (int i = 0; i < trackCount
							&& !isCancelled(); ++ i)
					{	
						AudioItem item
							= this.activity.playlist.getItem(i);
						if (item != null)
						{
							boolean matchesPlayingItem;

							uri = item.uri;
							if (playingItem != null
								&& item.uri != null
								&& playingItem.uri != null)
							{
								// URIs are normalized and compared ignoring case, so small
								// spelling differences in a URI still match the playing item.
								matchesPlayingItem
									= AudioItem.normalizeUri(item.uri)
										.equalsIgnoreCase(
											AudioItem.normalizeUri(playingItem.uri)
										);
							}
							else
							{
								matchesPlayingItem = false;
							}
							if (this.activity.cacheService.contains(uri))
							{
								cacheItem
									= this.activity.cacheService.getItem(uri);
								// The cached file has been removed
								if (cacheItem.completed
									&& !(externalMounted
										&& this.activity.isCached(uri)))
								{
									this.activity.cacheService
										.setCompleted(uri, false);
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								if (autoCache
									&& state == CacheItem.State.QUEUED)
								{
									// Start queued download on Wi-Fi
									if (item.isCacheable()
										&& !item.streamType.isLive())
									{
							            this.activity.cacheService
							        		.download(
						                		item.uri, false, false);
									}
								}
								else if ((state == CacheItem.State.PLAYING
									|| state == CacheItem.State.STREAMING)
									&& (!samePlaylist || !matchesPlayingItem))
								{
									this.activity.cacheService
										.setState(uri,
												CacheItem.State.STOPPED);
									changed = true;
								}
							}
						
							// Update the state of the playing item
							if (samePlaylist
								&& matchesPlayingItem)
							{
								// The playing item's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED when paused, and unchanged
								// otherwise.
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setState(uri,
											CacheItem.State.STREAMING);
										changed = true;
									}
									else
									{
										this.activity.cacheService.setState(uri,
											CacheItem.State.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setState(uri,
										CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // Audio service not available
				{
					// Without a service no playback states can be known, so only missing cached
					// files are corrected.
					int trackCount
						= this.activity.playlist.size();
					for (int i = 0; i < trackCount
							&& !isCancelled(); ++ i)
					{	
						AudioItem item
							= this.activity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							// The cached file has been removed
							if (this.activity.cacheService.contains(uri)
								&& this.activity.cacheService.getItem(uri).completed
								&& !(externalMounted
									&& this.activity.isCached(uri)))
							{
								this.activity.cacheService
									.setCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; the list is redrawn only when the task was not cancelled
			// and reported a change.
			Boolean changed = (Boolean)result;
			if (!isCancelled()
				&& changed
				&& this.activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
