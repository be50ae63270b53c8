/*
 * The job states go from loading through expanding to saving, each ending in success, cancellation
 * or error.
 */
package com.privinor.ostsamuraix;

/** The state of the playlist manager's last job, stored by name in its preferences. */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
