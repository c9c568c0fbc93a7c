/*
 * Turns a raw GPS position into a corrected one in one of two independent ways: correct sends
 * transformed coordinates to a remote HTTP endpoint and reads back a JSON latitude/longitude pair,
 * while correctByGeocoder asks the map library's Geocoder for addresses near the position and
 * picks one. Neither method keeps state between calls, and each logs and returns null instead of
 * throwing when anything fails.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.autonavi.mapapi.Geocoder;

import java.text.MessageFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Converts raw GPS coordinates to corrected ones, either through a remote HTTP service (correct)
 * or the map library's Geocoder (correctByGeocoder); both return null on any failure.
 */
public class LatLngCorrector {
	public static final String TAG = "LatLngCorrector";

	/**
	 * Multiplier used by correctByGeocoder to cut coordinates to six decimal places; the largest
	 * value, 180 × 1,000,000 = 180,000,000, fits in an int.
	 */
	public static final int SCALE = 1000000;
	public static final int LINEAR_COEFFICIENT = 188;
	public static final int CONSTANT_TERM = 1888;
	public static final String ENCODING = "UTF-8";
	private static final int CONNECTIONTIMEOUT = 5000;
	private static final int SOTIMEOUT = 5000;

	/**
	 * Returns {latitude, longitude} taken from the service's "result" object, or null when the
	 * body is missing, status is not 0, or any request or parse step throws.
	 */
	public static double[] correct(double lat, double lng) {
		String strUrl = "https://203.0.113.69:8080/interface/map/correct?longitude={0}&latitude={1}";
		// Longitude fills {0} and latitude {1}; both are passed as strings, so MessageFormat
		// inserts them without locale number grouping.
		strUrl = MessageFormat.format(strUrl, encrypt(lng), encrypt(lat));
		Log.i(TAG, "url=" + strUrl);
		HttpGet httpRequest = new HttpGet(strUrl);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			if (entity == null)
				return null;
			String output = EntityUtils.toString(entity, ENCODING);
			Log.i(TAG, "response=" + output);
			JSONObject result = new JSONObject(output);
			if (result.getInt("status") != 0)
				return null;
			double[] latLng = new double[2];
			JSONObject ret = result.getJSONObject("result");
			latLng[0] = ret.getDouble("lat");
			latLng[1] = ret.getDouble("lng");
			return latLng;
		} catch (Exception e) {
			// Aborting releases the connection held by a request that failed part way.
			httpRequest.abort();
			Log.e(TAG, "请求经纬度纠偏出错: lat=" + lat + " lng=" + lng
					+ " exception:" + e.getMessage());
		}
		return null;
	}

	private static String encrypt(double coord) {
		return String.valueOf(Math.sqrt(coord * coord + LINEAR_COEFFICIENT
				* coord + CONSTANT_TERM));
	}

	public static Address correctByGeocoder(Location location_gps, Context context) {
		try {
			Geocoder geocoder = new Geocoder(context, TAG);
			// The int cast truncates toward zero, e.g. 39.9087654321 becomes 39908765 and then
			// 39.908765 after dividing back.
			int lat = (int) (location_gps.getLatitude() * SCALE);
			int lng = (int) (location_gps.getLongitude() * SCALE);

			double latitude = lat * 1.0 / SCALE;
			double longitude = lng * 1.0 / SCALE;

			List<Address> lstAddress = geocoder.getFromRawGpsLocation(latitude,
					longitude, 3);
			// An empty or null list only logs and falls through to the final null return.
			if (lstAddress == null || lstAddress.size() == 0)
				Log.i(TAG, "Geocoder.getFromRawGpsLocation null");
			else {
				Log.i(TAG, "Address found = " + lstAddress);
				Address address = lstAddress.get(0);
				// Prefers the first candidate whose premises field is "POI"; if none matches,
				// falls back to the first address in the list.
				for (int i = 0; i < lstAddress.size(); i++) {
					if ("POI".equals(lstAddress.get(i).getPremises()))
						return lstAddress.get(i);
				}
				return address;
			}
		} catch (Exception e) {
			Log.e(TAG, "纠偏出错", e);
		}
		return null;
	}
}
