/*
 * Wraps the app's HTTP calls to the shop search server behind one shared instance whose base URLs
 * come from string resources read once at construction. The four shop queries append parameters to
 * the query base URL, run a GET with 5-second connect and read timeouts, treat a body of "-2" as
 * an empty result and otherwise pull numFound and the docs array out of a JSON response, which
 * Gson maps into ShopInfo objects. queryDistsAndTypes fills a caller-supplied ShopTypesAndDists
 * with district and business-area counts, and queryShopMenu returns the raw menu body. Failures
 * are logged and reported as null, or "-1" for the menu.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnelix.phone.android.takeaway.R;
import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.bean.ShopInfoAndNum;
import com.zalnelix.phone.android.takeaway.bean.ShopTypesAndDists;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFacade {
	/**
	 * Lazily created shared instance; see getFacade.
	 */
	private static ShopFacade facade = null;
	private Context context = null;
	/**
	 * The query methods append pairs that start with "&", so they rely on this base URL already
	 * holding a "?" query part; the menu URL is completed by appending the shop id.
	 */
	private String takeaway_query_baseurl = null;
	private String takeaway_dist_baseurl = null;
	private String takeaway_menu_baseurl = null;
	/**
	 * Milliseconds; every request builds a fresh DefaultHttpClient with these two timeouts.
	 */
	private  final int CONNECTIONTIMEOUT = 5000; // 设置请求超时5秒钟 
	private  final int SOTIMEOUT = 5000; // 设置等待数据超时5秒钟

	public static final String TAG = "ShopFacade";
	/**
	 * Private so instances come only from getFacade.
	 */
	private ShopFacade(Context context) {
		this.context = context;
		takeaway_query_baseurl = this.context
				.getString(R.string.takeaway_query);
		takeaway_dist_baseurl = this.context.getString(R.string.takeaway_dist);
		takeaway_menu_baseurl = this.context.getString(R.string.takeaway_menu);
		}

	// 单例
	public static ShopFacade getFacade(Context context) {
		// The Context given on the first call is kept and its URLs read once; Contexts passed on
		// later calls are ignored.
		if (facade == null) {
			facade = new ShopFacade(context);
		}
		return facade;
	}

	/**
	 * Throwing here stops the shared instance from being copied through clone.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * 查找附近外卖商铺
	 * @param city 城市
	 * @param pt 中心点
	 * @param distance 距离
	 * @param sort 排序字段
	 * @param start 偏移量
	 * @param rows 单页大小
	 */
	public ShopInfoAndNum queryAroundShop(String city ,String pt ,String distance ,String sort,int start,int rows) {
		// Returns a page of shops around pt within distance: null on a non-200 status, an
		// exception or malformed JSON, a marker with empty set when the server answers "-2", and
		// otherwise infos with numFound and the requested start offset. sort must not be null,
		// since it is read before the try block.
		int num = 0;
		String urlStr = takeaway_query_baseurl;
		String results = null;
		
		// The value "default" leaves the sort parameter out, e.g. sort "default", start 20, rows
		// 10 appends "&pt=…&d=…&start=20&rows=10".
		if (!(sort.equals("default"))) {
			// 非默认方式排序
			urlStr += "&pt=" + pt + "&d=" + distance + "&sort="
					+ sort + "&start=" + String.valueOf(start)+ "&rows=" + String.valueOf(rows);
		}else{
			// 默认方式排序，不发送sort参数
			urlStr += "&pt=" + pt + "&d=" + distance +"&start=" + String.valueOf(start)+ "&rows=" + String.valueOf(rows);
		}

		Log.i(TAG, "queryAroundShop.url=" + urlStr);
		// Created before the try so the catch block can abort it and free the connection.
		HttpGet httpRequest = new HttpGet(urlStr);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 请求和响应都成功了

				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// "-2" is the server's no-results answer; the caller gets a non-null object with
				// only empty set.
				if (strResult.equalsIgnoreCase("-2")) {
					Log.i(TAG, "搜索结果为空");
					ShopInfoAndNum infos = new ShopInfoAndNum();
					infos.empty = true;
					return infos;
				}
				// A body of "" or "-1" skips parsing and leaves results null, so the method still
				// returns an object, with a null shoplist and num 0.
				if (strResult != null && !strResult.equalsIgnoreCase("")&&!strResult.equalsIgnoreCase("-1")) {
					try {
						JSONObject result = new JSONObject(strResult);
						// Expected shape: {"response": {"numFound": n, "docs": [...]}}; a missing
						// key throws JSONException and yields null.
						result = result.getJSONObject("response");
						num = result.getInt("numFound");
						// docs is turned back into a JSON string so Gson can map it into
						// ShopInfo[] below.
						results = result.getJSONArray("docs").toString();

					} catch (JSONException e) {
						Log.e(TAG, "解析搜索服务器返回的数据出错");
						return null;
					}

				}

			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				httpRequest.abort();
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}

			return null;
		}
		// Gson returns null for a null string, which is how the "" and "-1" cases end with a null
		// shoplist.
		Gson gson = new Gson();
		ShopInfo[] msgs = gson.fromJson(results, ShopInfo[].class);
		ShopInfoAndNum infos = new ShopInfoAndNum();
		infos.shoplist = msgs;
		infos.num = num;
		// Echoes the requested offset so the caller can place this page.
		infos.start = start;
		return infos;

	}

	/**
	 * 获得商区、商圈聚合信息
	 * @param dists 用于存放商区与商圈列表的ShopTypesAndDists实例
	 * @return ShopTypesAndDists实例，出错时为null
	 */
	public ShopTypesAndDists queryDistsAndTypes(String city,
			ShopTypesAndDists dists) {
		// Fetches district and business-area counts and writes them into dists, which is also the
		// return value; returns null on any request or parse failure.
		JSONObject jsondata = null;

		// The district URL is requested as-is, with no parameters added.
		String urlStr = takeaway_dist_baseurl;

		Log.i(TAG, "queryDistsAndTypes.url=" + urlStr);
		HttpGet httpRequest = new HttpGet(urlStr);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());

				Log.i(TAG, "queryDistsAndTypes.strResult=" + strResult);
				// An empty body or "-1" returns null before dists is cleared.
				if (strResult != null
						&& !strResult.equalsIgnoreCase("")
						&& !strResult.equalsIgnoreCase("-1")) {
					try {
						jsondata = new JSONObject(strResult);

					} catch (JSONException e) {
						Log.e(TAG, "解析搜索服务器返回的数据出错");
						return null;
					}
				} else {
					return null;
				}
			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				httpRequest.abort();
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}
			return null;
		}
		// Cleared only after the body parsed as JSON, so a failed fetch leaves the caller's
		// previous lists in dists untouched.
		dists.clean();
		try {
			JSONObject jsondistrict = jsondata
					.getJSONObject("district"); // 得到商区对象
			JSONObject jsonbussdist = jsondata
					.getJSONObject("bussdist");// 得到商圈对象
			LinkedHashMap<String, String> nestMap = null;
			// 把商区的key一个一个取出来,在添加进要返回的分类集合中
			Iterator<String> keys = jsondistrict.keys();
			String key = null;
			int value = 0;
			// Each key/count pair becomes a one-entry map whose "name" is "key (count)"; e.g. a
			// district key "A" with value 12 gives {"name": "A (12)"}.
			while (keys.hasNext()) {
				key = keys.next();
				value = jsondistrict.getInt(key);
				// A new map per entry is needed because the list holds references; reusing one map
				// would make every row show the last key.
				nestMap = new LinkedHashMap<String, String>();
				nestMap.put("name", key + " (" + String.valueOf(value)
						+ ")");
				dists.district.add(nestMap);
			}
			// 把商圈的key一个一个取出来,在添加进要返回的分类集合中
			keys = jsonbussdist.keys();
			while (keys.hasNext()) {
				key = keys.next();
				value = jsonbussdist.getInt(key);
				nestMap = new LinkedHashMap<String, String>();
				nestMap.put("name", key + " (" + String.valueOf(value)
						+ ")");
				dists.bussdist.add(nestMap);
			}
			return dists;
		} catch (Exception e) {
			// A missing object or non-integer count lands here after clean(), so null is returned
			// while dists may hold a partial list.
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 根据某一类别查找商铺
	 * @param city 城市
	 * @param type 类别字段
	 * @param name 类别值
	 * @param start 偏移量
	 * @param rows 单页大小
	 */
	public ShopInfoAndNum queryclassifyShop(String city,String type , String name, int start, int rows) {
		// Same request and response handling as queryAroundShop, filtering by one field: type
		// names the parameter and name its value.
		String urlStr = takeaway_query_baseurl;
		int num = 0;
		String results = null;

		// type and name are inserted unencoded, so they must already be URL-safe, while start and
		// rows set the page, e.g. start 0 and rows 20 for the first page of 20.
		urlStr += "&" + type + "=" + name + "&start=" + String.valueOf(start)+ "&rows=" + String.valueOf(rows);
		Log.i(TAG, "queryclassifyShop.url=" + urlStr);
		HttpGet httpRequest = new HttpGet(urlStr);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 请求和响应都成功了
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				if (strResult.equalsIgnoreCase("-2")) {
					Log.i(TAG, "搜索结果为空");
					ShopInfoAndNum infos = new ShopInfoAndNum();
					infos.empty = true;
					return infos;
				} else {
					if (strResult != null && !strResult.equalsIgnoreCase("")&&!strResult.equalsIgnoreCase("-1")) {

						try {
							JSONObject result = new JSONObject(strResult);

							result = result.getJSONObject("response");
							num = result.getInt("numFound");
							results = result.getJSONArray("docs").toString();
						} catch (JSONException e) {
							Log.e(TAG, "解析搜索服务器返回的数据出错");
							return null;
						}
					}
				}
			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				httpRequest.abort();
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}
			return null;
		}
		Gson gson = new Gson();
		ShopInfo[] msgs = gson.fromJson(results, ShopInfo[].class);

		ShopInfoAndNum infos = new ShopInfoAndNum();
		infos.shoplist = msgs;
		infos.num = num;
		infos.start = start;

		return infos;
	}
	
	/**
	 * 根据关键字查找商铺
	 * @param city 城市
	 * @param q 关键字
	 * @param start 偏移量
	 * @param rows 单页大小
	 */
	public ShopInfoAndNum queryQShop(String city, String q , int start, int rows) {
		// Keyword search with the same response protocol as queryAroundShop: "-2" gives an empty
		// marker, "" or "-1" a result with null shoplist, and errors null.
		String urlStr = takeaway_query_baseurl;
		int num = 0;
		String results = null;

		// The keyword q is URL-encoded, so spaces or '&' in it stay part of the keyword.
		urlStr += "&q=" + Uri.encode(q) + "&start=" + String.valueOf(start)+ "&rows=" + String.valueOf(rows);
		Log.i(TAG, "queryQShop.url=" + urlStr);
		HttpGet httpRequest = new HttpGet(urlStr);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 请求和响应都成功了
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				if (strResult.equalsIgnoreCase("-2")) {
					Log.i(TAG, "搜索结果为空");
					ShopInfoAndNum infos = new ShopInfoAndNum();
					infos.empty = true;
					return infos;
				} else {
					if (strResult != null && !strResult.equalsIgnoreCase("")&&!strResult.equalsIgnoreCase("-1")) {

						try {
							JSONObject result = new JSONObject(strResult);

							result = result.getJSONObject("response");
							num = result.getInt("numFound");
							results = result.getJSONArray("docs").toString();
						} catch (JSONException e) {
							Log.e(TAG, "解析搜索服务器返回的数据出错");
							return null;
						}
					}
				}
			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				httpRequest.abort();
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}
			return null;
		}
		Gson gson = new Gson();
		ShopInfo[] msgs = gson.fromJson(results, ShopInfo[].class);

		ShopInfoAndNum infos = new ShopInfoAndNum();
		infos.shoplist = msgs;
		infos.num = num;
		infos.start = start;

		return infos;
	}
	/**
	 * 根据关键字、某一类别查找商铺
	 * @param city 城市
	 * @param q 关键字
	 * @param type 类别字段
	 * @param name 类别值
	 * @param start 偏移量
	 * @param rows 单页大小
	 */
	public ShopInfoAndNum queryQclassifyShop(String city, String q ,String type , String name, int start, int rows) {
		// Combines the keyword search with one field filter; the result cases match queryQShop.
		String urlStr = takeaway_query_baseurl;
		int num = 0;
		String results = null;

		// Only q is encoded here; type and name go in raw as in queryclassifyShop.
		urlStr += "&q=" + Uri.encode(q) + "&" + type + "=" + name + "&start=" + String.valueOf(start)+ "&rows=" + String.valueOf(rows);
		Log.i(TAG, "queryQclassifyShop.url=" + urlStr);
		HttpGet httpRequest = new HttpGet(urlStr);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 请求和响应都成功了
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				if (strResult.equalsIgnoreCase("-2")) {
					Log.i(TAG, "搜索结果为空");
					ShopInfoAndNum infos = new ShopInfoAndNum();
					infos.empty = true;
					return infos;
				} else {
					if (strResult != null && !strResult.equalsIgnoreCase("")&&!strResult.equalsIgnoreCase("-1")) {

						try {
							JSONObject result = new JSONObject(strResult);

							result = result.getJSONObject("response");
							num = result.getInt("numFound");
							results = result.getJSONArray("docs").toString();
						} catch (JSONException e) {
							Log.e(TAG, "解析搜索服务器返回的数据出错");
							return null;
						}
					}
				}
			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				httpRequest.abort();
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}
			return null;
		}
		Gson gson = new Gson();
		ShopInfo[] msgs = gson.fromJson(results, ShopInfo[].class);

		ShopInfoAndNum infos = new ShopInfoAndNum();
		infos.shoplist = msgs;
		infos.num = num;
		infos.start = start;

		return infos;
	}

	/**
	 * 查找外卖菜单
	 * @param id 商家id
	 * @return 菜单数据，出错时为"-1"
	 */
	public String queryShopMenu(String id) {
		// Returns the menu body unparsed, or "-1" for a non-200 status or an exception, so callers
		// must check for "-1" before parsing; a server body of exactly "-1" looks the same as a
		// failure.
		String urlStr = takeaway_menu_baseurl;
		String strResult = null;

		// id is appended unencoded straight after the menu base URL.
		urlStr += id;
		Log.i(TAG, "queryShopMenu.url=" + urlStr);
		HttpGet httpRequest = new HttpGet(urlStr);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse
						.getEntity());
			} else {
				Log.e(TAG, "请求搜索服务器错误!");
				strResult = "-1";
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (httpRequest != null) {
				httpRequest.abort();
			}
			strResult = "-1";
		}
		return strResult;
	}
}
