/*
 * Null-safe equality: same(null, null) is true, same(null, x) false, otherwise a.equals(b).
 */
package com.privinor.ostsamuraix;

/** Small helpers shared by the app's classes. */
public final class Util
{
	private Util()
	{
	}

	/** Returns true if both objects are null or equal. */
	public static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
