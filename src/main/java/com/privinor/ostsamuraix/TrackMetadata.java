/*
 * Turns the comma-separated status line of a Shoutcast /7.html page into a value object; parse
 * strips the tags and fills a fresh instance, and hands back the one shared empty instance
 * whenever the line cannot be read, so callers always get a non-null result.
 */
package com.privinor.ostsamuraix;

/** The status of a Shoutcast stream, as its server's /7.html page gives it. */
public class TrackMetadata
{
	/** The shared instance that stands for no status. */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is online. */
	public int online;
	/** The number of listeners now. */
	public int currentListeners;
	/** The number of unique listeners now. */
	public int uniqueListeners;
	/** The highest number of listeners so far. */
	public int peakListeners;
	/** The number of listeners the server allows. */
	public int maxListeners;
	/** The stream's bit rate in kbit/s. */
	public int bitrate;
	/** The title of the song now playing; never null. */
	private String songTitle = "";

	/** Returns the shared instance that stands for no status. */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	/** Reads a /7.html page.
	 * @param html The page: {@code <html><body>current,status,peak,max,unique,bitrate,song
	 * title</body></html>}, where the song title may itself hold commas
	 * @return The status, or the empty instance if the page is short or garbled */
	static TrackMetadata parse(String html)
	{
		TrackMetadata metadata;
		String[] fields;

		// Drop the tags, keeping the body's text
		fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// The split limit of 7 keeps commas inside the song title: "3,1,9,100,2,128,Hello, World"
		// gives six numbers and "Hello, World"; fewer than seven fields, such as an empty body,
		// give the empty instance.
		if (fields.length < 7)
		{
			metadata = EMPTY;
		}
		else
		{
			try
			{
				metadata = new TrackMetadata();
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				// The second field is the server's status, stored in online; a non-number in any
				// numeric field makes the whole result empty.
				metadata.online = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				// The title keeps its surrounding spaces, unlike the numbers, which are trimmed
				// before parsing.
				metadata.songTitle = fields[6];
			}
			catch (NumberFormatException e)
			{
				metadata = EMPTY;
			}
		}

		return metadata;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
