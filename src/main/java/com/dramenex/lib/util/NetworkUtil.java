/*
 * Sorts the current connection into one of four codes from Wi-Fi state and the active network, as
 * the comments below list.
 */
package com.dramenex.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil
{

	//获得当前的网络连接方式
	public static int getNetworkType(Context context) {
		// 0 wifi已连接且网络可用
		// 1 wifi已连接但网络不可用
		// 2 未连接wifi，其他网络可用
		// 3 未连接wifi且无可用网络
		int netType = 0;

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = 0;

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(null == wifiInfo){
			ipAddress = 0;
		}
		else{
			ipAddress = wifiInfo.getIpAddress();
		}

		ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Wi-Fi counts as connected only when enabled and holding a non-zero IP address, so Wi-Fi
		// that is on but not associated takes the else branch.
		if(wifiManager.isWifiEnabled() && ipAddress != 0)
		{
			if (cManager == null)
			{
				netType = 1;
			}
			else
			{
				// When Wi-Fi is connected and the active network is available, netType stays at
				// its initial 0.
				NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
				if (null == networkInfo)
				{
					netType = 1;
				}
				else if (!networkInfo.isAvailable())
				{
					netType = 1;
				}
			}
		}
		else// 未连接wifi
		{
			if (cManager == null)
			{
				netType = 3;
			}
			else
			{
				NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
				if (null == networkInfo)
				{
					netType = 3;
				}
				else if (!networkInfo.isAvailable())
				{
					netType = 3;
				}
				else
				{
					netType = 2;
				}
			}
		}

		return netType;
	}

}
