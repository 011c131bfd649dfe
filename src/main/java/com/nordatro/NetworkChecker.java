package com.nordatro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public final class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration is treated like an empty one, so it means no network.
			while ( interfaces != null && interfaces.hasMoreElements() )
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if ( networkInterface.isUp() && !networkInterface.isLoopback() )
				{
					return true;
				}
			}
		}
		catch ( SocketException se )
		{
		}
		// Reached when no interface qualifies or listing them threw. An interface being up doesn't
		// prove a server can be reached.
		return false;
	}
}
