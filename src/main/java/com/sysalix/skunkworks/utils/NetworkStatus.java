/*
 * Reads the active network from ConnectivityManager to tell whether the device is connected and by
 * which transport type. The two methods differ on failure: the connectivity check assumes
 * connected, while the type lookup returns null.
 */
package com.sysalix.skunkworks.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * "Network Status" class reports the state of the active network
 * connection on the present device.
 */
public class NetworkStatus
{
	public static boolean getIsConnected(Context context)
	{
		boolean networkStatus = false;
		// A null context, like any exception below, is reported as connected.
		if (context == null)
		{
			Logger.warn("Invalid context");
			return true;
		}
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) 
			{
				networkStatus = true;
			}
		}
		catch (Exception e)
		{
			Logger.warn("Exception: " + e.getMessage());
			networkStatus = true;
		}
		
		return networkStatus;
	}

	public static String getConnectionType(Context context)
	{
		// Stays null when no network is connected or the lookup throws; a null context throws
		// inside the try, so it also ends here.
		String type = null;

		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) 
				{
					type = networkInfo.getTypeName();
				}
	}

	catch (Exception e)
	{
		Logger.warn("Exception: " + e.getMessage());

		}
		return type;
}
}
