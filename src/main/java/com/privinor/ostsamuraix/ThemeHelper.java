/*
 * Looks colours and resource IDs up in themes: each lookup asks the context or theme for a
 * one-entry TypedArray holding the attribute, reads entry 0 with a default, and recycles the array
 * before returning. getThemeById builds a separate theme from a style, whose text colours the two
 * theme readers can then fetch without touching the context's own theme.
 */
package com.privinor.ostsamuraix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and styles from themes. */
public final class ThemeHelper
{
	private ThemeHelper()
	{
	}

	/** Returns the colour of the context theme's attribute, or 0 if it has none. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);

		// The value is read before recycling because a recycled TypedArray must not be used again.
		values.recycle();
		return color;
	}

	/** Returns the resource ID the context theme's attribute refers to, or 0 if it has none. */
	public static int getThemeAttr(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int id = values.getResourceId(0, 0);

		values.recycle();
		return id;
	}

	/** Returns a new theme with the specified style applied. */
	public static Resources.Theme getThemeById(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();

		// Passing true lets the style's values replace any the theme already holds.
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** Returns the theme's primary text colour. */
	public static int getColorFromTheme(Resources.Theme theme)
	{
		return getThemeColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/** Returns the theme's secondary text colour, or the fallback if it has none. */
	public static int getSecondaryColorFromTheme(Resources.Theme theme, int fallback)
	{
		return getThemeColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getThemeColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);

		values.recycle();
		return color;
	}
}
