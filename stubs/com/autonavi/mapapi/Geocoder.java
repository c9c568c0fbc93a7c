package com.autonavi.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the map SDK's geocoder: hands on to the platform geocoder. The key is not needed,
 * and raw GPS coordinates are looked up as they are.
 */
public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context, String key) {
		geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
		return geocoder.getFromLocation(lat, lng, max);
	}

	public List<Address> getFromRawGpsLocation(double lat, double lng, int max) throws IOException {
		return geocoder.getFromLocation(lat, lng, max);
	}
}
