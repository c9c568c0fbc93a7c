/*
 * Shows the details of one takeaway shop, which arrives in the launching Intent as a serialized
 * ShopInfo under the key "shopinfo". onCreate first reads the intent, where getIntentInfo splits
 * the contact string into dialable numbers and a display string, then fills the text views, then
 * wires the buttons. Both later steps read shopinfo, contact and phonenumbers, so that order is
 * required. The buttons open the dialer, toggle the shop in the FavoriteTakeaway store, open a
 * geo: map URI, prefill an SMS share, or start MenuList. The store is opened in onCreate and
 * closed in onDestroy.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.util.FavoriteTakeaway;
import com.zalnelix.phone.android.takeaway.util.GlobalUtils;
import com.zalnelix.phone.android.takeaway.util.StringUtils;
import com.mobclick.android.MobclickAgent;

/*
 *  显示外卖店铺详情
 */
public class ShopDetail extends Activity {
	/**
	 * Views looked up and filled once by initTextView; nothing updates them later.
	 */
	private TextView title=null,bussdist_textView=null,landmarks_textView=null,recommend_info_textView=null;
	private TextView contact_textView=null, address_textView=null,opentime_textView=null;
	private TextView indexed_cat_textView=null,percapita_textView=null,distance_textView=null;
	private TextView diliver_fee_textView, diliver_range_textView, minconsume_textView;
	private Button dial_button=null, add_favorite_button=null;
	private Button map_button=null, viewmenu_button=null,share_button=null;
	/**
	 * phonenumbers holds the separate numbers and contact holds the display form with " / "
	 * separators; both stay null when the shop has no contact, and handlers test contact before
	 * indexing phonenumbers.
	 */
	private String[] phonenumbers=null;
	private String contact=null,atype;
	private GlobalUtils globalutils=null;
	private ShopInfo shopinfo=null;
	/**
	 * Cached favorite state; the favorite button's handler re-reads it from the store before each
	 * toggle.
	 */
	private Boolean isfavorite=false;
	private FavoriteTakeaway ft;
	public static final String TAG="ShopDetail";	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_detail);
        globalutils=GlobalUtils.getGlobalUtils();
        // The store must exist before initButton, which queries it for the initial favorite label.
        ft=new FavoriteTakeaway(ShopDetail.this);
        // Must run before initTextView and initButton, which both dereference shopinfo.
        getIntentInfo();
        initTextView();
        initButton();
        Log.i(TAG, "onCreate() id:"+shopinfo.id);
    }	
    
    //初始化按钮
    private void initButton(){
    	//打电话
    	dial_button=(Button)findViewById(R.id.shop_detail_dial_button);
		dial_button.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.i(TAG, "dial");
				// The event label is the shop name plus the first number, e.g. "Shop---12345678",
				// or "Shop---null" when there is no contact.
				MobclickAgent.onEvent(ShopDetail.this, "Dial", shopinfo.name+"---"+((contact!=null)?phonenumbers[0]:"null"), 1);//友盟统计
				try{
					if(contact!=null){
						// Passing -1 preselects no item; tapping a number closes the dialog and
						// opens the dialer with it.
						new AlertDialog.Builder(ShopDetail.this)
							.setTitle("请选择要拨打的号码")
							.setSingleChoiceItems(phonenumbers, -1, 
									new DialogInterface.OnClickListener() {								
										public void onClick(DialogInterface dialog, int item) {											
											dialog.dismiss();
											Log.i(TAG,"dial: "+phonenumbers[item]);
											//注意加拨tel:			
											Intent myIntentDial = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phonenumbers[item]));
											startActivity(myIntentDial);
										}
									}).show();					
					}else
						Toast.makeText(ShopDetail.this, "暂无电话号码，请等候数据更新！", Toast.LENGTH_SHORT).show();					
				}catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(ShopDetail.this, "暂无电话号码，请等候数据更新！", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		//收藏
		isfavorite=ft.exists(shopinfo.id) ;
		add_favorite_button=(Button)findViewById(R.id.shop_detail_favorite_button);		
		if(isfavorite) add_favorite_button.setText(R.string.del_favorite);
		add_favorite_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-checking the store makes the toggle follow the saved state rather than the
				// cached field.
				isfavorite=ft.exists(shopinfo.id);
				if(!isfavorite){
					Log.i(TAG, "add_favorite");
					MobclickAgent.onEvent(ShopDetail.this, "TakeawayFavorite", shopinfo.name, 1);//友盟统计
					if(ft.addFavorite(shopinfo)){
						add_favorite_button.setText(R.string.del_favorite);
						Toast.makeText(ShopDetail.this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else
						Toast.makeText(ShopDetail.this, "收藏失败，请重试", Toast.LENGTH_SHORT).show();
				}else{
					if(ft.delFavorite(shopinfo.id)){
						add_favorite_button.setText(R.string.add_favorite);
						Toast.makeText(ShopDetail.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
					}else
						Toast.makeText(ShopDetail.this, "取消收藏失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//地图
		map_button=(Button)findViewById(R.id.shop_detail_map_button);
		map_button.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// coords is used verbatim as the geo: location, e.g. "39.9,116.4" gives
				// "geo:39.9,116.4?z=18&q=" plus the name, where z=18 sets the zoom.
				if(shopinfo.coords!=null&&!shopinfo.coords.equals("")){
					try{
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:"+shopinfo.coords+"?z=18&q="+shopinfo.name));
						startActivity(intent);
					}catch(Exception e){
						Log.e(TAG, e.getMessage(), e);
						Toast.makeText(ShopDetail.this, "调用地图程序出错！", Toast.LENGTH_SHORT).show();
					}
				}else
					Toast.makeText(ShopDetail.this, "暂时没有店铺位置信息，我们会及时更新数据!", Toast.LENGTH_SHORT).show();
			}
		});
		
		//分享
		share_button=(Button)findViewById(R.id.shop_detail_share_button);
		share_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A VIEW intent with the MMS-SMS directory type and an sms_body extra opens a
					// message composer prefilled with the text.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
					// The phone part uses only the first number, e.g. "12345678" from
					// "12345678/87654321".
					intent.putExtra("sms_body", "Hi！我用“慢乐网”的“北京外卖”发现一家外卖:"+
							shopinfo.name+((shopinfo.address!=null)?("，在"+shopinfo.address):"")+
							((shopinfo.contact!=null)?("，你也可以拨打他们的电话"+phonenumbers[0]+"订餐哦！"):"。"));          
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
				} catch(Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(ShopDetail.this, "分享失败！", Toast.LENGTH_SHORT).show();				
				}
			}
		});
		
		//查看菜单
		viewmenu_button=(Button)findViewById(R.id.shop_detail_viewmenu_button);
		viewmenu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				try{
					// A menu value of "-2", like null, means the shop has no menu, so only the
					// toast is shown.
					if(shopinfo.menu!=null&&!shopinfo.menu.equals("-2")){
						Intent intent=new Intent();
						intent.setClass(ShopDetail.this, MenuList.class);				
						// The caller's TAG is sent as atype so MenuList can tell where it was
						// opened from.
						intent.putExtra("atype",TAG);
						intent.putExtra("shopinfo",shopinfo);
						startActivity(intent);
					}else{
						Toast.makeText(ShopDetail.this, "暂时没有菜单，我们会及时更新数据!", Toast.LENGTH_SHORT).show();
					}			
				}catch(Exception e){
					// Failures here are only logged; the user gets no toast.
					Log.e(TAG, e.getMessage(), e);
				}				
			}
		});
    }
   
    //初始化文本信息
    private void initTextView(){
    	// All lookups and assignments share one try, so an exception stops the remaining views
    	// from being filled and they keep their layout text.
    	try{
    		title=(TextView)findViewById(R.id.shop_detail_title);
    		bussdist_textView=(TextView)findViewById(R.id.shop_detail_bussdist_textView);//生活圈 
    		landmarks_textView=(TextView)findViewById(R.id.shop_detail_landmarks_textView);
    		indexed_cat_textView=(TextView)findViewById(R.id.shop_detail_indexed_cat_textView);
    		percapita_textView=(TextView)findViewById(R.id.shop_detail_percapita_textView);
    		distance_textView=(TextView)findViewById(R.id.shop_detail_distance_textView);
    		address_textView=(TextView)findViewById(R.id.shop_detail_address_textView);
    		contact_textView=(TextView)findViewById(R.id.shop_detail_contact_textView);
    		recommend_info_textView=(TextView)findViewById(R.id.shop_recommend_info_textView);
    		opentime_textView=(TextView)findViewById(R.id.shop_takeaway_opentime_textView);
    		diliver_fee_textView=(TextView)findViewById(R.id.shop_takeaway_diliver_fee_textView);
    		diliver_range_textView=(TextView)findViewById(R.id.shop_takeaway_diliver_range_textView);
    		minconsume_textView=(TextView)findViewById(R.id.shop_takeaway_minconsume_textView);
    		
    		title.setText(shopinfo.name);
    		// A price of "25" shows "[人均：25元]"; a null price shows the no-data text.
    		percapita_textView.setText("[人均："+((shopinfo.price!=null)?(shopinfo.price+"元]"):("暂无数据]")));
    		// The distance view is only set when a distance exists; formatDistance is called
    		// twice, and a null result shows "0".
    		if(shopinfo.bbdtek_distance!=null)
    			distance_textView.setText("距离："+((globalutils.formatDistance(shopinfo.bbdtek_distance)!=null)?globalutils.formatDistance(shopinfo.bbdtek_distance):"0"));
    		address_textView.setText("地址："+((shopinfo.address!=null)?shopinfo.address:"暂无数据"));
    		contact_textView.setText("电话："+((contact!=null)?phonenumbers[0]:"暂无数据"));
    		// With bussdist "A" and district "B" this shows "生活圈：A(B)"; with no district it shows
    		// just "A".
    		bussdist_textView.setText("生活圈："+((shopinfo.bussdist!=null) ? 
					((shopinfo.district!=null) ?shopinfo.bussdist+"("+shopinfo.district+")" :shopinfo.bussdist):"暂无数据"));
    		// join runs twice, once for the null test and once for the text; a null result shows
    		// the no-data text.
    		landmarks_textView.setText("靠近："+((StringUtils.join(shopinfo.landmarks, "、")!=null)?StringUtils.join(shopinfo.landmarks, "、"):"暂无数据"));
    		indexed_cat_textView.setText("菜系："+((StringUtils.join(shopinfo.field_indexed_cat, "、")!=null)?
    				StringUtils.join(shopinfo.field_indexed_cat, "、"):"暂无数据"));    		
    		recommend_info_textView.setText(
    				(StringUtils.join(shopinfo.field_indexed_dish, "、")!=null) ?
    						StringUtils.join(shopinfo.field_indexed_dish, "、") : "暂无数据");
    		opentime_textView.setText("送餐时间："+((shopinfo.opentime!=null)?shopinfo.opentime:"暂无数据"));
    		// Only the first element of each array is shown for fee, range and minimum order.
    		diliver_fee_textView.setText("送餐费用："+((shopinfo.field_diliver_fee!=null)?shopinfo.field_diliver_fee[0]:"暂无数据"));
    		diliver_range_textView.setText("送餐距离："+((shopinfo.field_diliver_range!=null)?shopinfo.field_diliver_range[0]:"暂无数据"));
    		minconsume_textView.setText("起送价格："+((shopinfo.field_minconsume!=null)?shopinfo.field_minconsume[0]:"暂无数据"));
    	}catch(Exception e){
    		Log.e(TAG, e.getMessage(),e);
    	}
    }   
    
    @Override
    public void onStart(){
    	Log.i(TAG, "onStart()");
    	super.onStart();
    }
    
    @Override
    public void onStop(){
    	Log.i(TAG, "onStop()");
    	super.onStop();
    }
    
    @Override
    public void onResume(){
    	Log.i(TAG, "onResume()");
    	super.onResume();   
    	// Paired with the onPause call so the analytics agent can measure time spent on this
    	// screen.
    	MobclickAgent.onResume(this);// 友盟统计
    }  
    
    @Override
    public void onPause(){
    	Log.i(TAG, "onPause()");
    	super.onPause();  
    	MobclickAgent.onPause(this);// 友盟统计
    }
    
    @Override
    protected void onDestroy(){	
    	Log.i(TAG, "onDestroy()");
    	super.onDestroy();	
    	// Releases the favorites database opened in onCreate; no handler can use ft after this.
    	ft.closeDB();
    }
    
    /**
     * Reads the ShopInfo and atype from the intent and builds the phone fields; any exception is
     * logged, which leaves contact and phonenumbers null.
     */
    private void getIntentInfo() {
    	try{
	    	//返回intent
	    	Intent intent=this.getIntent();
	    	shopinfo=(ShopInfo)intent.getSerializableExtra("shopinfo");	
	    	Log.i(TAG,"getIntentInfo() shopinfo:"+shopinfo.name);
			atype=intent.getStringExtra("atype");
			MobclickAgent.onEvent(this, "TakeawayView", shopinfo.name, 1);//友盟统计
			if(shopinfo.contact!=null){
				contact=shopinfo.contact;				
				// A slash takes priority: "123/456" gives ["123","456"] and "123 / 456". Only
				// without a slash are spaces the separator, so "123 456" gives the same. A single
				// "123" gives ["123"] and stays unchanged.
				if(contact.indexOf("/")!=-1){
					phonenumbers=contact.split("/");
					contact=contact.replaceAll("/", " / ");
				}else{
					phonenumbers=contact.split(" ");
					contact=contact.replaceAll(" ", " / ");
				}				
			}
    	}catch(Exception e){
    		Log.e(TAG, e.getMessage(), e);
    	}
    }
}
