/*
 * Callback that AudioCacheMap calls from setState with the URI and its new state.
 */
package com.privinor.ostsamuraix;

/** Told of each state change in an AudioCache. */
public interface CacheListener
{
	void onStateChanged(String fromUri, CacheItem.State newStatus);
}
