/*
 * Drives the launched player screen the way a user would, by tapping views, dragging the seek bar
 * and picking the Stop menu item, and checks the row states, times, title and play/pause buttons
 * it shows. The clock moves only through pass, which advances the main looper's time and then lets
 * Host settle, so track ends fall due as for TRACK_LENGTH ms tracks; the list has three rows, 0 to
 * 2.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Playing the list through the music controls, the rows and the Stop menu item. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private ActivityController<Audio196322> controller;
	private Audio196322 activity;
	private String[] titles;

	@Before
	public void setUp() throws Exception
	{
		Host.install();
		controller = Host.launch();
		activity = controller.get();
		titles = activity.getResources().getStringArray(R.array.Audio196322_track_titles);
	}

	@Test
	public void tapOnRowPlaysTrack() throws Exception
	{
		tapRow(1);
		assertPlaying(1);
		// Every track lasts TRACK_LENGTH, 2000 ms, shown as "0:02"; an untouched row shows no
		// state.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals("", rowState(0));
	}

	@Test
	public void pauseBlinksAndPlayResumes() throws Exception
	{
		tapRow(0);
		pass(1200);
		tap(R.id.pause);
		assertEquals("Paused", rowState(0));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// While paused, the current time blinks, hidden and shown again every 500 ms.
		pass(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		pass(500);
		assertTrue(shown(R.id.time_current));
		pass(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertPlaying(0);
		// The 1200 ms played before the pause show as "0:01".
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(shown(R.id.time_current));
		// 800 ms were left of the track when it was paused
		pass(900);
		assertPlaying(1);
	}

	@Test
	public void nextAndPrevMoveThroughList() throws Exception
	{
		// With nothing playing, next and prev only select: the chosen row shows Stopped, and prev
		// from the first row wraps to the last (2).
		tap(R.id.next);
		assertEquals("Stopped", rowState(0));
		tap(R.id.prev);
		assertEquals("Stopped", rowState(2));
		assertEquals("", rowState(0));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		tap(R.id.play);
		assertPlaying(2);
		// While playing, next wraps from the last row to the first and prev back again.
		tap(R.id.next);
		assertPlaying(0);
		tap(R.id.prev);
		assertPlaying(2);
		tap(R.id.prev);
		assertPlaying(1);
	}

	@Test
	public void stopMenuItemStops() throws Exception
	{
		tapRow(2);
		pass(1100);
		assertEquals("0:01", text(R.id.time_current));
		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.settle();
		assertEquals("Stopped", rowState(2));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// A full track length later the row is still Stopped, so no end-of-track advance is
		// pending after Stop.
		pass(Host.TRACK_LENGTH);
		assertEquals("Stopped", rowState(2));
	}

	@Test
	public void seekBarDragSeeks() throws Exception
	{
		tapRow(0);
		pass(100);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Progress is in milliseconds, 1500 showing as "0:01"; the listener is called by hand with
		// fromUser true, as a drag would, to make the seek happen.
		seekBar.setProgress(1500);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		Host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(Host.service(AudioService.class).getPosition() >= 1500);
		// The track ends 500 ms after the seek
		pass(600);
		assertPlaying(1);
	}

	@Test
	public void endOfTrackFollowsRepeatModeAndShuffle() throws Exception
	{
		// OFF: the next track plays, and playback stops after the last
		tapRow(1);
		// The extra 100 ms takes the clock past the end of the track.
		pass(Host.TRACK_LENGTH + 100);
		assertPlaying(2);
		pass(Host.TRACK_LENGTH);
		assertEquals("Stopped", rowState(2));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// ONE_TRACK replays the track
		tap(R.id.indicator_repeat);
		tapRow(0);
		pass(Host.TRACK_LENGTH + 100);
		assertPlaying(0);
		// ALL_TRACKS wraps from the last track to the first
		tap(R.id.indicator_repeat);
		tapRow(2);
		pass(Host.TRACK_LENGTH + 100);
		assertPlaying(0);
		// SHUFFLE follows the shuffle order
		Playlist playlist = Host.service(AudioService.class).getPlaylist();
		tap(R.id.indicator_shuffle);
		// A shuffle identical to 0, 1, 2 couldn't be told from sequential play, so shuffle is
		// turned off and on again until the order differs.
		while (playlist.shuffleOrder.equals(Arrays.asList(0, 1, 2)))
		{
			tap(R.id.indicator_shuffle);
			tap(R.id.indicator_shuffle);
		}
		tapRow(playlist.shuffleOrder.get(0));
		pass(Host.TRACK_LENGTH + 100);
		assertPlaying(playlist.shuffleOrder.get(1));
		pass(Host.TRACK_LENGTH);
		assertPlaying(playlist.shuffleOrder.get(2));
		pass(Host.TRACK_LENGTH);
		// Repeat is still ALL_TRACKS, so the last track of the shuffle order wraps to its first.
		assertPlaying(playlist.shuffleOrder.get(0));
	}

	@Test
	public void shuffleAndRepeatButtonsAreSavedAndReadBack() throws Exception
	{
		ImageView play = activity.findViewById(R.id.play);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// An active indicator carries the same colour filter as the play button, an inactive one a
		// different filter.
		assertEquals(play.getColorFilter(), icon(R.id.indicator_shuffle).getColorFilter());
		assertNotEquals(play.getColorFilter(), icon(R.id.indicator_repeat).getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), icon(R.id.indicator_repeat).getColorFilter());
		// The modes are stored as enum names in this preferences file, and read back when the
		// activity is recreated.
		SharedPreferences preferences = activity.getSharedPreferences(
			"com.privinor.ostsamuraix.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));

		activity = controller.recreate().get();
		Host.settle();
		play = activity.findViewById(R.id.play);
		assertEquals(play.getColorFilter(), icon(R.id.indicator_shuffle).getColorFilter());
		assertEquals(play.getColorFilter(), icon(R.id.indicator_repeat).getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(play.getColorFilter(), icon(R.id.indicator_repeat).getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(play.getColorFilter(), icon(R.id.indicator_shuffle).getColorFilter());
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
	}

	/** Checks that the track plays and the screen shows it. */
	private void assertPlaying(int index)
	{
		assertEquals(titles[index], text(R.id.track_title));
		assertEquals("Playing", rowState(index));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	private void tap(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private void tapRow(int position) throws Exception
	{
		row(position).performClick();
		Host.settle();
	}

	/** Lets the clock run on. */
	private void pass(int millis) throws Exception
	{
		// idleFor advances the looper's clock, running every delayed post that falls due in that
		// time; settle then handles the services those posts started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.settle();
	}

	private View row(int position)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the layout manager has laid out are found; any other position gives null.
		return list.getLayoutManager().findViewByPosition(position);
	}

	/** Returns the state shown on the row, or "" if none. */
	private String rowState(int position)
	{
		TextView view = row(position).findViewById(R.id.item_state);
		// A hidden state view counts as no state, so an unselected row reads as "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ImageView icon(int id)
	{
		return activity.findViewById(id);
	}
}
