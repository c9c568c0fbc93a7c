/*
 * Shows a shop's menu as an expandable list of dish groups and lets the user tick dishes before
 * passing them on. onCreate reads the ShopInfo extra and its menu string, builds the selector
 * button and the list, then starts AsyncGetShopMenuTask. That task's background step only logs,
 * and its onPostExecute parses the menu on the UI thread. Parsed group titles go into topList and
 * their dishes into nestList, the two lists the adapter reads. Each child click toggles a dish in
 * selmenulist and its tick mark in nestList, and the selector button hands selmenulist and
 * shopinfo to SelectMenuList.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.mobclick.android.MobclickAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 顯示店铺菜单
 */
public class MenuList extends Activity {
	public static final String TAG = "MenuList";
	/**
	 * Menu text taken from the ShopInfo extra: a JSON object, or the markers "-1" and "-2" that
	 * onPostExecute checks; it stays null if the extra could not be read.
	 */
	private String menu = null;
	private ShopInfo shopinfo = null;
	/**
	 * topList and nestList are kept index-aligned: group i's title map is topList.get(i) and its
	 * dishes are nestList.get(i), as SimpleExpandableListAdapter expects.
	 */
	private List<Map<String, String>> topList = new ArrayList<Map<String, String>>();//预设菜单列表
	private List<List<Map<String, String>>> nestList = new ArrayList<List<Map<String, String>>>();//子级项目菜单列表
	private ExpandableListView shop_detail_menu_expandableListView;// listview菜單
	private String atype;
	private View loadingview;
	private Button loadingmore;

	private Button selector_button;
	/**
	 * Built fresh on each child click as a lookup key holding only the dish's display text.
	 */
	private HashMap<String, String> selmenu = null;
	/**
	 * Selected dishes, each a map with just "name"; contains and remove use HashMap equality, so
	 * entries match by content, not identity.
	 */
	private ArrayList<HashMap<String, String>> selmenulist = new ArrayList<HashMap<String, String>>();
	private SimpleExpandableListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list);
		getIntentInfo();
		initwidget();
		initListView();
		// Started last, after the adapter and footer exist, because the task's callbacks touch
		// loadingview, loadingmore and adapter.
		new AsyncGetShopMenuTask().execute();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();

	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	private void initListView() {
		shop_detail_menu_expandableListView = (ExpandableListView) findViewById(R.id.menu_list_expandableListView);
		//取消背景渐变
		shop_detail_menu_expandableListView.setCacheColorHint(0);
		
		//添加loading more
		loadingview=LayoutInflater.from(this).inflate(R.layout.loading, null);
		loadingmore = (Button) loadingview.findViewById(R.id.loading_more_button);
		// Hidden until a parse attempt finds no menu; clicking it runs the task again.
		loadingmore.setVisibility(View.GONE);
		loadingmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncGetShopMenuTask().execute();
			}
		});
		
		//添加到Listview
		shop_detail_menu_expandableListView.addFooterView(loadingview);
		//添加Adapter给ListView
		this.adapter = new SimpleExpandableListAdapter(
					this, 
					topList, 
					R.layout.menu_list_expanded,
					new String[] { "type" }, 
					new int[] { R.id.listitem_name },
					nestList, 
					R.layout.menu_muti_check_list_item,
					new String[] { "name", "isselected" }, 
					new int[] { R.id.listitem_comm_name, R.id.listitem_comm_selector });
		// The footer was added before setAdapter, which older ListView versions require; the
		// adapter reads topList and nestList directly, so later changes to them show after
		// notifyDataSetChanged.
		shop_detail_menu_expandableListView.setAdapter(adapter);
		shop_detail_menu_expandableListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				selmenu = new HashMap<String, String>();
				// Selection is keyed by the displayed text alone, so two dishes with identical
				// text, even in different groups, map to one entry in selmenulist.
				selmenu.put("name", nestList.get(groupPosition).get(childPosition).get("name"));
				if (selmenulist.contains(selmenu)) {
					selmenulist.remove(selmenu);
					nestList.get(groupPosition).get(childPosition).put("isselected", "");
				} else {
					selmenulist.add(selmenu);
					nestList.get(groupPosition).get(childPosition).put("isselected", "√");
				}
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}
	private void initwidget() {
		selector_button = (Button) findViewById(R.id.menu_list_selector_button);
		selector_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selmenulist.isEmpty()) {
					Toast.makeText(MenuList.this, "您还没有选择菜单！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						Intent intent = new Intent();
						intent.setClass(MenuList.this, SelectMenuList.class);
						// Both extras travel as Serializable: selmenulist is an ArrayList of
						// HashMaps, and ShopInfo is read back the same way in getIntentInfo.
						intent.putExtra("selmenulist", selmenulist);
						intent.putExtra("shopinfo", shopinfo);
						startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		});
	}
	private void getIntentInfo() {
		try {
			Intent intent = getIntent();
			atype = intent.getStringExtra("atype");
			shopinfo = (ShopInfo) intent.getSerializableExtra("shopinfo");
			// If the extra is missing, shopinfo is null and this line throws; the catch leaves
			// menu null, which onPostExecute reports as a timeout.
			menu = shopinfo.menu;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	class AsyncGetShopMenuTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden before any branch, so it goes away on every outcome, including
			// parse failures.
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.GONE);
			try{				
				if ((menu==null||menu.equals("-1"))) {
					Toast.makeText(MenuList.this, "获取菜单超时，请重试！", Toast.LENGTH_SHORT).show();
					loadingmore.setText(R.string.loading_again);
					loadingmore.setVisibility(View.VISIBLE);
				} else if(menu.equals("-2")){
					Toast.makeText(MenuList.this, "暂时没有菜单，我们会及时更新数据!", Toast.LENGTH_SHORT).show();
				}else {
					try {
						//读json 创建JsonReader 拆分json数据
						JsonReader reader = new JsonReader(new StringReader(menu));
						// Expected shape: an object whose keys are group titles, each mapping to
						// an array of dish objects with string or number values.
						reader.beginObject();
						while (reader.hasNext()) {
							Map<String, String> topMap = new HashMap<String, String>();
							topMap.put("type", reader.nextName());
							topList.add(topMap);
							List<Map<String, String>> dishList = new ArrayList<Map<String, String>>();
							// A group's child list is added with its title, so a parse error part-way
							// leaves the two lists the same length, with the dishes read so far.
							nestList.add(dishList);
							reader.beginArray();
							while (reader.hasNext()) {
								reader.beginObject();
								Map<String, String> nestMap = new HashMap<String, String>();
								String tmp = "";
								while (reader.hasNext()) {
									String key = reader.nextName();
									// nextString accepts strings and numbers; any other value type
									// throws and ends parsing through the catch below.
									String value = reader.nextString();
									// Values are appended in the JSON's key order, so
									// {"name":"Rice","price":"8"} becomes "Rice(8元)", while a
									// price listed before the name ends up in front of it; every
									// key other than name is treated as a price.
									if (key.equals("name"))
										tmp += value;
									else if (value == null || value.equals(""))
										tmp += "(暂无价格信息)";
									else
										tmp += "(" + value + "元)";
								}
								nestMap.put("name", tmp);
								// An empty marker means unticked; the click listener writes √ here
								// when the dish is selected.
								nestMap.put("isselected", "");
								dishList.add(nestMap);
								reader.endObject();
							}
							reader.endArray();
						}
						reader.endObject();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					// Runs after success and after a caught parse error alike, so groups read
					// before the error still appear.
					adapter.notifyDataSetChanged();
				}
			}catch (Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			loadingmore.setVisibility(View.GONE);
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "AsyncGetShopMenuTask menu: " + menu);
			// onPostExecute ignores this result and works only from the menu field.
			return null;
		}

	}
}
