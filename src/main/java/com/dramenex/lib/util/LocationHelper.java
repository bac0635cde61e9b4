/*
 * Listens for network and GPS location updates and passes them to a callback, preferring GPS. init
 * must run before start, which needs the context and listeners it sets, and start before stop or
 * getLastLocation, which use the managers start obtains. Network fixes are forwarded only while
 * GPS is flagged disabled; start seeds the enabled flags and provider events update them.
 */
package com.dramenex.lib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationHelper
{

	public interface LocationCallback
	{
		public void onLocation(Location location);
	}

	/**
	 * Latest fix, set by start from last known locations and by each forwarded update.
	 */
	private Location location = null;
	private Boolean gpsEnabled = false;
	private Boolean networkEnabled = false;
	private Boolean started = false;
	private Context context;
	private LocationCallback callback;
	private LocationManager gpsManager;
	private LocationManager networkManager;
	private ProviderListener gpsListener;
	private ProviderListener networkListener;
	private int minDistance = 0;
	private int minTime = 1000 * 60;

	private class ProviderListener implements LocationListener
	{
		private String provider;

		public ProviderListener(String provider)
		{
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// GPS fixes always go through; network fixes only while GPS is off, so both providers
			// do not report at once.
			if (this.provider.equals(LocationManager.GPS_PROVIDER))
			{
				notifyLocation(location);
			}
			else if (this.provider.equals(LocationManager.NETWORK_PROVIDER))
			{
				if (!gpsEnabled)
					notifyLocation(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// The provider argument, not this listener's own, picks the flag; any name other than
			// GPS clears the network flag.
			if (provider.equals(LocationManager.GPS_PROVIDER))
			{
				gpsEnabled = false;
			}
			else
			{
				networkEnabled = false;
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if (provider.equals(LocationManager.GPS_PROVIDER))
			{
				gpsEnabled = true;
			}
			else
			{
				networkEnabled = true;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
			case LocationProvider.OUT_OF_SERVICE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			}
		}

	}

	private void notifyLocation(Location location)
	{
		this.location = location;
		this.callback.onLocation(location);
	}

	public void start()
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		try
		{
			// On an exception the flag keeps its previous value.
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{
		}

		try
		{
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{
		}

		networkManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Drops any earlier registration so a repeated start re-registers with the current minTime
		// and minDistance.
		networkManager.removeUpdates(networkListener);
		networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);

		gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gpsManager.removeUpdates(gpsListener);
		gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);

		// GPS is read second, so its last fix wins when both are enabled; a null from either still
		// overwrites location.
		if (networkEnabled)
			location = networkManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (gpsEnabled)
			location = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		started = true;
	}

	public void init(Context context, LocationCallback callback, int minDistance, int minTime)
	{
		this.context = context;
		this.callback = callback;
		this.minDistance = minDistance;
		this.minTime = minTime;

		networkListener = new ProviderListener(LocationManager.NETWORK_PROVIDER);
		gpsListener = new ProviderListener(LocationManager.GPS_PROVIDER);
	}

	public void stop()
	{
		Log.d("FzLocationManager", "destoryLocationManager");
		gpsManager.removeUpdates(gpsListener);
		networkManager.removeUpdates(networkListener);
		started = false;
	}

	public Boolean isStarted()
	{
		return started;
	}

	public Location getLastLocation()
	{
		// Tries GPS first and falls back to network only when GPS has no fix, whatever the enabled
		// flags or stored location say.
		Location location = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (location == null)
			location = networkManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		return location;
	}
}
