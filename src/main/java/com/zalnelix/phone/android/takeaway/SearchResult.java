/*
 * Shows a paged list of shop search results and lets the user open a shop or refine the search by
 * keyword. onCreate reads the search parameters from the launching intent, builds the list with a
 * loading footer, and starts the first AsyncGetShopListTask. Each task picks one of three facade
 * queries by searchtype and turns every returned ShopInfo into a map of display strings. It
 * appends these maps to contents and the ShopInfo objects to shopinfolist, and advances start by
 * the number of shops received. The flags loading, listchange, isloadingmore and resultempty are
 * shared between the UI listeners and the task, and decide whether another page may load and
 * whether the list is reset first.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.bean.ShopInfoAndNum;
import com.zalnelix.phone.android.takeaway.util.AsyncImageLoaderAdapter;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResult extends Activity {

	public static final String TAG = "SearchResult";
	private ShopFacade facade = null;
	//用于查询需求的start;
	private int start = 0;
	//用于查询需求的rows
	private int rows = 10;
	
    /**
     * Latest page returned by the facade, written on the background thread and read in
     * onPostExecute for the total count num.
     */
    private ShopInfoAndNum infos = null;
    
    //按目标搜索
    private String type;
    private String name;
    
    //关键字搜索
    private String q;
    
    //搜索方式，按目标还是关键字
    private String searchtype;
    
    //由哪个activity调用而来
    private String atype;
    
    //Adapter的content
    private ArrayList<HashMap<String,Object>> contents;
    
    //商家及相关信息
    private ArrayList<ShopInfo> shopinfolist;
    
    /**
     * Footer row of the list holding the progress layout and the loadingmore button.
     */
    private View loadingview;
    
    private Button loadingmore;
    
    private ListView listview;

    private AsyncImageLoaderAdapter adapter;

	//判断list是否有改变，该变量为true时，清空列表重新加载数据并刷新
	private boolean listchange = true;
	
	//是否允许加载更多
	private boolean isloadingmore = false;
	
	//返回空结果
	private boolean resultempty = false;
	
	//是否正在加载
	private boolean loading = true;
	
	//关键字搜索部分
	private Button searchbutton;
	
	private AutoCompleteTextView searchtextview;

    /**
     * 向ListView中填充数据所需 Adapter映射所需变量
     * 对应变量 名字、人均、地址、近的路标、菜系
     */
    private final String[] fields = new String[] { "name","percapita","address","landmarks","indexed_cat"};
    /**
     * Paired by index with fields, so fields[i] is shown in the view rids[i]; the keys id, contact
     * and bussdist that the task also fills are not displayed.
     */
    private final int[] rids = new int[] { R.id.list_row_shop_name_textView_n, R.id.list_row_percapita_textView_n,
    		R.id.list_row_address_textView_n, R.id.list_row_landmarks_textView_n, R.id.list_row_indexed_cat_textView_n };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_resut);
        
        // getIntentInfo must run before initSearch, which reads searchtype; init must run before
        // initListView, whose adapter wraps contents; facade must be set before the task starts
        // because doInBackground uses it.
        getIntentInfo();
        init();
        initSearch();
        initListView();
        
        facade = ShopFacade.getFacade(this);
        new AsyncGetShopListTask().execute();
    }
    
    private void initSearch() {
    	
    	//判断搜索种类，如果是关键字搜索，则搜索区域消失
    	if(searchtype.equals("q")){
    		findViewById(R.id.search_result_layout).setVisibility(View.GONE);
    	}else{
            //关键字搜索部分
    		searchtextview = (AutoCompleteTextView) findViewById(R.id.search_result_search_autoCompleteTextView);
        	searchbutton = (Button) findViewById(R.id.search_result_search_button);
        	searchbutton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try{
    					// Replaces the keyword taken from the intent, so later pages of this
    					// search use the typed text.
    					q = searchtextview.getText().toString();
    			        if(q != null && !q.equals("")){
    			        	
    			        	//搜索关键字统计
    			    		MobclickAgent.onEvent(SearchResult.this, "TakeawaySearchKeyword", q);
    			    		
    			    		// With "qc", doInBackground calls queryQclassifyShop, combining the
    			    		// keyword with the type and name from the intent.
    			    		searchtype = "qc";
    			    		
    			    		// Forces onPreExecute to clear the list and reset start to 0, so the
    			    		// new query does not append to the old results. While a page is still
    			    		// loading, that task starts the new query when it ends.
    			    		listchange = true;
    			    		
    			    		if (!loading) {
        					new AsyncGetShopListTask().execute();
    			    		}
    			        }else{
    			        	Toast.makeText(SearchResult.this, "请输入搜索内容！", Toast.LENGTH_SHORT).show();
    			        }
    				}catch(Exception e){
    					Log.e(TAG, e.getMessage(), e);
    				}
     			}
        	});
    	}
    }
    
    @Override
    public void onStart() {
    	Log.i(TAG,"onStart()");
       super.onStart();
    }
    
    @Override
    public void onStop() {
    	Log.i(TAG,"onStop()");
       super.onStop();
    }
    
    @Override
    public void onResume() {
    	Log.i(TAG,"onResume()");
        super.onResume();
        MobclickAgent.onResume(this);
        
    }
    
    @Override
    public void onPause() {
    	Log.i(TAG,"onPause()");
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private void getIntentInfo() {
    	try{
    		// An absent extra leaves its field null.
    		Intent gintent = getIntent();
    		
    		//按目标搜索
    		type = gintent.getStringExtra("type");
    		name = gintent.getStringExtra("name");
    		
    		searchtype = gintent.getStringExtra("searchtype");
    		//按关键字搜索
    		q = gintent.getStringExtra("q");
    		//由哪个activity调用
    		atype = gintent.getStringExtra("atype");
    		
    	}catch(Exception e){
    		Log.e(TAG, e.getMessage(), e);
    	}
    }
    
    private void initListView() {
    	
        //向ListView中填充数据所需 Adapter
        adapter = new AsyncImageLoaderAdapter(this,contents,R.layout.list_row_new,
				    fields,rids);
        listview = (ListView) findViewById(R.id.shop_list);
    
        loadingview= LayoutInflater.from(this).inflate(R.layout.loading, null);
        loadingmore = (Button)loadingview.findViewById(R.id.loading_more_button);
        loadingmore.setVisibility(View.INVISIBLE);
        loadingmore.setVisibility(View.GONE);
        // Runs a task without setting listchange, so it fetches the next page from the current
        // start; after a failure the button is labelled loading_again and serves as a retry.
        loadingmore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				new AsyncGetShopListTask().execute();
			}
        	
        });  
        listview.addFooterView(loadingview);
        
        // A zero (transparent) cache colour hint keeps the row background from being replaced by a
        // solid colour while scrolling.
        listview.setCacheColorHint(0);
        listview.setAdapter(adapter);
        // 为ListView设置监听事件，点击item则显示该商家详情
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
            	try{
        	    	Intent intent = new Intent();
        	    	intent.setClass(SearchResult.this, ShopDetailNew.class);
        	    	intent.putExtra("atype", "SearchResult");
        	    	// Positions line up with shopinfolist because rows are added to it and to
        	    	// contents in the same loop and both are cleared together; a position past its
        	    	// end throws, which the catch logs.
        	    	intent.putExtra("shopinfo", shopinfolist.get(position));
        	    	startActivity(intent);	
            	}catch(Exception e){
            		Log.e(TAG, e.getMessage(), e);
            	}
            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this holds once the footer row is visible; a
				// page is only requested when more results exist and no task is running.
				if(view.getLastVisiblePosition() == view.getCount()-1){
					if(isloadingmore && !loading){						
						new AsyncGetShopListTask().execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}         	
        });
    }

	private void init() {
		shopinfolist = new ArrayList<ShopInfo>();
		contents = new ArrayList<HashMap<String,Object>>();
	}
    
    @Override
    protected void onDestroy(){
    	Log.i(TAG,"onDestroy()");
    	super.onDestroy();
    }
    
    //处理按下返回键，返回上级页面事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
	    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    	try{
	    		Intent intent = new Intent();
	    		intent.setClass(SearchResult.this, SearchList.class);
	    		startActivity(intent);
	            finish();
	    	}catch(Exception e){
	    		Log.e(TAG, e.getMessage(), e);
	    	}
	    	return true;
	    	}
    	return super.onKeyDown(keyCode, event);//keycode == KeyEvent.KEYCODE_BACK表明keyCode==4，如果不是4，则按原按键产生作用
    }
    
	/**
	 * The String parameters are not used; all inputs come from the activity's fields.
	 */
	class AsyncGetShopListTask extends AsyncTask<String, Integer, ArrayList<HashMap<String,Object>>>{
		
		@Override
		protected ArrayList<HashMap<String,Object>> doInBackground(
				String... params) {

			ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();

			try{
				
				// "q" is a keyword search, "qc" combines a keyword with type and name, and any
				// other value searches by type and name only.
				if(searchtype.equals("q")){
					infos = facade.queryQShop(null,q,start,rows);
				}else if (searchtype.equals("qc")){
					infos = facade.queryQclassifyShop(null,q,type,name,start,rows);
				}else{
					infos = facade.queryclassifyShop(null, type, name, start, rows);
				}
		
				if( infos != null){
					
					//该搜索结果不为空
					if(!infos.empty){
						
						resultempty = false;
						
						// Example: start 0, rows 10, num 25 gives pages of 10, 10 and 5, leaving
						// start at 10, 20 and 25; at 25 onPostExecute turns isloadingmore off.
						for(int i = 0;i < infos.shoplist.length;i++){
							
							shopinfolist.add(infos.shoplist[i]);
							
							HashMap<String,Object> item = new HashMap<String,Object>();
							
							item.put("id", infos.shoplist[i].id);
							
							item.put("name", infos.shoplist[i].name);
							
							// A missing price shows "暂无数据" inside the brackets instead of an
							// amount.
							item.put("percapita", "   [人均："+(infos.shoplist[i].price != null?infos.shoplist[i].price+"元]":"暂无数据"));
							
							item.put("address", "地址："+((infos.shoplist[i].address != null)?infos.shoplist[i].address:"暂无数据"));
							
							if(infos.shoplist[i].landmarks != null){
								
								String landmarks_n = "";
								
								//此处取两个地标
								for(int n = 0;n < infos.shoplist[i].landmarks.length && n < 2;n++){
									
									// Keeps at most the first two landmarks, each followed by a
									// space; for example {"A","B","C"} gives "A B ".
									landmarks_n += infos.shoplist[i].landmarks[n] + " ";
								}
								
								item.put("landmarks", "靠近："+landmarks_n);
							
							}else{
								item.put("landmarks", "靠近："+"暂无数据");
							}
							
							if(infos.shoplist[i].field_indexed_cat != null){
								
								String indexed_cat_n = "";
								
								//此处取两个菜系 
								for(int n = 0;n < infos.shoplist[i].field_indexed_cat.length && n < 2;n++){
									
									indexed_cat_n += infos.shoplist[i].field_indexed_cat[n] + " ";
								
								}
								
								item.put("indexed_cat", "菜系："+indexed_cat_n);
								
							}else{
								item.put("indexed_cat", "菜系："+"暂无数据");
							}
							
							item.put("contact", (infos.shoplist[i].contact != null?infos.shoplist[i].contact:null));
							
							//生活圈
							if(infos.shoplist[i].bussdist != null){
								// The district is added in parentheses only when present, for
								// example "生活圈：X(Y)".
								item.put("bussdist", "生活圈："+((infos.shoplist[i].district != null)?(infos.shoplist[i].bussdist+"("+infos.shoplist[i].district+")"):infos.shoplist[i].bussdist));
							}else {
								item.put("bussdist", "生活圈："+"暂无数据");
							}
							
							result.add(item);
							
							start = start + 1;
						}
						
						return result;
						
					}else{
						resultempty = true;
					}
					
				}
				
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Reached when infos is null, the page is empty or an exception occurred;
			// onPostExecute tells an empty result apart by resultempty.
			return null;
		}

		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String,Object>> contentsnew) {

			// Runs on the UI thread, so the adapter's list can be changed here.
			super.onPostExecute(contentsnew);
			
			//加载条隐藏
	        loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.INVISIBLE);
	        loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.GONE);
	        
	        if(contentsnew!=null){
	        	
	        	//显示查询到的数据
	        	contents.addAll(contentsnew);
	        	Log.i(TAG, "onPostExecute contents:"+contents.toString());
	        	adapter.notifyDataSetChanged();
	        	
	        	Log.i(TAG, "onPostExecute start: "+String.valueOf(start) + " num: "+String.valueOf(infos.num));
	        	
	        	// num is the total number of matches, so more pages remain while start is below
	        	// it.
	        	if(start < infos.num){
	        		isloadingmore = true;
	        	}else {
	        		isloadingmore = false;
					
				}
	        }else {
	        	if(resultempty){
	        		isloadingmore = false;
	        		Toast.makeText(SearchResult.this, "没有搜到您想要的结果", Toast.LENGTH_SHORT).show();
	        	}else{
	        		// Failure, rather than an empty result, offers the footer button as a retry.
	        		loadingmore.setText(R.string.loading_again);
	        		Toast.makeText(SearchResult.this, "获取搜索结果失败，请检查网络设置", Toast.LENGTH_SHORT).show();
	 	        	loadingmore.setVisibility(View.VISIBLE);
	        	}
			}
	        if(searchtype.equals("qc")){
        		findViewById(R.id.search_result_layout).setVisibility(View.GONE);
        	}
	        // Cleared before the listchange check so listeners may start tasks again.
	        loading = false;
	        // A search asked for while this page loaded starts now.
	        if(listchange){
	        	new AsyncGetShopListTask().execute();
	        }
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground, so a reset clears the list and zeroes
			// start before the new query reads start.
			Log.i(TAG, "onPreExecute listchange: "+listchange);
			
			//正在加载
			loading = true;
			
			if(listchange){
				Log.i(TAG, "onPreExecute listchange");
				shopinfolist.clear();
				contents.clear();
				start = 0;
				Log.i(TAG,"onPreExecute() contentsiscached = false");
				Log.i(TAG,"onPreExecute contents.clear: "+contents.toString());
				adapter.notifyDataSetChanged();
				listchange = false;
			}
			
			//隐藏继续按钮
			loadingmore.setVisibility(View.INVISIBLE);
			loadingmore.setVisibility(View.GONE);
			
			//加载条出现
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.VISIBLE);
        	

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

	}

}
