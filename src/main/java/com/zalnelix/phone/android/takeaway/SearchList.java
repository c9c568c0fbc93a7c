/*
 * Shows the takeaway search home screen, where the user finds shops by typing a keyword or by
 * picking a district or business circle from a two-group expandable list. onCreate first loads any
 * cached list data, then wires the tabs, the search box and the list, and only then fetches the
 * data with AsyncGetDistInfoTask if the cache is empty. That task fills the shared dists object
 * off the UI thread; its onPostExecute rebuilds topList and nestList in place, and those are the
 * same list objects the adapter was built on. A one-time VersionCheck task may also ask a server
 * for a newer version and offer a download dialog.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.bean.ShopTypesAndDists;
import com.zalnelix.phone.android.takeaway.util.GlobalCache;
import com.zalnelix.phone.android.takeaway.util.GlobalUtils;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elderen.takeaway.client.ServiceManager;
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

/**
 * 功能： 外卖查询主页面，根据生活圈和城区进行查找
 *
 */
public class SearchList extends Activity {
	//日志用
	public static final String TAG = "SearchList";
	//设备相关对象
	private TextView loadingtext;
	/**
	 * Header view put at the top of the list while data loads; on failure its retry button is
	 * shown instead of the spinner area.
	 */
	private View loadingview;
	private Button loadingmore;
	private LinearLayout tab1, tab2, tab3, tab4;
	private Button searchbutton;
	private AutoCompleteTextView searchtextview;
	private ExpandableListView elistview;
	
	//自定义类对象
	private ShopFacade facade = null;                                     //选购界面门面对象
	private GlobalUtils globalutils = null;                               //全局工具类对象
	private SharedPreferences cfg;                                                    //设置ini文件对象
	
	//临时变量
	private String q;                                                     //搜索关键字
	private String clicktype;                                             //点击的分组类型
	/**
	 * The same object is read by onChildClick, so child positions index straight into its district
	 * and bussdist lists.
	 */
	private ShopTypesAndDists dists = null;                               //临时存放城区和生活圈的对象
	/**
	 * Only element 0 is used: the first space-separated word of the clicked item's name.
	 */
	private String[] split = new String[2];                               //用于分割城区descr使用

	//列表适配器
	private SimpleExpandableListAdapter adapter;
	
	//缓存相关
	private List<Map<String, String>> topList = null;                     //缓存分组标题。map的类型："type"="按生活圈查找"
	private List<List<Map<String, String>>> nestList = null;              //缓存分组子项。map的类型："name"=城区或生活圈名称
	/**
	 * Set only by initCache. It decides whether the loading header is added and whether the
	 * network query runs.
	 */
	private Boolean iscached = false;                                     //是否有缓存，决定是否需要查询及显示加载视图
	
	//从资源读取
	private String cacheenable = "true";                                  //是否开启缓存设置   

	//版本检查的连接和读取超时（毫秒）
	private final int CONNECTIONTIMEOUT = 5000;
	private final int SOTIMEOUT = 5000;

	
	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.search_list);
		// Must run before initListView, which reads iscached and hands topList and nestList to the
		// adapter.
		initCache();                                                           //初始化缓存
		initTab();                                                             //初始化Tab，无需初始化ini对象
	
		initSearch();                                                          //初始化搜索，无需初始化ini对象
		// Creates adapter, elistview and loadingview, which AsyncGetDistInfoTask.onPostExecute
		// uses, so it must come before the task is started.
		initListView();                                                        //初始化分组列表
		
		//获取全局工具类对象
		facade = ShopFacade.getFacade(this);
		globalutils = GlobalUtils.getGlobalUtils();
		
		//获取设置对象，初始化版本检查用参数，进行版本检查（启动异步进程）
		cfg = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is set before the task starts, so the check runs at most once per process, even
		// when the request later fails.
		if(cfg.getBoolean("setting_auto_version_check", true) && !GlobalCache.getInstance().getVersionChecked()){
			GlobalCache.getInstance().setVersionChecked(true);
			new VersionCheck().execute();
		}
		
		
		//检查是否有缓存，没缓存则进行查询，有缓存则直接展开第2组
		if (iscached == false) {
			//该对象继承于AsyncTask,进行异步查询，查询完成后，对界面对象直接进行操作
			new AsyncGetDistInfoTask().execute();
		} else {
			// With cached data the adapter already has both groups, so the business circle group
			// (position 1) is opened directly.
			elistview.expandGroup(1);
		}
	}
	
	/**
	 * OnCreateOptionsMenu
	 */
	@Override                                                              //创建菜单对象
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * OnOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final int item_id = item.getItemId();
		
		switch(item_id) {
		    case R.id.setting_menu:
		    	Intent intent = new Intent(this, Setting.class);
     			startActivity(intent);		    break;
		    case R.id.push_menu:
                ServiceManager.viewNotificationSettings(this);             break;
		    case R.id.quit_menu:
			    new AlertDialog.Builder(this)
			    .setTitle("确定退出？")
			    .setMessage("不多待会了吗？")
			    .setPositiveButton("退出", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Kills the whole process, unlike the back key dialog, which only finishes
						// this activity.
						android.os.Process.killProcess(android.os.Process.myPid());
			        }
			    } )
			    .setNegativeButton("取消", null)
			    .show();												   break;
		}
		
		// Returns true for every item, including ids not handled above.
		return true;
	}


	/**
	 * OnStart
	 */
	@Override
	public void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
	}
	
	/**
	 * OnStop
	 */
	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}

	/**
	 * OnResume
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		
    	// Paired with MobclickAgent.onPause in onPause, so the analytics session covers the time
    	// this screen is in front.
    	MobclickAgent.onResume(this);
		
	    //刷新Tab显示
		tab2.setBackgroundResource(R.drawable.home_item_selector);
	}
	
	/**
	 * OnPause
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化城区和生活圈的分组列表
	 */
	private void initListView() {
		
		elistview = (ExpandableListView)findViewById(R.id.search_list_expandableListView);      
		
		loadingview = LayoutInflater.from(this).inflate(R.layout.loading,null);
		loadingtext = (TextView) loadingview.findViewById(R.id.loading_textView);
		loadingmore = (Button) loadingview.findViewById(R.id.loading_more_button);
		loadingmore.setVisibility(View.INVISIBLE);
		// GONE, unlike INVISIBLE, also removes the button's space, so the header shows only the
		// loading area until a load fails.
		loadingmore.setVisibility(View.GONE);
		loadingmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry starts a fresh task each time, because an AsyncTask instance can be
				// executed only once.
				new AsyncGetDistInfoTask().execute();				
			}   		
    	});
		//List的header一定要在setAdapter之前，否则不起作用
		if (!iscached) {
			// Without cached data the header holds the loading indicator until onPostExecute
			// removes it. With cached data it is never added.
			elistview.addHeaderView(loadingview);	
		}
		
		// A transparent cache color hint keeps the list background from turning solid while it
		// scrolls.
		elistview.setCacheColorHint(0);
		
		//adapter初始化为空列表对象
		adapter = new SimpleExpandableListAdapter (this,
				topList,
				R.layout.search_list_expanded,
				new String[] {"type"},
				new int[] {R.id.listitem_name},
				nestList,
				R.layout.search_list_item,
				new String[] {"name"},
				new int[] {R.id.listitem_comm_name}
			);
        
		// The adapter keeps references to topList and nestList, so changing those lists in place
		// and calling notifyDataSetChanged updates the view. Assigning new lists to the fields
		// would not reach it.
		elistview.setAdapter(adapter);
		
		//注册列表项点击事件
		elistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if (groupPosition == 0) {// 城区
					clicktype = "district";
					// For example, a name of "A B" gives split[0] = "A". That first word becomes
					// both the analytics label and the "name" extra. The child index matches
					// because nestList's first group is a copy of dists.district in the same
					// order.
					split = dists.district.get(childPosition).get("name").split(" ");
					MobclickAgent.onEvent(SearchList.this, "Districtview", split[0], 1);
				} else if (groupPosition == 1) {// 生活圈
					clicktype = "bussdist";
					split = dists.bussdist.get(childPosition).get("name").split(" ");
					MobclickAgent.onEvent(SearchList.this, "Bussdistview", split[0], 1);
				}			
				try {
					Intent intent = new Intent();
					intent.setClass(SearchList.this, SearchResult.class);
					intent.putExtra("searchtype", "classify");
					intent.putExtra("type", clicktype);
					intent.putExtra("name", split[0]);
					intent.putExtra("atype", "SearchList");
					SearchList.this.startActivity(intent);
					// Finishing here means the next screen replaces this one instead of stacking
					// on it.
					SearchList.this.finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// Returning true marks the click as handled.
				return true;// 拦截子项点击事件
			}
		});
	}
	
	/**
	 * 初始化搜索
	 */
	private void initSearch() {
		
		//应用按钮、文本框对象
		searchtextview = (AutoCompleteTextView)findViewById(R.id.search_list_search_autoCompleteTextView);
		searchbutton = (Button)findViewById(R.id.search_list_search_button);
		
		//按钮点击事件
		searchbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 try {
				//进入查询结果页
				Intent intent = new Intent();
				intent.setClass(SearchList.this, SearchResult.class);
				intent.putExtra("searchtype", "q");
				
				// getText().toString() gives an empty string, not null, for an empty box, so the
				// empty check below is what triggers the toast.
				q = searchtextview.getText().toString();
				
				if (q != null && !q.equals("")) {
					MobclickAgent.onEvent(SearchList.this, "TakeawaySearchKeyword", q);//统计查询关键字
					intent.putExtra("q", q);
					intent.putExtra("atype", "SearchList");
					SearchList.this.startActivity(intent);
					SearchList.this.finish();
				} else {
					Toast.makeText(SearchList.this, "请输入搜索内容！", Toast.LENGTH_SHORT).show();
				}
			 } catch(Exception e) {
					Log.e(TAG, e.getMessage(), e);
			 }
			}
		});
	}

	/**
	 * 初始化tab
	 */
	private void initTab() {
		//tab按钮
		tab1 = (LinearLayout) findViewById(R.id.tab_linearLayout1);
		tab2 = (LinearLayout) findViewById(R.id.tab_linearLayout2);
		tab2.setBackgroundResource(R.drawable.home_item_selector);
		tab3 = (LinearLayout) findViewById(R.id.tab_linearLayout3);		
		tab4 = (LinearLayout) findViewById(R.id.tab_linearLayout4);

		//tab按钮Listener
		tab1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
		     try {
                // Each of the other tabs follows the same steps: un-highlight tab2, highlight
                // itself, start its activity and finish this one.
                tab2.setBackgroundResource(R.color.tabcolor);
				tab1.setBackgroundResource(R.drawable.home_item_selector);
				Intent intent = new Intent();
				intent.setClass(SearchList.this, ShopList.class);
				SearchList.this.startActivity(intent);
				SearchList.this.finish();
		 	  } catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
		     }
			}
		});
		
		tab2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//当前页面，不做处理
			}
		});

		tab3.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 try {
					tab2.setBackgroundResource(R.color.tabcolor);
					tab3.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(SearchList.this, Favorite.class);
					SearchList.this.startActivity(intent);
					SearchList.this.finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		tab4.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 try {
					tab2.setBackgroundResource(R.color.tabcolor);
					tab4.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(SearchList.this, More.class);
					SearchList.this.startActivity(intent);
					SearchList.this.finish();
				 } catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				 }
			}
		});
			
	}
	
	/**
	 * 初始化缓存
	 */
	private void initCache() {
		//缓存处理，根据设置决定是否开启缓存
		cacheenable = this.getString(R.string.cache_enable);
		Log.i(TAG, "initCache() cache_enable: " + cacheenable);
		// Caching depends on a string resource, not on the user's preferences, and only the exact
		// text "true" turns it on.
		if (cacheenable.equals("true")) {
			topList = GlobalCache.getInstance().getTopList();
			nestList = GlobalCache.getInstance().getNestList();
			dists = GlobalCache.getInstance().getDists();
			
			// An empty list is logged as the word "null".
			Log.i(TAG, "onCreate topList: " + ((topList.isEmpty() == false)? topList.toString() : "null"));
			Log.i(TAG, "onCreate nestList: " + ((nestList.isEmpty() == false)? nestList.toString() : "null"));
			Log.i(TAG, "onCreate dists: " + ((dists.isEmpty() == false)? dists.toString() : "null"));
			
			// The cache counts only when all three parts are non-empty. If any part is empty, the
			// titles and children are cleared so partial data is not shown, and the query runs
			// again.
			if (!(topList.isEmpty() || nestList.isEmpty() || dists.isEmpty())) {
				iscached = true;
				Log.i(TAG, "onCreate iscached: true");
			} else {
				topList.clear();
				nestList.clear();
				
			}
		} else {
			// With caching off, the lists are private to this activity, so a successful load is
			// not saved for later screens.
			iscached = false;
			topList = new ArrayList<Map<String, String>>();
			nestList = new ArrayList<List<Map<String, String>>>();
			dists = new ShopTypesAndDists();
		}
	}


	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 捕获返回键，提示用户是否退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    //dialog提醒用户是否退出程序
			new AlertDialog.Builder(this)
		    .setTitle("确定退出？")
		    .setMessage("不多待会了吗？")
		    .setPositiveButton("退出", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Only finishes this activity. Quitting from the menu ends the whole process
					// instead.
					SearchList.this.finish();
		        }
		    } )
		    .setNegativeButton("取消", null)
		    .show();
			// Returning true consumes the back key, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 异步查询类，用不传递参数，直接利用缓存对象查询，直接对界面对象操作
	 */
	class AsyncGetDistInfoTask extends AsyncTask<String, Integer, ShopTypesAndDists> {

		@Override   
		protected ShopTypesAndDists doInBackground(String... params) {
			// Fills the shared dists object in place on the worker thread and returns it, or null
			// when the query failed.
			return facade.queryDistsAndTypes(null, dists);//城区和生活圈数据
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override    //对主界面进行操作
		protected void onPostExecute(ShopTypesAndDists result) {
			super.onPostExecute(result);
			
			// Success is judged only by whether result is null. The lists below are built from the
			// dists field that doInBackground filled.
			Log.i(TAG, "onPostExecute dists: " + ((result != null) ? result.toString() : "null"));
			if(result != null) {
			    
				Map<String, String> topMap1 = new LinkedHashMap<String, String>();                              //分组标题的map对象
				Map<String, String> topMap2 = new LinkedHashMap<String, String>();			                   //同上
				topMap1.put("type", "按城区查找");
				topMap2.put("type", "按生活圈查找");
				// Title order fixes group positions: 0 is districts and 1 is business circles,
				// which onChildClick and expandGroup(1) rely on. The lists may be the shared cache
				// that another load has filled meanwhile, so they are emptied first.
				topList.clear();
				nestList.clear();
				topList.add(topMap1);
				topList.add(topMap2);
				
				List<Map<String, String>> nestList1 = new ArrayList<Map<String, String>>();                    //分组子项的数组对象
				// The children are copied into new lists, so nestList does not share list objects
				// with dists.
				nestList1.addAll(dists.district);
				List<Map<String, String>> nestList2 = new ArrayList<Map<String, String>>();                    //同上
				nestList2.addAll(dists.bussdist);
				nestList.add(nestList1);
				nestList.add(nestList2);

				//通知listView数据已经被更新
				adapter.notifyDataSetChanged();
				//移除headerview
				elistview.removeHeaderView(loadingview);
				//展开第2组
				elistview.expandGroup(1);
			} else {
				// The loading area is hidden and the header stays, so the retry button inside it
				// is the only way to reload from this screen.
				loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.INVISIBLE);
				loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.GONE);
				loadingmore.setText(R.string.loading_again);
				loadingmore.setVisibility(View.VISIBLE);
				Toast.makeText(SearchList.this, "获取外卖分类失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate();
		}

	}
	
	/**
	 * 版本更新类Asynctask
	 */
	class VersionCheck extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Runs on a worker thread. Any failure, including a non-200 status, a bad body or an
		 * exception, ends in null, and then no dialog is shown.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// 开线程查询
			String url = getString(R.string.version_check) + "&app_id=" + getString(R.string.app_id) + "&os=android" + "&version=" + globalutils.getVersion(SearchList.this);
			Log.i(TAG, "versioncheck.url=" + url);
			
			HttpGet httpRequest = new HttpGet(url);
			try {
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTIONTIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOTIMEOUT);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取相应的字符串
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					// The body counts as an update only if it is not empty and is not one of "0",
					// "-1" or "-2". Any other text must then parse as a JSON object.
					if (strResult != null && !strResult.equalsIgnoreCase("") && !strResult.equalsIgnoreCase("0") && !strResult.equalsIgnoreCase("-1") && !strResult.equalsIgnoreCase("-2")) {
						try {
							Log.i(TAG, "versioncheck.url.resp=" + strResult);
							return new JSONObject(strResult);
						} catch (JSONException e) {
							Log.e(TAG, "解析更新服务器返回的数据出错", e);
						}	
					}
				 } else {
					 Log.e(TAG, "请求更新服务器错误!");
					 // Aborting releases the connection when the response body is not read.
					 httpRequest.abort();
				 }
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				if (httpRequest != null) {
					httpRequest.abort();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			super.onPostExecute(json);
			if(json != null) {
				try {
                    // The JSON needs url, version and changelog fields. If any is missing,
                    // getString throws and the catch below skips the dialog.
                    final String app_url = json.getString("url");
                    new AlertDialog.Builder(SearchList.this)
                    .setTitle("发现新版本 " + json.getString("version"))
                    .setMessage(json.getString("changelog"))
                    .setPositiveButton("下载安装", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Uri uri = Uri.parse(app_url);
							try {
					            // ACTION_VIEW passes the download link to whatever app handles the
					            // URL. If none does, ActivityNotFoundException leads to the toast
					            // below.
					            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					            startActivity(intent);
							}catch(ActivityNotFoundException e) {
								Log.e(TAG, "", e);
								Toast.makeText(SearchList.this, "下载出错，请从官网或相关市场更新", Toast.LENGTH_SHORT).show();
							}
				        }
				    } )
				   .setNegativeButton("下次再说", null)
				   .create().show();
				} catch (Exception e) {
					Log.e(TAG, "处理版本检查出错", e);
				}
			}
		}
	}
}
