/*
 * Holds a few text tags read once from a MediaMetadataRetriever in the constructor. The retriever
 * is not kept, so the caller can release it right after.
 */
package com.privinor.ostsamuraix;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file, as read with MediaMetadataRetriever. */
public class AudioTrack
{
	/** The artist tag, or null. */
	private final String artist;
	/** The album tag, or null. */
	private final String album;
	/** The date tag, or null. */
	private final String date;
	/** The year tag, or null. */
	private final String year;
	/** The genre tag, the one text tag with no section of its own in the dialog, or null. */
	private final String description;

	/** Reads the tags from a retriever whose data source is set.
	 * @param retriever The retriever */
	public AudioTrack(MediaMetadataRetriever retriever)
	{
		// extractMetadata returns null for a tag the file lacks, so any of these fields may be
		// null.
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	/** Returns the date tag, else the year tag. */
	public String getDateOrYear()
	{
		// An empty date counts as missing, so a file with an empty date and year 1999 gives 1999;
		// with neither tag the result is null.
		return date != null && date.length() > 0 ? date : year;
	}

	public String getDescription()
	{
		return description;
	}
}
