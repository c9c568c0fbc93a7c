/*
 * Shows a paged list of takeaway shops around the user's position, with spinners for sort order
 * and search radius and a footer that loads more rows or offers a retry. Opening the screen first
 * restores state through GlobalCache, then locates the user in initLocation, and then fetches
 * shops in pages with AsyncGetShopListTask. Location is tried in stages: a cached address, then
 * GearLocator with the network provider, then a cell provider from the map library, and finally
 * GPS updates. The position string pt, the offset start and the lists contents and shopinfolist
 * are shared by every task and listener and are changed only in step with one another. The flag
 * loading, switched by setClickAble, keeps a second page request from starting while one is
 * running.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.mapapi.Geocoder;
import com.autonavi.mapapi.LocationManagerProxy;
import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.bean.ShopInfoAndNum;
import com.zalnelix.phone.android.takeaway.util.AsyncImageLoaderAdapter;
import com.zalnelix.phone.android.takeaway.util.GearLocator;
import com.zalnelix.phone.android.takeaway.util.GlobalCache;
import com.zalnelix.phone.android.takeaway.util.LatLngCorrector;
import com.zalnelix.phone.android.takeaway.util.NetworkUtil;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;
import com.mobclick.android.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elderen.takeaway.client.ServiceManager;

/** 外卖店铺列表. */
public class ShopList extends Activity {

	public static final String TAG = "ShopList";

	private ShopFacade facade = null;
	/** 状态栏切换Button. */
	private LinearLayout tab1, tab2, tab3, tab4;
	/**
	 * Offset of the next page and also the count of shops loaded so far; each row read in
	 * doInBackground adds one.
	 */
	private int start = 0;
	/**
	 * Page size sent with every query.
	 */
	private int rows = 10;
	/** 排序方式：default为默认排序，asc为升序，desc为降序排序. */
	private String sort = "default";
	/** 检索范围,0.5 （500米）以内、1.0（1000米）以内、2.0(2000米)、3.0(3000米)等数据. */
	private String range = "3.0";
	/**
	 * Position sent to the shop query as "latitude,longitude", built from whichever locator
	 * succeeded or read back from ptloc.
	 */
	private String pt = null;
	/**
	 * Place name shown in shop_list_loc and stored in ptloc under "loc".
	 */
	private String loc = null;
	/**
	 * Last query response, written in doInBackground and read in onPostExecute for its total count
	 * num.
	 */
	private ShopInfoAndNum infos = null;
	/**
	 * When true, the next task's onPreExecute empties the list before loading, so the new page
	 * replaces the rows instead of being appended.
	 */
	private boolean listchange = true;
	/**
	 * initsort and initrange stay false until the first load ends or cached rows are shown, so
	 * spinner selection callbacks fired during setup don't start a query.
	 */
	private boolean initsort = false;
	private boolean initrange = false;
	private GearLocator gearLocator = null;
	private Address correctedAddr = null;
	private Address mapabcaddress = null;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private LocationManagerProxy locationManagerProxy = null;
	private LocationListener mapabclocationListener = null;
	private String mapabckey = null;
	private String locationProvider;
	private boolean gpsLocated = false;
	/**
	 * True once pt is known; the footer button either loads the next page or locates again
	 * depending on this flag.
	 */
	private boolean located = false;
	/**
	 * True while a task runs, set through setClickAble; the refresh button and the scroll listener
	 * check it before starting work.
	 */
	private boolean loading = true;
	/**
	 * "1" when the server reports more shops than start, otherwise "0"; the same value is kept in
	 * ptloc under "more".
	 */
	private String isloadingmore = "0";
	/** 本地缓存功能是否启用. */
	private String cacheenable = "true";
	/**
	 * Lets onPostExecute tell a search that found nothing (message only) from a failed one
	 * (message plus a retry button).
	 */
	private boolean resultempty = false;

	/** 网络地址是否缓存. */
	private Boolean addressiscached = false;
	/** 店铺信息是否缓存. */
	private Boolean contentsiscached = false;

	/**
	 * Key-value store for the last position and paging state: keys pt, loc, more, start, sort,
	 * range, sort_n and range_n.
	 */
	private Map<String, String> ptloc = null;

	/** 控件. */
	private ListView listview;
	private TextView shop_list_loc;
	private Button refresh, loadingmore;
	private Spinner shoptypespinner, shoprangespinner;
	private TextView loadingtext;
	private View loadingview;
	/**
	 * Spinner index for sort; 0 selects "default", in step with sort.
	 */
	private int sort_n = 0;
	/**
	 * Spinner index for range; 3 selects "3.0", in step with the default value of range.
	 */
	private int range_n = 3;
	/**
	 * Minimum time between location updates, used for both the cell and the GPS request.
	 */
	private int LOCATION_INTERVAL = 3000;// 单位: ms
	private float LOCATION_DISTANCE_CHANGED = 10;// 单位:meter

	/** spinner里要显示的内容. */
	private final String[] shoprange = { "附近500米", "附近1000米", "附近2000米", "附近3000米" };
	/**
	 * Parallel to shoprange: the spinner position picks the value sent as range, so position 1
	 * sends "1.0".
	 */
	private final String[] shoprange_value = { "0.5", "1.0", "2.0", "3.0" };
	private final String[] shoptype = { "默认排序", "按距离升序", "按距离降序" };
	/**
	 * Parallel to shoptype, indexed by the spinner position in the same way.
	 */
	private final String[] shoptype_value = { "default", "asc", "desc" };

	private ArrayAdapter<String> shoptypeadapter, shoprangeadapter;
	/**
	 * Row maps shown by the adapter, one per entry of shopinfolist at the same index.
	 */
	private ArrayList<HashMap<String, Object>> contents;
	private ArrayList<ShopInfo> shopinfolist;

	/**
	 * fields and rids are parallel: each key of a row map fills the TextView at the same index.
	 */
	private final String[] fields = new String[] { "name", "percapita",
			"address", "landmarks", "indexed_cat", "distance" };
	private final int[] rids = new int[] { R.id.list_row_shop_name_textView_n,
			R.id.list_row_percapita_textView_n,
			R.id.list_row_address_textView_n,
			R.id.list_row_landmarks_textView_n,
			R.id.list_row_indexed_cat_textView_n,
			R.id.list_row_distance_textView_n, };

	private AsyncImageLoaderAdapter adapter;

	/**
	 * Format the distance to remove the tailing zeros.<br>
	 * Given an number, its string format will be:
	 * <UL>
	 * <LI>2.164 => 2.16</LI>
	 * <LI>3.10 => 3.1</LI>
	 * <LI>4 => 4</LI>
	 * <LI>0 => 0</LI>
	 * </UL>
	 */
	// The sf is just reserve 2 digits after the decimal point.
	private DecimalFormat sf = new DecimalFormat("#.##");
	// The si is just reserve 1 digits after the decimal point.
	private DecimalFormat si = new DecimalFormat("#.#");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order: initCache must fill contents and ptloc before initListView
		// hands contents to the adapter, and initLocation needs locationManager, gearLocator and
		// mapabckey to be set first.
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_list);
		initCache();
		initTab();
		initButton();
		initListView();
		initSpinner();
		shop_list_loc = (TextView) findViewById(R.id.shop_list_loc);
		facade = ShopFacade.getFacade(this);

		// 初始化定位
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		gearLocator = new GearLocator(this);
		mapabckey = getString(R.string.mapabckey);
		// 初始化定位结束
		initLocation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Every branch returns true, so the menu event counts as handled even for ids not listed.
		int item_id = item.getItemId();

		switch (item_id) {
		case R.id.setting_menu:
			Intent intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;
		case R.id.push_menu:
			ServiceManager.viewNotificationSettings(this);
			break;

		case R.id.quit_menu:
			// Quitting from the menu kills the whole process, unlike the back key, which only
			// finishes this activity.
			new AlertDialog.Builder(this)
					.setTitle("确定退出？").setMessage("不多待会了吗？")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}).setNegativeButton("取消", null).show();
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Both flags and both spinners change together; false marks a task as running and locks the
	 * sort and range choices until setClickAble(true).
	 */
	private void setClickAble(Boolean flag) {
		if (!flag) {
			loading = true;
			shoptypespinner.setEnabled(false);
			shoprangespinner.setEnabled(false);
		} else {
			loading = false;
			shoptypespinner.setEnabled(true);
			shoprangespinner.setEnabled(true);
		}
	}

	private void initButton() {
		refresh = (Button) findViewById(R.id.shop_list_refresh_button);
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A refresh is refused while a task runs, because it clears the lists that the
				// running task fills.
				if (loading == false) {
					// Puts every paging and filter value back to its field default, so the state
					// matches a fresh start with no cache.
					sort_n = 0;
					range_n = 3;
					start = 0;
					rows = 10;
					sort = "default";
					range = "3.0";
					contentsiscached = false;
					addressiscached = false;
					initsort = false;
					initrange = false;
					listchange = true;
					contents.clear();
					shopinfolist.clear();
					adapter.notifyDataSetChanged();
					// Clearing ptloc empties the cached address, so the initLocation call below
					// always locates again instead of reusing pt.
					ptloc.clear();
					loadingmore.setVisibility(View.INVISIBLE);
					loadingmore.setVisibility(View.GONE);
					shop_list_loc.setText(R.string.locing);
					// The list view, footer and spinners are built again so the spinners show the
					// reset positions and the footer loses any retry state.
					initListView();
					initSpinner();
					initLocation();
				} else {
					Toast.makeText(ShopList.this, R.string.loading_try_later,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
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
		tab1.setBackgroundResource(R.drawable.home_item_selector);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initSpinner() {
		shoptypespinner = (Spinner) findViewById(R.id.shop_list_type_spinner);
		shoptypeadapter = new ArrayAdapter<String>(this, R.layout.myspinner,
				shoptype);
		shoptypeadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shoptypespinner.setAdapter(shoptypeadapter);
		// Shows the restored or reset position; the listener below ignores this selection while
		// initsort is false.
		shoptypespinner.setSelection(sort_n);
		shoptypespinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (initsort) {
					Log.i(TAG, "shoptypespinner: " + shoptype_value[position]);
					// Choosing the value that is already in use does nothing; a new one restarts
					// the list from offset 0 with a fresh query.
					if (!sort.equals(shoptype_value[position])) {
						sort = shoptype_value[position];
						listchange = true;
						start = 0;
						sort_n = position;
						new AsyncGetShopListTask().execute();
					}
					parent.setVisibility(android.view.View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		shoprangespinner = (Spinner) findViewById(R.id.shop_list_range_spinner);
		shoprangeadapter = new ArrayAdapter<String>(this, R.layout.myspinner,
				shoprange);
		shoprangeadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shoprangespinner.setAdapter(shoprangeadapter);
		shoprangespinner.setSelection(range_n);
		shoprangespinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Same handling as the sort spinner, with range in place of sort.
						if (initrange) {
							Log.i(TAG, "shoprangespinner: "
									+ shoprange_value[position]);
							if (!range.equals(shoprange_value[position])) {
								range = shoprange_value[position];
								listchange = true;
								start = 0;
								range_n = position;
								new AsyncGetShopListTask().execute();
							}
							parent.setVisibility(android.view.View.VISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void initListView() {

		// The adapter wraps the contents list itself, so later addAll and clear calls on contents
		// show up after notifyDataSetChanged.
		adapter = new AsyncImageLoaderAdapter(ShopList.this, contents,
				R.layout.list_row_new, fields, rids);

		listview = (ListView) findViewById(R.id.shop_list);
		// A refresh builds the footer again, so the one shown so far goes first.
		if (loadingview != null) {
			listview.removeFooterView(loadingview);
		}

		// The footer holds both the loading text and the load-more button; it is the last item of
		// the list, which the scroll listener relies on.
		loadingview = LayoutInflater.from(ShopList.this).inflate(
				R.layout.loading, null);
		loadingtext = (TextView) loadingview
				.findViewById(R.id.loading_textView);
		loadingmore = (Button) loadingview
				.findViewById(R.id.loading_more_button);
		// The button stays hidden until a failed load turns it into a retry.
		loadingmore.setVisibility(View.INVISIBLE);
		loadingmore.setVisibility(View.GONE);
		loadingmore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no known position a tap locates again, which loads the first page once it
				// succeeds.
				if (located) {
					new AsyncGetShopListTask().execute();
				} else {
					initLocation();
				}
			}
		});
		listview.addFooterView(loadingview);
		listview.setCacheColorHint(0);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position,
					long r) {
				try {
					Intent intent = new Intent();
					intent.setClass(ShopList.this, ShopDetailNew.class);
					intent.putExtra("atype", "ShopList");
					// The list has no header, so a row position indexes shopinfolist directly; a
					// position past its end throws and is only logged.
					intent.putExtra("shopinfo", shopinfolist
							.get(position));
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

		});

		listview.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Last visible position equal to count minus one means the footer is on screen.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// 最后一个空间是我们的LoadingMore
					if (isloadingmore.equals("1") && loading == false) {
						new AsyncGetShopListTask().execute();
					}
				}
			}
		});

	}

	/**
	 * Fetches one page of shops around pt and turns each shop into a display row. The work is
	 * split across the AsyncTask steps: onPreExecute locks the controls and may clear the list,
	 * doInBackground queries and formats, and onPostExecute appends the rows, decides whether more
	 * pages exist and unlocks the controls.
	 */
	class AsyncGetShopListTask extends
			AsyncTask<String, Integer, ArrayList<HashMap<String, Object>>> {

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				String... params) {
			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

			try {
				HashMap<String, Object> item;
				// The query uses the current pt, range, sort and start, so the page that comes
				// back begins at the offset of shops already shown.
				infos = facade.queryAroundShop(null, pt, range, sort, start,
						rows);

				// A null response and an empty one both return null; only the empty case sets
				// resultempty, so onPostExecute can tell them apart.
				if (infos != null) {
					if (!infos.empty) {
						resultempty = false;
						for (int i = 0; i < infos.shoplist.length; i++) {
							item = new HashMap<String, Object>();
							item.put("id", infos.shoplist[i].id);

							item.put("name", infos.shoplist[i].name);

							// Every text field falls back to a placeholder when the value is null,
							// so each row map holds all keys the adapter expects.
							item
									.put(
											"percapita",
											"   [人均:"
													+ (infos.shoplist[i].price != null ? infos.shoplist[i].price
															+ "\u5143]"
															: "暂无数据"));

							item.put("address", "地址："
									+ (infos.shoplist[i].address != null ? infos.shoplist[i].address
											: "暂无数据"));

							if (infos.shoplist[i].landmarks != null) {
								String landmarks = "";
								// Only the first two landmarks are kept, each followed by a space:
								// ["A", "B", "C"] gives "A B ".
								for (int landmarks_n = 0; landmarks_n < infos.shoplist[i].landmarks.length; landmarks_n++) {
									if (landmarks_n < 2) {
										landmarks = landmarks
												+ infos.shoplist[i].landmarks[landmarks_n]
												+ " ";
									} else {
										break;
									}
								}
								item.put("landmarks", "靠近：" + landmarks);
							} else {
								item.put("landmarks", "靠近：暂无数据");
							}

							if (infos.shoplist[i].field_indexed_cat != null) {
								String indexed_cat = "";
								for (int indexed_cat_n = 0; indexed_cat_n < infos.shoplist[i].field_indexed_cat.length; indexed_cat_n++) {
									if (indexed_cat_n < 2) {
										indexed_cat = indexed_cat
												+ infos.shoplist[i].field_indexed_cat[indexed_cat_n]
												+ " ";
									} else {
										break;
									}
								}
								item.put("indexed_cat", "菜系：" + indexed_cat);
							} else {
								item.put("indexed_cat", "菜系：暂无数据");
							}

							// The value is read as kilometres. At 1 or more it is shown in Km with
							// up to two decimals: "2.164" gives "2.16Km". Below 1 it is converted
							// to metres with at most one decimal: "0.4567" gives 456.7 and
							// "456.7m".
							if (infos.shoplist[i].bbdtek_distance != null) {
								float distance = Float
										.parseFloat(infos.shoplist[i].bbdtek_distance);
								if (distance >= 1) {
									String distance_s = sf.format(distance);
									item.put("distance", "距离：" + distance_s
											+ "Km");
								} else {
									String distance_s = si
											.format(distance * 1000);
									item
											.put("distance", "距离：" + distance_s
													+ "m");
								}
							} else {
								item.put("distance", "距离：暂无数据");
							}

							// contact and bussdist are stored in the map but are not among the
							// fields the adapter binds.
							item.put("contact",
									infos.shoplist[i].contact != null ? infos.shoplist[i].contact
											: null);

							// The district is added in brackets only when both the area and the
							// district are present.
							if (infos.shoplist[i].bussdist != null) {
								item
										.put(
												"bussdist",
												"生活圈："
														+ (infos.shoplist[i].district != null ? infos.shoplist[i].bussdist
																+ "("
																+ infos.shoplist[i].district
																+ ")"
																: infos.shoplist[i].bussdist));
							} else {
								item.put("bussdist", "生活圈：暂无数据");
							}

							// The shop, its row and the offset move together, so an exception
							// part-way leaves result.size() equal to the number of shops the catch
							// block must take back; after 4 of 10 rows, 4 shops are removed and
							// start drops by 4.
							shopinfolist.add(infos.shoplist[i]);
							result.add(item);
							start++;
						}
						return result;
					} else {
						// An empty result also returns null, but the flag marks it as empty rather
						// than failed.
						resultempty = true;
						return null;
					}
				} else {
					return null;
				}

			} catch (final Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// The shops of a page that failed part-way are taken back, so shopinfolist and
				// start stay in step with contents.
				shopinfolist.subList(shopinfolist.size() - result.size(), shopinfolist.size()).clear();
				start -= result.size();
				return null;
			}

		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			super.onPostExecute(result);
			// Enables the spinner listeners after the first load finishes, whatever its outcome.
			initsort = true;
			initrange = true;
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(
					View.INVISIBLE);
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(
					View.GONE);
			// Paging trace with rows 10 and num 23: start goes 10, 20, 23; more is "1" after the
			// first two pages and "0" after the third.
			if (result != null) {
				contents.addAll(result);
				Log.i(TAG, "onPostExecute contents:" + contents.toString());
				adapter.notifyDataSetChanged();
				Log.i(TAG, "onPostExecute start: " + String.valueOf(start)
						+ " num: " + String.valueOf((infos.num)));
				if (start < infos.num) {
					ptloc.put("more", "1");
					isloadingmore = "1";
				} else {
					ptloc.put("more", "0");
					isloadingmore = "0";
				}
			} else {
				// An empty result only shows a message. A failure also turns the footer button
				// into a retry.
				if (resultempty) {
					Toast.makeText(ShopList.this, "没有在您的周围找到外卖店铺",
							Toast.LENGTH_SHORT).show();
				} else {
					loadingmore.setText(R.string.loading_again);
					Toast.makeText(ShopList.this, "获取搜索结果失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
					loadingmore.setVisibility(View.VISIBLE);
				}

			}
			// The controls are unlocked on every path, including failure, so the user can always
			// retry or refresh.
			setClickAble(true);
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute listchange: " + listchange);
			// Runs on the UI thread before the background query, so loading is already true when
			// the scroll or refresh listeners next check it.
			setClickAble(false);
			// The first page of a new search replaces the rows; later pages skip this step because
			// listchange is reset to false here.
			if (listchange) {
				Log.i(TAG, "onPreExecute listchange");
				contents.clear();
				contentsiscached = false;
				shopinfolist.clear();
				Log.i(TAG, "onPreExecute() contentsiscached = false");
				Log.i(TAG, "onPreExecute contents.clear: " + contents.toString());
				adapter.notifyDataSetChanged();
				listchange = false;
			}
			// A retry button from a previous failure is hidden while the new request runs.
			loadingmore.setVisibility(View.INVISIBLE);
			loadingmore.setVisibility(View.GONE);
			loadingtext.setText(R.string.loading);
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(
					View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

	}

	@SuppressWarnings("unchecked")
	private void initCache() {
		// 判断缓存功能是否启用
		cacheenable = getString(R.string.cache_enable);
		// Only the exact string "true" turns the cache on; any other value takes the else branch.
		Log.i(TAG, "initCache() cache_enable: " + cacheenable);
		if (cacheenable.equals("true")) {
			// With the cache on, the lists and the map come from GlobalCache rather than being
			// created here.
			shopinfolist = GlobalCache.getInstance().getAroundShopInfoList();
			ptloc = GlobalCache.getInstance().getPtLoc();
			// A non-empty ptloc is taken as a saved session; sort_n, range_n and start must then
			// hold numbers, or parseInt throws.
			if (ptloc.isEmpty()) {
				addressiscached = false;
				Log.i(TAG, "onCreate() addressiscached = false");
			} else {
				Log.i(TAG, "onCreate() addressiscached = true");
				addressiscached = true;
				sort = ptloc.get("sort");
				range = ptloc.get("range");
				sort_n = Integer.parseInt(ptloc.get("sort_n"));
				range_n = Integer.parseInt(ptloc.get("range_n"));
				start = Integer.parseInt(ptloc.get("start"));
			}
			contents = GlobalCache.getInstance().getAroundContents();
			// Cached rows mean the list can be shown at once, so listchange is turned off to keep
			// the first load from clearing them.
			if (contents.isEmpty()) {
				contentsiscached = false;
				Log.i(TAG, "onCreate() contentsiscached = false");
			} else {
				Log.i(TAG, "onCreate() contentsiscached = true");
				contentsiscached = true;
				listchange = false;
			}
		} else {
			// Without the cache the lists are new and empty, but ptloc still comes from
			// GlobalCache because other code writes to it.
			contentsiscached = false;
			addressiscached = false;
			shopinfolist = new ArrayList<ShopInfo>();
			contents = new ArrayList<HashMap<String, Object>>();
			ptloc = GlobalCache.getInstance().getPtLoc();
		}
	}

	private void initTab() {
		tab1 = (LinearLayout) findViewById(R.id.tab_linearLayout1);
		// Tab 1 stands for this screen, so its listener does nothing; the other tabs open their
		// screen and finish this one.
		tab1.setBackgroundResource(R.drawable.home_item_selector);
		tab1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		tab2 = (LinearLayout) findViewById(R.id.tab_linearLayout2);
		tab2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					tab1.setBackgroundResource(R.color.tabcolor);
					tab2.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(ShopList.this, SearchList.class);

					ShopList.this.startActivity(intent);
					// Finishing here runs onDestroy, which saves paging and filter state into
					// ptloc.
					ShopList.this.finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		tab3 = (LinearLayout) findViewById(R.id.tab_linearLayout3);
		tab3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					tab1.setBackgroundResource(R.color.tabcolor);
					tab3.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(ShopList.this, Favorite.class);
					ShopList.this.startActivity(intent);
					ShopList.this.finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		tab4 = (LinearLayout) findViewById(R.id.tab_linearLayout4);
		tab4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					tab1.setBackgroundResource(R.color.tabcolor);
					tab4.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(ShopList.this, More.class);
					ShopList.this.startActivity(intent);
					ShopList.this.finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Entry point for locating the user, called from onCreate, the refresh button and the footer
	 * retry.
	 */
	public void initLocation() {
		// 初始化定位并加载数据
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& (!locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !NetworkUtil
						.getNetStatus(ShopList.this))) {
			// Reached when GPS is off and network location can't work, because that provider is
			// off or there is no network.
			Log.i(TAG, "initLocation() failed");
			new AlertDialog.Builder(ShopList.this)
					.setTitle("无法定位")
					.setMessage("请打开GPS或网络定位后重试")
					.setPositiveButton("转到设置",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(intent);
										ShopList.this.finish();
									} catch (Exception e) {
										Log.e(TAG, e.getMessage(), e);
									}
								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());

								}
							}).show();
		} else {
			// A cached address skips locating: pt and loc come from ptloc, and shops load only if
			// no cached rows exist.
			if (addressiscached) { // 本地化
				Log.i(TAG, "initLocation() network cache");
				located = true;
				pt = ptloc.get("pt");
				loc = ptloc.get("loc");
				shop_list_loc.setText(loc);
				if (!contentsiscached) {
					new AsyncGetShopListTask().execute();
				} else {
					// With cached rows nothing is loaded, so the states a finished load would set
					// are set here by hand: listeners on, loading off, spinner hidden.
					initsort = true;
					initrange = true;
					loading = false;
					loadingview.findViewById(R.id.loading_linearLayout)
							.setVisibility(View.INVISIBLE);
					loadingview.findViewById(R.id.loading_linearLayout)
							.setVisibility(View.GONE);
					isloadingmore = ptloc.get("more");
					if (isloadingmore.equals("1")) {
					}
				}
			} else { // 本地没有保存坐标
				// Without a saved position, locating starts with the network provider.
				Log.i(TAG, "initLocation() network");
				new InitLocationTask().execute(LocationManager.NETWORK_PROVIDER);
			}

		}
	}

	/**
	 * Finds the user's address in stages and starts the first shop load once a position is known.
	 * The background step asks GearLocator for a fix and corrects it through LatLngCorrector. If
	 * that yields no address, onPostExecute moves to a cell-based provider and, after that, to GPS
	 * updates. Each path that succeeds sets pt, loc and the same ptloc keys before it starts
	 * AsyncGetShopListTask.
	 */
	class InitLocationTask extends AsyncTask<String, Void, Address> {
		private String type = null;

		/**
		 * @param args
		 *            第一个参数为定位类型，如LocationManager.GPS_PROVIDER等，为空时使用LocationManager.NETWORK_PROVIDER
		 * @return 返回纠偏后的地址，定位失败时为null
		 */
		@Override
		protected Address doInBackground(String... args) {
			Log.i(TAG, "InitLocationTask.doInBackground()");
			// The network provider is the default when no provider is passed.
			type = LocationManager.NETWORK_PROVIDER;
			if (args != null && args.length > 0) {
				type = args[0];
			}
			Log.i(TAG, "InitLocationTask.doInBackground().type: " + type);
			Location gloc = gearLocator.getLocation(type, locationManager);
			if (gloc != null) {
				// correctedAddr is a field, so a value from an earlier run may still be there when
				// gloc is null and is then returned.
				correctedAddr = LatLngCorrector.correctByGeocoder(gloc, ShopList.this);
				if (correctedAddr != null) {
					Log.i(TAG, "纠偏后=" + String.valueOf(correctedAddr));
				}
			}
			Log.i(TAG, "initLocation=" + String.valueOf(correctedAddr));
			// Null here sends onPostExecute to the cell-based fallback.
			return correctedAddr;
		}

		@Override
		protected void onPostExecute(Address result) {
			super.onPostExecute(result);
			if (result != null) {
				located = true;
				// pt takes the form "latitude,longitude", the format the shop query expects; a
				// copy is kept in ptloc for the next start.
				ptloc.put("pt",
						String.valueOf(result.getLatitude()) + ","
								+ String.valueOf(result.getLongitude()));
				ptloc.put("loc", result.getFeatureName());
				loc = result.getFeatureName();
				shop_list_loc.setText(loc);
				MobclickAgent.onEvent(ShopList.this, "UserLocation", loc, 1);
				pt = String.valueOf(result.getLatitude()) + ","
						+ String.valueOf(result.getLongitude());
				// The controls stay locked from onPreExecute until this load finishes and unlocks
				// them.
				new AsyncGetShopListTask().execute();
			} else {
				locationManagerProxy = new LocationManagerProxy(ShopList.this,
						mapabckey);
				// Asks the cell provider for a fix, then reverse-geocodes it to one address;
				// without an address it moves on to GPS.
				mapabclocationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						// One cell fix is enough: it gives the place, or GPS takes over.
						locationManagerProxy.removeUpdates(this);
						if (location != null) {
							try {
								Log.i(TAG, "mapabc onLocationChanged. Location="
										+ location);
								Geocoder geo = new Geocoder(ShopList.this,
										mapabckey);
								// At most one address is requested; an empty list makes get(0)
								// throw, which the catch turns into a null address.
								List<Address> addresslist = geo.getFromLocation(
										location.getLatitude(),
										location.getLongitude(), 1);
								mapabcaddress = addresslist.get(0);
							} catch (Exception e) {
								mapabcaddress = null;
								Log.e(TAG, e.getMessage(), e);
							}
						} else {
							mapabcaddress = null;
						}
						if (mapabcaddress != null) {
							Log.i(TAG,
									"mapabc onLocationChanged. mapabcaddress="
											+ String.valueOf(mapabcaddress));
							located = true;
							ptloc.put(
									"pt",
									String.valueOf(mapabcaddress.getLatitude())
											+ ","
											+ String.valueOf(mapabcaddress
													.getLongitude()));
							ptloc.put("loc", mapabcaddress.getFeatureName());
							loc = mapabcaddress.getFeatureName();
							shop_list_loc.setText(loc);
							MobclickAgent.onEvent(ShopList.this, "UserLocation",
									loc, 1);
							pt = String.valueOf(mapabcaddress.getLatitude())
									+ ","
									+ String.valueOf(mapabcaddress
											.getLongitude());
							new AsyncGetShopListTask().execute();
						} else {
							// GPS is the last resort, used only when it is switched on.
							if (locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								locationProvider = LocationManager.GPS_PROVIDER;
								Log.i(TAG, "locationProvider=" + locationProvider);
								// A refresh locates again, so a GPS listener still waiting goes first.
								if (locationListener != null) {
									locationManager.removeUpdates(locationListener);
								}
								// Listens to GPS until a fix can be corrected into an address; a
								// failed correction shows an error but keeps the listener
								// registered for later fixes.
								locationListener = new LocationListener() {

									public void onLocationChanged(Location location) {
										Log
												.i(TAG, "GPS onLocationChanged. Location="
														+ location);
										// gpsLocated is set only when the fix came from the GPS
										// provider.
										if (LocationManager.GPS_PROVIDER
												.equals(locationProvider)) {
											gpsLocated = true;
										}
										correctedAddr = LatLngCorrector
												.correctByGeocoder(location, ShopList.this);
										if (correctedAddr != null) {
											located = true;
											Log.i(TAG, "纠偏后="
													+ String.valueOf(correctedAddr));
											ptloc.put("loc", correctedAddr
													.getFeatureName());
											loc = correctedAddr.getFeatureName();
											shop_list_loc.setText(loc);
											MobclickAgent.onEvent(ShopList.this,
													"UserLocation", loc, 1);
											// Updates stop only once a usable address is found, so
											// each later fix does not start another load.
											locationManager.removeUpdates(this);
											ptloc.put(
													"pt",
													String
															.valueOf(correctedAddr
																	.getLatitude())
															+ ","
															+ String
																	.valueOf(correctedAddr
																			.getLongitude()));
											pt = String.valueOf(correctedAddr
													.getLatitude())
													+ ","
													+ String.valueOf(correctedAddr
															.getLongitude());
											new AsyncGetShopListTask().execute();
										} else {
											loadingview.findViewById(
													R.id.loading_linearLayout)
													.setVisibility(
															View.INVISIBLE);
											loadingview.findViewById(
													R.id.loading_linearLayout)
													.setVisibility(
															View.GONE);
											loadingmore
													.setVisibility(View.GONE);
											Toast.makeText(ShopList.this,
													"无法获取您的位置，请检查相关设置!",
													Toast.LENGTH_SHORT).show();
											shop_list_loc.setText("无法获取您的位置，请检查相关设置!");
											// Unlocks the controls so the user can refresh, even
											// though no position is known.
											setClickAble(true);
										}
									}

									public void onProviderDisabled(String arg0) {
									}

									/**
									 * 当所选的provider可用时
									 */
									public void onProviderEnabled(String provider) {

									}

									public void onStatusChanged(String provider,
											int status, Bundle extras) {

									}
								};
								// Fixes arrive at least LOCATION_INTERVAL ms apart and after a
								// move of LOCATION_DISTANCE_CHANGED metres, that is 3000 ms and 10
								// m.
								locationManager.requestLocationUpdates(locationProvider,
										LOCATION_INTERVAL,
										LOCATION_DISTANCE_CHANGED, locationListener);
							} else {
								// With no provider left, the loading text is hidden, the message
								// is shown and the controls are unlocked.
								loadingview.findViewById(R.id.loading_linearLayout)
										.setVisibility(View.INVISIBLE);
								loadingview.findViewById(R.id.loading_linearLayout)
										.setVisibility(View.GONE);
								loadingmore.setVisibility(View.GONE);
								Toast.makeText(ShopList.this, "无法获取您的位置，请检查相关设置!",
										Toast.LENGTH_SHORT).show();
								shop_list_loc.setText("无法获取您的位置，请检查相关设置!");
								setClickAble(true);
							}
						}
					}

					public void onProviderDisabled(String provider) {

					}

					public void onProviderEnabled(String provider) {

					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {

					}
				};
				// The cell provider gets the same interval and distance limits as GPS; its
				// listener removes itself after the first fix.
				locationManagerProxy.requestLocationUpdates(
						"AutonaviCellLocationProvider", LOCATION_INTERVAL,
						LOCATION_DISTANCE_CHANGED, mapabclocationListener);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Locking here keeps refresh and the spinners idle while locating runs, until a load
			// or a failure path unlocks them.
			setClickAble(false);
			loadingtext.setText(R.string.locing);
		}

	}// InitLocationTask结束

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// Both listeners are removed, so no fix arrives after the activity is gone.
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(mapabclocationListener);
		}
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		// Writes paging and filter state into ptloc, where initCache reads start, sort, range,
		// sort_n and range_n on the next start.
		ptloc.put("start", String.valueOf(start));
		ptloc.put("sort", sort);
		ptloc.put("range", range);
		ptloc.put("sort_n", Integer.toString(sort_n));
		ptloc.put("range_n", Integer.toString(range_n));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key asks first and then only finishes this activity, so onDestroy still
			// saves state.
			new AlertDialog.Builder(this).setTitle("确定退出？").setMessage("不多待会了吗？")
					.setPositiveButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							dialog.dismiss();
							ShopList.this.finish();
						}
					}).setNegativeButton("取消", null).show();

			result = true;
		} else {
			// Other keys keep their default handling.
			result = super.onKeyDown(keyCode, event);

		}
		return result;
	}

}
