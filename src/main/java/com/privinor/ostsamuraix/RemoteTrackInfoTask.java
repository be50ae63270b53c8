/*
 * Reads a remote track's tags, passing its URL string straight to MediaMetadataRetriever.
 */
package com.privinor.ostsamuraix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class RemoteTrackInfoTask
extends TrackMetadataTask<String>
{
	public RemoteTrackInfoTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, String source)
	{
		// The variant with headers is the one that reads over the network.
		retriever.setDataSource(source, new HashMap<String, String>());
	}
}
