/*
 * Base class for the app's screens that fixes the order of setup. onCreate lets the subclass set
 * its layout, then, if the subclass enables it, installs the layout's toolbar as the support
 * action bar and shows Up when isParentReachable() says so. Once the subclass's own onCreate has
 * run, onPostCreate reports the theme's primary colour to onToolbarSwatchReady. Choosing Up in the
 * options menu finishes the screen rather than starting a parent screen.
 */
package com.privinor.ostsamuraix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the app's screens: sets the content view and the toolbar, and tells the screen the
 * toolbar's colours once it is created. */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether the screen can go Up to the screen that opened it. */
	static class ParentNavigator
	{
		/** Returns true if the activity was opened from another screen of the app (it is not the
		 * task root). */
		boolean isReachable(Activity activity, String style)
		{
			// A screen at the task root was launched directly, so no screen of the app lies
			// beneath it to return to.
			return !activity.isTaskRoot();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, because the view with id toolbar
		// is found in it.
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar(findViewById(R.id.toolbar));
			if (isParentReachable())
			{
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The subclass's onCreate() is done, so its views (such as the music controls) exist.
		onToolbarSwatchReady(ThemeHelper.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		// Up finishes the screen
		if (item.getItemId() == android.R.id.home)
		{
			// Finishing goes back to the screen beneath in the task, which keeps that screen as it
			// was instead of creating it again.
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** Finishes creating the options menu. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/** Sets the title shown in the toolbar. */
	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();

		setTitle(titleId);
		// With no action bar, only the activity's own title changes.
		if (actionBar != null)
		{
			actionBar.setTitle(titleId);
		}
	}

	/** Called once the screen is created with the toolbar's colour and the controls' colour
	 * (-1 for the toolbar theme's). */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int themeColor);

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Returns true to show the Up arrow. */
	protected abstract boolean isParentReachable();

	/** Returns true to use the layout's toolbar as the action bar. */
	protected abstract boolean isToolbarEnabled();
}
