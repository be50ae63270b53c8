/*
 * Value type for one playlist track: where to find it (uri plus StreamType) and its display text
 * and tags. equals compares every field, while hashCode uses only uri; the two stay consistent
 * because equal items share a uri. The EMPTY item equals nothing but itself. The Parcel form
 * writes the fields in a fixed order that CREATOR reads back in the same order.
 */
package com.privinor.ostsamuraix;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** The kind of track, named by the word in the track types array. */
	public enum StreamType
	{
		/** An asset in the playlist's folder. */
		FILE,
		/** A remote audio file. */
		URL,
		/** A live stream. */
		STREAM,
		/** A remote M3U list whose entries become URL tracks when it is expanded. */
		PLAYLIST;

		/** Returns true for a live stream. */
		public boolean isLive()
		{
			return this == STREAM;
		}

		/** Returns the type named by a track types entry; an unknown word is a remote file. */
		public static StreamType fromTrackType(String trackType)
		{
			StreamType type = URL;

			if (trackType != null)
			{
				for (StreamType value : values())
				{
					// The match trims the word and ignores case, so " Stream " gives STREAM.
					if (value.name().equalsIgnoreCase(trackType.trim()))
					{
						type = value;
						break;
					}
				}
			}

			return type;
		}
	}

	/** The shared item that matches no track. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.URL);

	public String title;
	public String description;
	/** The asset's file name within the playlist's folder, or the remote URL. */
	public String uri;
	public String album;
	public String artist;
	public String year;
	public StreamType streamType;

	public AudioItem(String uri, String title, String description, StreamType streamType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/** Returns the shared item that matches no track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** Returns true if both items are set and equal. */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Unlike equals, two nulls do not count as the same item here.
		return a != null && b != null && a.equals(b);
	}

	/** Returns the URI without surrounding spaces or a trailing slash; null gives "". */
	public static String normalizeUri(String uri)
	{
		String normalized = uri != null ? uri.trim() : "";

		while (normalized.endsWith("/"))
		{
			normalized = normalized.substring(0, normalized.length() - 1);
		}

		return normalized;
	}

	/** Returns true if the track is an asset of the app. */
	public boolean isAsset()
	{
		return streamType == StreamType.FILE;
	}

	/** Returns true if the track is a remote file that can be downloaded. */
	public boolean isCacheable()
	{
		return streamType == StreamType.URL;
	}

	/** Returns true if the URI means something outside the app and can be shown. */
	public boolean isPrintable()
	{
		return streamType == StreamType.URL || streamType == StreamType.STREAM;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean equal;

		if (this == other)
		{
			equal = true;
		}
		else if (this == EMPTY || other == EMPTY || !(other instanceof AudioItem))
		{
			equal = false;
		}
		else
		{
			AudioItem item = (AudioItem)other;
			equal = Util.same(uri, item.uri)
				&& Util.same(title, item.title)
				&& Util.same(description, item.description)
				&& Util.same(album, item.album)
				&& Util.same(artist, item.artist)
				&& Util.same(year, item.year)
				&& streamType == item.streamType;
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		// Items that differ only in their tags share a hash, which is allowed because equal items
		// always have equal uris.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// streamType is written by name, so it must not be null when parcelled; createFromParcel
		// rebuilds it with valueOf.
		out.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The constructor takes uri, title and description in the order of the first three
			// writes. The remaining fields must be read in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
