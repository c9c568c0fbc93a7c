/*
 * Helpers for the app's version name, the download address of its latest release and distance
 * text. getVersion reads the installed package's version name, getLatestAppUrl asks a server named
 * by a string resource for a URL, and formatDistance turns a raw distance into a Km or m label.
 * The methods share no state besides the timeouts.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalnelix.phone.android.takeaway.R;

import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Some global methods
 */
public class GlobalUtils {

	public static final String TAG               = "GlobalUtils";
	
	private static GlobalUtils    globalutils        = null;

	private final int           CONNECTIONTIMEOUT = 5 * 1000;
	private final int           SOTIMEOUT         = 5 * 1000;

	public GlobalUtils() {
		super();
	}

	/**
	 * Lazily creates and then reuses one instance, though the public constructor also allows
	 * others.
	 */
	public static GlobalUtils getGlobalUtils() {
		if (globalutils == null) {
			globalutils = new GlobalUtils();
		}
		return globalutils;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/***
	 * 获取当前应用程序版本
	 */
	public String getVersion(Context context) {
		String versionname = "";
		try {
			//获取包管理器
			PackageManager pm = context.getPackageManager(); 
			//获取包信息
			PackageInfo pi = pm.getPackageInfo("com.zalnelix.phone.android.takeaway", 0);
			//返回版本号
			versionname = pi.versionName;
			Log.i(TAG, "versionname=" + versionname);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields an empty string.
			versionname = "";
		}
		return versionname;
	}
	
	/***
	 * 获取最新版本下载地址
	 */
	public String getLatestAppUrl(Context context, String appid) {
		// The app id is appended straight to the base address from the resource string.
		String url = context.getString(R.string.getlatestappurl) + appid;
		Log.i(TAG, "getLatestAppUrl=" + url);

		String strResult = null;
		HttpGet httpRequest = new HttpGet(url);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// A body is returned only with status 200, and only when it is non-empty and not
				// -1 or -2; every other outcome ends in null.
				if (null != strResult && ! strResult.equalsIgnoreCase("") && ! strResult.equalsIgnoreCase("-1")  && ! strResult.equalsIgnoreCase("-2")  ) {
					return strResult;
				} 
			} else {
				Log.e(TAG, "请求更新服务器错误!");
				httpRequest.abort();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest!=null) {
				httpRequest.abort();
			}
		}
		return null;
	}
		
	/**
	 * 处理服务器返回的距离数据,不小于1时以Km显示,否则以m显示
	 * 
	 * @param rawdistance
	 * @return String
	 */
	public String formatDistance(String rawdistance) {
		String result = null;
		if (rawdistance != null) {
			DecimalFormat sf = new DecimalFormat("#.##");
			DecimalFormat si = new DecimalFormat("#.#");
			// Float.parseFloat throws NumberFormatException on non-numeric text; only null input
			// is handled, by returning null.
			float distance = Float.parseFloat(rawdistance);
			// Values of 1 and above keep up to two decimals with Km, e.g. 1.234 gives 1.23Km;
			// smaller ones are multiplied by 1000 and keep one decimal with m, e.g. 0.25 gives
			// 250m.
			if (distance >= 1) {
				String distance_s = sf.format(distance);
				result = distance_s + "Km";
			} else {
				String distance_s = si.format(distance * 1000);
				result = distance_s + "m";
			}
		}
		return result;
	}
}
