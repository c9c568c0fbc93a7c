/*
 * Reports whether the device currently has an active network connection, via ConnectivityManager.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean getNetStatus(Context aContext) {
		ConnectivityManager connManager = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
		// With no active network this info is null, which is reported as false.
		return ((activeNetInfo != null) && activeNetInfo.isConnected());
	}
}
