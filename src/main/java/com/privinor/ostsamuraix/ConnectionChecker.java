/*
 * Judges connectivity by scanning the java.net network interfaces rather than asking Android's
 * connectivity service. An interface counts when it is up, is not loopback, and its name starts
 * with the given prefix.
 */
package com.privinor.ostsamuraix;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells from the device's network interfaces whether it is online. */
public final class ConnectionChecker
{
	private ConnectionChecker()
	{
	}

	/** Returns true if an interface other than loopback is up. */
	public static boolean isConnected()
	{
		// Every name starts with the empty prefix, so any interface that is up and not loopback
		// counts.
		return hasInterfaceUp("");
	}

	/** Returns true if a Wi-Fi (wlan) interface is up. */
	public static boolean isWifiConnected()
	{
		return hasInterfaceUp("wlan");
	}

	/** Returns true if an interface whose name starts with the prefix is up and not loopback. */
	private static boolean hasInterfaceUp(String prefix)
	{
		boolean found = false;

		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// getNetworkInterfaces() can return null when the device has no interfaces; the loop
			// stops at the first match.
			while (!found && interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				found = networkInterface.isUp() && !networkInterface.isLoopback()
					&& networkInterface.getName().startsWith(prefix);
			}
		}
		catch (SocketException e)
		{
			found = false;
		}

		return found;
	}
}
