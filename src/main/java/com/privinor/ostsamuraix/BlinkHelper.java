/*
 * Repeats a step given by the caller on a Handler. After each run the task posts itself again
 * after interval ms while blinking is true, so setting blinking to false ends the cycle after the
 * next step. The caller must post task itself to begin.
 */
package com.privinor.ostsamuraix;

import android.os.Handler;

/** Runs a blink step again and again while blinking. */
public class BlinkHelper
{
	/** The handler that runs the task, on the thread that created the helper. */
	public final Handler handler = new Handler();

	/** The time between two blink steps, in ms. */
	public long interval = 500L;

	/** True while the task reposts itself. */
	public boolean blinking;

	/** Runs the blink step and posts itself again while blinking. */
	public final Runnable task;

	public BlinkHelper(final Runnable step)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				step.run();
				if (blinking)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
