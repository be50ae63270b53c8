/*
 * Starts the app through Host as a device would, then prints the action-bar title, each shown row
 * of the list, the playing track, the times and which of play or pause is visible, and saves a PNG
 * of the whole window.
 */
package com.privinor.ostsamuraix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone would (`mvn -B -Pstart test`), prints what its screen shows
 * and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
	@Test
	public void start() throws Exception
	{
		Host.install();
		Activity activity = Host.launch().get();
		System.out.println("Title: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out as children are printed, not every item of its
		// adapter.
		for (int i = 0; i < list.getChildCount(); ++ i)
		{
			View row = list.getChildAt(i);
			System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " - "
				+ text(row, R.id.item_description) + " " + text(row, R.id.item_state));
		}
		System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
		System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
			+ " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
		// Anything but a visible play button is reported as pause.
		System.out.println("Button shown: "
			+ (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode on the class makes draw() paint real pixels into this bitmap, sized
		// to the laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}

	/** Returns the text of a shown text view within the view, or "" if hidden. */
	private static String text(View parent, int id)
	{
		TextView view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
