/*
 * Launches the Audio196322 screen under Robolectric and checks what the user sees: toolbar, the
 * three shipped tone rows, options and context menus, share text, theme lookups and activity
 * labels. Share actions are seen as ACTION_SEND activities the screen starts, read through
 * sharedText, which takes the next started activity. Row context menus appear as AlertDialogs
 * found with ShadowDialog.getLatestDialog, and entries are chosen by position. Some tests seed the
 * manager's shared preferences or a saved-state Bundle before creation to reach states a fresh
 * launch does not.
 */
package com.privinor.ostsamuraix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen: toolbar, list, options and context menus, share text, colours. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * Row titles in list order, as the rows and share text show them.
	 */
	private static final String[] TITLES = {"Tone A4", "Tone C#5", "Tone E5"};

	@Before
	public void setUp()
	{
		Host.install();
	}

	/** Opening: title, the three rows, themed controls, no Up arrow; the scroll position saved on
	 * pause comes back (a short window shows one row). */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void opensTheScreen() throws Exception
	{
		ActivityController<Audio196322> controller = Host.launch();
		Audio196322 activity = controller.get();
		assertEquals("Playlist", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		// Each row is scrolled into view and settled first, since the 300dp-high window lays out
		// only some rows at a time.
		for (int i = 0; i < 3; ++ i)
		{
			list.scrollToPosition(i);
			Host.settle();
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(TITLES[i], text(row, R.id.item_title));
			assertTrue(text(row, R.id.item_description).endsWith("sine tone, two seconds"));
			assertEquals(View.GONE, row.findViewById(R.id.item_state).getVisibility());
		}
		// Toolbar colour behind the controls, the toolbar theme's text colour on them
		assertEquals(0xFF3F51B5,
			((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
		// The loop left row 2 in view; pausing saves that position, so the next launch shows row 2
		// first.
		controller.pause().stop().destroy();
		LinearLayoutManager layout = (LinearLayoutManager)((RecyclerView)Host.<Audio196322>launch().get()
			.findViewById(R.id.recycler)).getLayoutManager();
		assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
	}

	/** Options menu: Share, Shuffle and Repeat checks, Go to current track, no Refresh. */
	@Test
	public void optionsMenu() throws Exception
	{
		Audio196322 activity = Host.<Audio196322>launch().get();
		Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
		// With no expandable playlist the Refresh item is absent.
		assertNull(menu.findItem(R.id.refresh));
		// Nothing current: the activity's label
		menu.performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Playlist", sharedText(activity));

		// Shuffle and repeat start off; after choosing on and all, the menu is invalidated and the
		// looper idled so the rebuilt menu reflects the new state.
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		menu.performIdentifierAction(R.id.goto_current_track, 0);
		// With nothing playing, Go to current track shows a toast instead of scrolling.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		// A tapped row plays: its row shows the state and Share names it
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Clicking row 1 starts it; settling lets the row rebind so its state text shows.
		list.getChildAt(1).performClick();
		Host.settle();
		assertEquals("Playing", text(list.getChildAt(1), R.id.item_state));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_state).getVisibility());
		menu.performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Tone C#5", sharedText(activity));
	}

	/** Recreated while the manager expands the playlist: Refresh shows with the spinner, and a tap
	 * starts EXPAND. */
	@Test
	public void refreshOfExpandablePlaylist() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// Writes STATUS EXPANDING to the manager's preferences before creation, and the Bundle
		// supplies the keys an earlier instance would have saved.
		application.getSharedPreferences("com.privinor.ostsamuraix.Audio196322.PlaylistManager", 0).edit()
			.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		Bundle state = new Bundle();
		state.putBoolean("NeedRefreshAction", true);
		state.putBoolean("PlaylistIsExpandable", true);
		Audio196322 activity = Robolectric.buildActivity(Audio196322.class).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
		// While expanding, the Refresh item's action view is a ProgressBar spinner.
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		// Started services are cleared so the next started service is the one the Refresh tap
		// causes.
		shadowOf(application).clearStartedServices();
		menu.performIdentifierAction(R.id.refresh, 0);
		assertEquals("com.privinor.ostsamuraix.Audio196322.PlaylistManager.action.EXPAND",
			shadowOf(application).getNextStartedService().getAction());
	}

	/** Long press: the title as header, Track info and Share; Share sends the track; an index past
	 * the list adds nothing. */
	@Test
	public void rowContextMenu() throws Exception
	{
		Audio196322 activity = Host.<Audio196322>launch().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// performLongClick returns true only when the long press was handled, here by opening the
		// context dialog.
		assertTrue(list.getChildAt(2).performLongClick());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Tone E5", shadowOf(dialog).getTitle());
		ListView items = dialog.getListView();
		assertEquals(2, items.getCount());
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		assertEquals("Share", items.getAdapter().getItem(1).toString());
		shadowOf(items).performItemClick(1);
		assertEquals("Listening to Tone E5", sharedText(activity));

		// Index 3 is one past the three rows, so no header or items are added.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, 3);
		assertEquals(0, menu.size());
	}

	/** The share text with and without album, artist and year, a printable URI, and no title. */
	@Test
	public void shareTextOfTracks() throws Exception
	{
		Audio196322 activity = Host.<Audio196322>launch().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The items are changed in the adapter's own playlist, and each shareRow call long-presses
		// again, so the share text is built from the changed values.
		Playlist playlist = ((PlaylistAdapter)list.getAdapter()).playlist;
		AudioItem item = playlist.getItem(0);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "1999";
		// Album, artist and year all set give "(Album, Artist, 1999)".
		assertEquals("Listening to Tone A4 (Album, Artist, 1999)", shareRow(activity, 0));
		item = playlist.getItem(1);
		item.artist = "Artist";
		item.year = "1999";
		item.streamType = AudioItem.StreamType.URL;
		item.uri = "http://localhost/b.mp3";
		// A URL track is printable, so its URI is appended after the details.
		assertEquals("Listening to Tone C#5 (Artist, 1999) http://localhost/b.mp3", shareRow(activity, 1));
		item = playlist.getItem(2);
		item.year = "1999";
		assertEquals("Listening to Tone E5 (1999)", shareRow(activity, 2));
		item.title = null;
		// With the title null the text falls back to the track's URI, and the year is no longer
		// shown.
		assertEquals("Listening to track3.wav", shareRow(activity, 2));
	}

	/** Opened from another screen: the Up arrow shows and Up finishes. */
	@Test
	public void upFinishesWhenOpenedFromAnotherScreen()
	{
		ActivityController<Audio196322> controller = Robolectric.buildActivity(Audio196322.class);
		// Not being the task root is set before setup, as the Up arrow's display option is checked
		// after the screen is created.
		shadowOf(controller.get()).setIsTaskRoot(false);
		Audio196322 activity = controller.setup().get();
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/** ThemeHelper on the app theme, and where the theme lacks the attribute. */
	@Test
	public void themeLookups() throws Exception
	{
		Audio196322 activity = Host.<Audio196322>launch().get();
		// The app theme's toolbar_theme attribute resolves to the dark action bar overlay.
		int overlay = ThemeHelper.getThemeAttr(activity, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
		assertEquals(0, ThemeHelper.getThemeAttr(new ContextThemeWrapper(activity,
			ThemeHelper.getThemeById(activity, R.style.Theme_AppCompat)), R.attr.toolbar_theme));
		assertEquals(0xB3FFFFFF, ThemeHelper.getSecondaryColorFromTheme(ThemeHelper.getThemeById(activity, overlay), 7));
		// A new empty theme has no secondary colour, so the default 7 comes back unchanged.
		assertEquals(7, ThemeHelper.getSecondaryColorFromTheme(activity.getResources().newTheme(), 7));
	}

	/** ActivityLabels: the listed activity's label, the app's label out of range. */
	@Test
	public void activityLabels() throws Exception
	{
		Audio196322 activity = Host.<Audio196322>launch().get();
		assertEquals("Playlist", ActivityLabels.getLabel(activity, 0));
		// Index 1 and -1 fall outside the listed activities and give the application's label.
		assertEquals("Audio Player", ActivityLabels.getLabel(activity, 1));
		assertEquals("Audio Player", ActivityLabels.getLabel(activity, -1));
	}

	/** Long-presses the row and picks Share (the last entry); returns the text sent. */
	private static String shareRow(Audio196322 activity, int index)
	{
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index).performLongClick();
		// Share is the last entry, so the last position is clicked whatever the number of entries.
		ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		shadowOf(items).performItemClick(items.getCount() - 1);
		return sharedText(activity);
	}

	private static String sharedText(Audio196322 activity)
	{
		// getNextStartedActivity removes the intent it returns, so each share is read once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
