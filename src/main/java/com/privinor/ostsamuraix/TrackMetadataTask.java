/*
 * Runs MediaMetadataRetriever off the main thread: doInBackground lets the subclass set the data
 * source from the first parameter, builds an AudioTrack from the retriever, and returns null on
 * any I/O or runtime failure; onPostExecute then passes that result, possibly null, to the
 * callback on the main thread.
 */
package com.privinor.ostsamuraix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an audio file's tags in the background and hands them to a callback on the main thread.
 * @param <Params> What the data source is made from
 */
public abstract class TrackMetadataTask<Params>
extends TrackInfoTask<Params, AudioTrack>
{
	/** Receives the tags of the track. */
	public interface Callback
	{
		/** Called when the tags were read.
		 * @param metadata The tags, or null if they could not be read */
		void onComplete(AudioTrack metadata);
	}

	/** The callback; not called when the task is cancelled. */
	private final Callback callback;

	public TrackMetadataTask(Callback callback)
	{
		this.callback = callback;
	}

	/** Sets the retriever's data source.
	 * @param retriever The retriever
	 * @param source Where to read from */
	protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source)
		throws IOException;

	@Override
	protected AudioTrack doInBackground(Params... params)
	{
		AudioTrack track;
		MediaMetadataRetriever retriever;

		track = null;
		retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first parameter is used; an empty params array throws
			// ArrayIndexOutOfBoundsException, caught below as a RuntimeException, giving null.
			setDataSource(retriever, params[0]);
			track = new AudioTrack(retriever);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			// setDataSource() throws IllegalArgumentException or RuntimeException for a source
			// it cannot read.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The retriever is released whether or not reading succeeded, after AudioTrack has
				// read from it.
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return track;
	}

	@Override
	protected void onPostExecute(AudioTrack result)
	{
		callback.onComplete(result);
	}
}
