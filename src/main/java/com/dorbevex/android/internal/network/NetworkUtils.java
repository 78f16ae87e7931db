/*
 * Reports whether the device has a usable network and sorts the active connection into one of
 * three labels. Both public methods get the active NetworkInfo from ConnectivityManager and treat
 * a missing or unavailable network the same way.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
	private static final String	NETWORK_WIFI	= "Wifi";
	private static final String	NETWORK_WWAN	= "WWAN";
	public static final String	NETWORK_NO		= "none";

	private NetworkUtils()
	{

	}

	public static boolean isActiveNetworkAvailable(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		return isActiveNetworkAvailable(info);
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network, so null counts as not
	 * available.
	 */
	private static boolean isActiveNetworkAvailable(NetworkInfo info)
	{
		return info != null && info.isAvailable();
	}

	private static NetworkInfo getActiveNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static String getNetworkType(Context context)
	{
		NetworkInfo networkInfo = getActiveNetwork(context);
		String networkType = null;

		// A missing or unavailable network always gives "none", even before the type is checked.
		if (!isActiveNetworkAvailable(networkInfo))
		{
			networkType = NETWORK_NO;
		}
		else
		{
			int type = networkInfo.getType();

			// Ethernet is grouped with "Wifi", and Bluetooth and WiMAX with "WWAN". A type not
			// listed here leaves networkType null, so the method returns null rather than "none".
			switch (type)
			{
				case ConnectivityManager.TYPE_MOBILE:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_MOBILE_DUN:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_MOBILE_MMS:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_MOBILE_SUPL:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_WIFI:
					networkType = NETWORK_WIFI;
					break;

				case ConnectivityManager.TYPE_ETHERNET:
					networkType = NETWORK_WIFI;
					break;

				case ConnectivityManager.TYPE_WIMAX:
					networkType = NETWORK_WWAN;
					break;

				case ConnectivityManager.TYPE_BLUETOOTH:
					networkType = NETWORK_WWAN;
					break;
			}
		}

		return networkType;
	}
}
