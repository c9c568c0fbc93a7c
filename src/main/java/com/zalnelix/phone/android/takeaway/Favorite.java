/*
 * Shows the stored favorite shops as a paged list and fills it one page of `size` entries at a
 * time through a background task. AsyncGetFavoriteListTask reads the total into count once, loads
 * the page at offset start into shopinfolisttmp, and appends those ShopInfo objects to
 * shopinfolist. It also builds display maps that onPostExecute appends to contents, which the
 * adapter renders. shopinfolist and contents must stay index-aligned, because an item click uses
 * the row position to pick the ShopInfo. The loading flag blocks refresh and clear while a fetch
 * runs, and isloadingmore lets scrolling to the bottom load the next page.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.util.AsyncImageLoaderAdapter;
import com.zalnelix.phone.android.takeaway.util.FavoriteTakeaway;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.elderen.takeaway.client.ServiceManager;

public class Favorite extends Activity {
	
	public static final String TAG="Favorite";
	
    private LinearLayout tab1,tab2,tab3,tab4;
    private Button refresh ,clear;
    private Button loadingmore;
    private View loadingview;
    private ListView listview;
    private AsyncImageLoaderAdapter adapter;
    
    /**
     * ShopInfo for every shown row, in the same order as contents, so one list position indexes
     * both.
     */
    private ArrayList<ShopInfo> shopinfolist;
    /**
     * Scratch list for a single page; each fetch clears it before querying, so it holds only the
     * latest page.
     */
    private ArrayList<ShopInfo> shopinfolisttmp;
    
    private FavoriteTakeaway ft;
    
    /**
     * Row maps backing the adapter; name, percapita, address, landmarks and indexed_cat are bound
     * to text views in initListView, while id, contact and bussdist are stored but not bound.
     */
    private ArrayList<HashMap<String, String>> contents;
    
    /**
     * Offset of the next page, advanced by the row count the last query returned; after pages of
     * 10 and 3 rows it is 13.
     */
    private int start = 0;
	private int size = 10;
	/**
	 * -1 means the total is unknown, so the next fetch reads it; refresh and a successful clear
	 * reset it to -1.
	 */
	private int count = -1;
	private int querycount = -1;
	/**
	 * Starts true so refresh and clear are refused until the first fetch from onCreate has
	 * finished.
	 */
	private boolean loading = true;
	/**
	 * True only while rows remain past start; only then does reaching the list bottom trigger
	 * another page.
	 */
	private boolean isloadingmore = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);
        contents=new ArrayList<HashMap<String,String>>();
        shopinfolist=new ArrayList<ShopInfo>();
        shopinfolisttmp=new ArrayList<ShopInfo>();
        ft = new FavoriteTakeaway(this);
        // The lists and ft are created before the init calls, since initListView hands contents to
        // the adapter and the first fetch reads through ft.
        initTab();
        initButton();
        initListView();
        new AsyncGetFavoriteListTask().execute();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        switch (item_id) {
            case R.id.setting_menu:
                Intent intent = new Intent(this, Setting.class);
                startActivity(intent);
                break;

            case R.id.push_menu:
                ServiceManager.viewNotificationSettings(this);
                break;

            // Unlike the back key, which only finishes this activity, this option kills the whole
            // process after confirmation.
            case R.id.quit_menu:
                // Quit
                new AlertDialog.Builder(this)
                        .setTitle("确定退出？")
                        .setMessage("不多待会了吗？")
                        .setPositiveButton("退出",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                        .setNegativeButton("取消", null).show();
                break;

            default:
                break;
        }

        // Returns true for every item, including ones no case matches.
        return true;
    }
    
    private void initButton(){
    	refresh=(Button)findViewById(R.id.favorite_list_refresh_button);
        refresh.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	// Refresh rewinds paging to the first page and empties both parallel lists. It
            	// notifies the adapter before refetching, so old rows disappear at once.
            	if(!loading){
            		start=0;
            		count=-1;
            		querycount=-1;
            		contents.clear();
            		shopinfolist.clear();
            		adapter.notifyDataSetChanged();
            		new AsyncGetFavoriteListTask().execute();
            	}else{
            		Toast.makeText(Favorite.this, R.string.loading_try_later, Toast.LENGTH_SHORT).show();
            	}
            }
        });
        
        clear=(Button)findViewById(R.id.favorite_list_clear_button);
        clear.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// Deletion runs in AsyncClearFavoriteListTask only after confirmation; that task
        		// resets paging only if clearing reports success.
        		if(!loading){
					new AlertDialog.Builder(Favorite.this)
					.setTitle("确定清空收藏？")
					.setMessage("注意：此操作不可逆！！！")
					.setPositiveButton("清空",
							new DialogInterface.OnClickListener()
							{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							new AsyncClearFavoriteListTask().execute();
						}
							}
							)
							.setNegativeButton("取消", null)
							.show();
        		}else{
            		Toast.makeText(Favorite.this, R.string.loading_try_later, Toast.LENGTH_SHORT).show();
            	}
        	}
        });
        
    }
    
    private void initListView(){
    	// The key array and view-id array pair by index: "name" fills the shop name view,
    	// "percapita" the per-capita view, and so on.
    	adapter=new AsyncImageLoaderAdapter(this, contents, R.layout.list_row_new,
				new String[] { "name", "percapita", "address", "landmarks", "indexed_cat" }, new int[] {
    				R.id.list_row_shop_name_textView_n, R.id.list_row_percapita_textView_n,
					R.id.list_row_address_textView_n, R.id.list_row_landmarks_textView_n,R.id.list_row_indexed_cat_textView_n });
    	listview = (ListView) this.findViewById(R.id.favorite_list);
    	loadingview=LayoutInflater.from(this).inflate(R.layout.loading, null);
    	loadingmore=(Button)loadingview.findViewById(R.id.loading_more_button);
    	loadingmore.setVisibility(View.INVISIBLE);
    	// The button ends GONE, so it takes no space in the footer.
    	loadingmore.setVisibility(View.GONE);
    	loadingmore.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	new AsyncGetFavoriteListTask().execute();
            }
    	});
    	// The footer is added before setAdapter, which older Android versions require for
    	// addFooterView.
    	listview.addFooterView(loadingview);
    	// A transparent cache color hint keeps the list background visible while scrolling.
    	listview.setCacheColorHint(0);
    	listview.setAdapter(adapter);
    	listview.setOnItemClickListener(new OnItemClickListener(){
    		@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try{
					Intent intent = new Intent();
					intent.setClass(Favorite.this, ShopDetailNew.class);
					// Position indexes shopinfolist; a click on the footer row lies one past its
					// end, and the resulting exception is caught and logged.
					intent.putExtra("shopinfo", shopinfolist.get(position));
					intent.putExtra("atype", "Favorite");
					startActivity(intent);
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(),e);
				}
			}		

    	});
    	listview.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this fires when the footer is the last visible
				// row, more rows remain and no fetch is running.
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& isloadingmore && !loading) {	
					new AsyncGetFavoriteListTask().execute();
				}
			}

    	});
    }
    
    private void initTab(){
        tab1=(LinearLayout)findViewById(R.id.tab_linearLayout1);
        tab1.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	try{
            		// Switching tabs moves the highlight from tab3, this screen's tab, and
            		// finishes this activity so it is replaced by the target screen.
            		tab3.setBackgroundResource(R.color.tabcolor);
                	tab1.setBackgroundResource(R.drawable.home_item_selector);
                	Intent intent = new Intent();
                	intent.setClass(Favorite.this, ShopList.class);
                	startActivity(intent);
                    finish();
            	}catch(Exception e){
            		Log.e(TAG, e.getMessage(),e);
            	}
            	
            }
        });
        tab2=(LinearLayout)findViewById(R.id.tab_linearLayout2);
        tab2.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	try{
            		tab3.setBackgroundResource(R.color.tabcolor);
                	tab2.setBackgroundResource(R.drawable.home_item_selector);
                	Intent intent = new Intent();
                	intent.setClass(Favorite.this, SearchList.class);
                	startActivity(intent);
                    finish();
            	}catch(Exception e){
            		Log.e(TAG, e.getMessage(),e);
            	}
            	
            }
        });
        tab3=(LinearLayout)findViewById(R.id.tab_linearLayout3);
        // tab3 is this screen's own tab: it is highlighted here and again in onResume, and
        // clicking it does nothing.
        tab3.setBackgroundResource(R.drawable.home_item_selector);
        tab3.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });
        tab4=(LinearLayout)findViewById(R.id.tab_linearLayout4);
        tab4.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	try{
            		tab3.setBackgroundResource(R.color.tabcolor);
            		tab4.setBackgroundResource(R.drawable.home_item_selector);
                	Intent intent = new Intent();
                	intent.setClass(Favorite.this, More.class);
                	startActivity(intent);
                    finish();
            	}catch(Exception e){
            		Log.e(TAG, e.getMessage(),e);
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
		tab3.setBackgroundResource(R.drawable.home_item_selector);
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
		ft.closeDB();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// The back key is consumed by returning true, so the activity finishes only if the dialog
		// is confirmed; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setTitle("确定退出？")
			.setMessage("不多待会了吗？")
			.setPositiveButton("退出",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							Favorite.this.finish();
						}
					}
			)
			.setNegativeButton("取消", null)
			.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * onPreExecute marks loading and shows the spinner, doInBackground queries one page and
	 * formats its rows, and onPostExecute appends them on the UI thread and updates paging.
	 */
	class AsyncGetFavoriteListTask extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			// The total is read once per reset and reused by every later page.
			if(count == -1){
				count = ft.queryNum();
			}
			ArrayList<HashMap<String, String>> result=new ArrayList<HashMap<String, String>>();
			shopinfolisttmp.clear();
			// querycount is the number of rows returned for offset start and limit size, and it is
			// later added to start.
			querycount=ft.queryShopInfo(start, size, shopinfolisttmp);
			if(!shopinfolisttmp.isEmpty()){
				// shopinfolist gets the rows here, and contents gets the matching maps in
				// onPostExecute, in the same order.
				shopinfolist.addAll(shopinfolisttmp);			
				for(int i=0;i<shopinfolisttmp.size();i++){
					HashMap<String, String> item=new HashMap<String, String>();
					item.put("id", shopinfolisttmp.get(i).id);
					item.put("name", shopinfolisttmp.get(i).name);
					// A null price yields a placeholder; otherwise the price is wrapped in
					// brackets with a currency suffix.
					item.put("percapita","   [人均:"+
							(shopinfolisttmp.get(i).price!=null?(shopinfolisttmp.get(i).price+"元]"):"暂无数据"));				
					item.put("address","地址："+
							(shopinfolisttmp.get(i).address!=null?shopinfolisttmp.get(i).address:"暂无数据"));
					if(shopinfolisttmp.get(i).landmarks!=null){
						String landmarks="";
						// Only indexes 0 and 1 are kept, each followed by a space; landmarks
						// ["A","B","C"] give "A B " after the prefix.
						for(int landmarks_n=0;landmarks_n<shopinfolisttmp.get(i).landmarks.length;landmarks_n++){
							if(landmarks_n<2){ //only two landmarks
								landmarks=landmarks+shopinfolisttmp.get(i).landmarks[landmarks_n]+" ";
							}
						}
						item.put("landmarks", "靠近："+landmarks);
					}else{
						item.put("landmarks", "靠近：暂无数据");
					}
					if(shopinfolisttmp.get(i).field_indexed_cat!=null){
						String indexed_cat="";
						for(int indexed_cat_n=0;indexed_cat_n<shopinfolisttmp.get(i).field_indexed_cat.length;indexed_cat_n++){
							if(indexed_cat_n<2){ //only two cat
								indexed_cat=indexed_cat+shopinfolisttmp.get(i).field_indexed_cat[indexed_cat_n]+" ";
							}
						}
						item.put("indexed_cat","菜系："+indexed_cat);
					}else{
						item.put("indexed_cat","菜系：暂无数据");
					}
					// Contact is stored as is, including null; both branches of the ternary yield
					// the same value.
					item.put("contact", shopinfolisttmp.get(i).contact!=null?shopinfolisttmp.get(i).contact:null);
                    // District is appended in parentheses only when bussdist is present, so
                    // bussdist "X" with district "Y" gives "X(Y)". A district without bussdist
                    // falls to the placeholder.
                    if(shopinfolisttmp.get(i).bussdist!=null)
                        item.put("bussdist", "生活圈："+
                                (shopinfolisttmp.get(i).district!=null?shopinfolisttmp.get(i).bussdist+"("+shopinfolisttmp.get(i).district+")":shopinfolisttmp.get(i).bussdist));
                    else
                        item.put("bussdist", "生活圈：暂无数据");
					result.add(item);
				}
				return result;
			}
			// An empty page returns an empty list, so onPostExecute appends nothing.
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.INVISIBLE);
        	loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.GONE);
			// With no favorites, only a toast is shown, and isloadingmore keeps its previous
			// value.
			if(count==0){
				Toast.makeText(Favorite.this, "暂无收藏！", Toast.LENGTH_SHORT).show();
				loading = false;
			}else{
				if(!result.isEmpty()){
					contents.addAll(result);	
					Log.i(TAG, "onPostExecute contents:"+contents.toString());
					adapter.notifyDataSetChanged();
					// With count 23 and size 10, start goes 0, 10, 20, 23; isloadingmore becomes
					// false once start reaches 23.
					start=start+querycount;
					Log.i(TAG, "onPostExecute querycount: "+String.valueOf(querycount));
					Log.i(TAG, "onPostExecute start: " + String.valueOf(start) + 
							"count: " + String.valueOf(count));
					if(start<count){
						isloadingmore = true;
					}else{
						isloadingmore = false;
					}
				}
				// An empty page with a nonzero count still releases the loading flag but leaves
				// isloadingmore unchanged.
				loading = false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work, so refresh, clear and scroll
			// loading are blocked until onPostExecute.
			loading = true;
			loadingmore.setVisibility(View.INVISIBLE);
			loadingmore.setVisibility(View.GONE);
			loadingview.findViewById(R.id.loading_linearLayout).setVisibility(View.VISIBLE);
		}
		
	}
	
	class AsyncClearFavoriteListTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			return ft.clearFavorite();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success, paging is reset the same way refresh does it, but nothing is refetched,
			// so the list stays empty. On failure only a toast is shown and the rows stay.
			if(result){
				start=0;
				count=-1;
				querycount=-1;
				contents.clear();
				shopinfolist.clear();
				adapter.notifyDataSetChanged();
				Toast.makeText(Favorite.this, "收藏已清空", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(Favorite.this, "情空收藏错误，请重试", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
}
