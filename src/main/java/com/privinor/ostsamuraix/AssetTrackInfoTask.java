/*
 * Gives TrackMetadataTask a MediaMetadataRetriever source taken from an asset file descriptor,
 * reading only the asset's byte range within the packed file.
 */
package com.privinor.ostsamuraix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, opened with AssetManager.openFd(). */
public class AssetTrackInfoTask
extends TrackMetadataTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source)
		throws IOException
	{
		try
		{
			retriever.setDataSource(source.getFileDescriptor(),
				source.getStartOffset(), source.getLength());
		}
		finally
		{
			// The descriptor is closed here whether setDataSource succeeds or throws, so callers
			// must not use it afterwards.
			source.close();
		}
	}
}
