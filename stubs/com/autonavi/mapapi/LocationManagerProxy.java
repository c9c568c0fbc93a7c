package com.autonavi.mapapi;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Stand-in for the map SDK's location service: every request, whatever provider it names, goes to
 * the platform's network location provider.
 */
public class LocationManagerProxy {
	private final LocationManager locationManager;

	public LocationManagerProxy(Context context, String key) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
				minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}
}
