/*
 * Interface for a store of download records, one per remote track URI. Each record is a CacheItem
 * holding a state, a file path, a completion flag and a play offset. In AudioCacheMap the setters
 * create a record on first use, the getters never do, and only state changes reach the single
 * listener.
 */
package com.privinor.ostsamuraix;

/** The download cache: a CacheItem for each remote track URI. */
public interface AudioCache
{
	/** Returns the URI's item, or CacheItem.empty() when there is none. */
	CacheItem getItem(String fromUri);

	/** Returns the folder that holds the cached files. */
	String getCachePath();

	/** Sets the one listener told of each state change; null removes it. */
	void setListener(CacheListener listener);

	/**
	 * In AudioCacheMap this changes only the offset: the state stays as it was and no listener is
	 * told.
	 */
	void setItemOffset(String fromUri, int offset);

	/** Sets the state together with the play offset. */
	void setStateAt(String fromUri, int position, CacheItem.State status);

	void setState(String fromUri, CacheItem.State status);

	void setPath(String fromUri, String filePath);

	void setCompleted(String fromUri, boolean completed);

	/** Returns true if the cache has an item for the URI. */
	boolean contains(String fromUri);

	/** Returns true if the URI's file has been downloaded completely. */
	boolean isCached(String fromUri);

	/** Returns the URI's state, NONE when there is no item. */
	CacheItem.State getState(String fromUri);

	/** Returns the URI's cached file path, "" when none. */
	String getPath(String fromUri);

	/** Returns the path of the URI's file while it is being written, "" when none. */
	String getTempPath(String fromUri);

	/** Returns a new path in the cache folder for the URI's file. */
	String createPath(String fromUri);
}
