/*
 * Returns a device position in one of two ways, chosen by the provider name passed to getLocation.
 * For GPS it asks the LocationManager for the best enabled provider with fine accuracy and low
 * power, and returns that provider's last known fix. For network it reads the serving GSM cell and
 * any connected Wi-Fi access point, posts them as JSON to a Google location endpoint and builds a
 * Location from the reply. The result is also kept in the location field, so any other provider
 * name, or a network reply with no body, returns the value from an earlier call.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get google location through the MCC,MNC,Cell-ID and LAC
 */
public class GearLocator {
	
	public static final String  TAG             = "GearLocator";
	public static final int     DEFAULT_LOCATION_CODE = 460;
	// location on geographical level
	private Location            location        = null; 
	private Context             ctx             = null;
	/**
	 * May be null if the telephony service is absent; the network branch then sends no cell data.
	 */
	private TelephonyManager    tm              = null; //获取基站资讯
	
	/**
	 * Timeouts in milliseconds, for connecting and for waiting on socket data in the network
	 * request.
	 */
	private final int           CONNECTIONTIMEOUT = 5000;
	private final int           SOTIMEOUT       = 5000;
	
	public GearLocator(Context ctx) {
		super();
		Log.i(TAG, "GearLocator()");
		this.ctx = ctx;
		tm = (TelephonyManager) this.ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public Location getLocation(String loctype, LocationManager locmanager) {
		if (loctype.equals(LocationManager.GPS_PROVIDER)) { // with the help of GPS
			Log.i(TAG, "getLocation().loctype:" + loctype);
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_FINE);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setCostAllowed(true);
			c.setPowerRequirement(Criteria.POWER_LOW);
			// With enabledOnly set to true a null provider is possible, which getLastKnownLocation
			// does not accept: then there is no location.
			String provider = locmanager.getBestProvider(c, true);
			location = provider == null ? null : locmanager.getLastKnownLocation(provider);
		} else if (loctype.equals(LocationManager.NETWORK_PROVIDER)) { // with the help of Google
			try {
				Log.i(TAG, "getLocation().loctype:" + loctype);
				int cell_id  = 0;
				int lac      = 0;
				int mcc      = 0;
				int mnc      = 0;
				int locationcode = DEFAULT_LOCATION_CODE;
				
				boolean hascelllocation = false; //判断当不能获取基站信息时flag
				if (tm != null) {
					CellLocation cellLocation = tm.getCellLocation();
					
					// Only GSM cells carry the cell ID and LAC read here; any other cell type
					// leaves hascelllocation false, and no cell_towers entry is sent.
					if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
						hascelllocation = true;
						GsmCellLocation gcl = (GsmCellLocation) cellLocation;
						cell_id = gcl.getCid(); //单个基站识别码
						lac = gcl.getLac();  //位置区码
						// The operator string is split by position: 12345 gives MCC 123 from its
						// first three digits and MNC 45 from the next two; a shorter string
						// throws, and the outer catch returns null.
						mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3)); //注册或驻留的网络mcc
						mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));  //注册或驻留的网络的mnc
					}
				}
				/*
				 * send_data: version, host, address_language, request_address,
				 * cell_towers (只在获取到基站信息时发送) 和 wifi_towers (只在有已连接wifi时发送)
				 */
				JSONObject holder = new JSONObject();
				try {
					holder.put("version", "1.1.0");
					holder.put("host", "maps.google.com");
					if (DEFAULT_LOCATION_CODE == locationcode) // 460 -> zh_CN
						holder.put("address_language", "zh_CN");
					else
						holder.put("address_language", "en_US");
					holder.put("request_address", true);
					
					JSONArray array = new JSONArray();
					JSONObject data = new JSONObject();
					if (hascelllocation) {
						data.put("cell_id", cell_id);
						data.put("location_area_code", lac);
						data.put("mobile_country_code", mcc);
						data.put("mobile_network_code", mnc);
						array.put(data);
						holder.put("cell_towers", array);
					}
					
					WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
					// The BSSID of the connected access point is null when no Wi-Fi is connected,
					// so wifi_towers is omitted then; signal strength and age are sent as fixed
					// values.
					if (wm != null && wm.getConnectionInfo().getBSSID() != null) {
						JSONObject wifi_tower = new JSONObject();
						wifi_tower.put("mac_address", wm.getConnectionInfo().getBSSID());
						wifi_tower.put("signal_strength", 8);
						wifi_tower.put("age", 0);
						JSONArray wifi_tower_array = new JSONArray();
						wifi_tower_array.put(wifi_tower);
						holder.put("wifi_towers", wifi_tower_array);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return null;
				}

				//post send_data to server
				HttpPost post = new HttpPost("http://www.google.com/loc/json");
				try {
					String send_data = holder.toString();
					StringEntity se = new StringEntity(send_data);
					Log.i(TAG,"send data:" + send_data);
					post.setEntity(se);
					
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, CONNECTIONTIMEOUT);
					HttpConnectionParams.setSoTimeout(params, SOTIMEOUT);
					ConnManagerParams.setMaxTotalConnections(params, 100);
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					// A new client and connection manager are built on every call, registered for
					// plain http on port 80 only.
					ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
					HttpClient httpClient = new DefaultHttpClient(manager, params);
					HttpResponse response = httpClient.execute(post); 
					HttpEntity entity =response.getEntity();
					
					if (entity != null) {
						String rets = EntityUtils.toString(entity); //获取响应信息
						Log.i(TAG, "response:" + rets);
						// An empty JSON object is the reply when no position matched, and it
						// yields null rather than a parse error.
						if (rets.equals("{}"))  //google not found match location
							return null;
						
						/*
						 * 读取响应中 location 的 latitude(纬度), longitude(经度), accuracy(精度)
						 */
						JSONObject jsonObject = new JSONObject(rets);
						JSONObject loc = (JSONObject) jsonObject.get("location");

						location = new Location("network");
						location.setLatitude((Double) loc.get("latitude"));
						location.setLongitude((Double) loc.get("longitude"));
						// Accuracy goes through toString and parseFloat, so it is read whether the
						// reply holds it as an integer or a decimal.
						location.setAccuracy(Float.parseFloat(loc.get("accuracy").toString()));
						// The fix time is the device clock at parse time.
						location.setTime(System.currentTimeMillis());
						
					}
				} catch (Exception e) {
					//abort this post
					post.abort();
					// Any failure while sending or parsing ends the call with null.
					Log.e(TAG, e.getMessage(), e);
					return null;
				}
				
			} catch (Exception e) {
				// Catches failures outside the HTTP block, such as a malformed operator string.
				Log.e(TAG, e.getMessage(), e);
				return null;
			}
		}
		Log.i(TAG, "location:" + location);
		return location;
	}

}
