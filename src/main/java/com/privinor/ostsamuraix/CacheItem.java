/*
 * Mutable record of one track's cache status, held by reference in AudioCacheMap, whose setters
 * change these public fields directly.
 */
package com.privinor.ostsamuraix;

/** The cache's record of one remote track. */
public class CacheItem
{
	/** What is happening to a cached track. */
	public enum State
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The shared item returned for a URI the cache does not hold. */
	private static final CacheItem EMPTY = new CacheItem();

	/** The track's current state. */
	public State state = State.NONE;
	/** True once the whole file has been downloaded to path. */
	public boolean completed;
	/** The cached file's path, "" when none. */
	public String path = "";
	/** Where playback resumes, in ms. */
	public int offset;

	/** Returns the shared empty item. */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
