/*
 * Shows the dishes chosen for one shop and lets the user call the shop. getIntentInfo reads the
 * ShopInfo and the selected dish list from the intent and splits the contact string into
 * phonenumbers; initwidget and initListView then use these fields. The dial button opens a
 * single-choice dialog of the numbers, and the chosen one goes to the phone dialer.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选菜列表
 */
public class SelectMenuList extends Activity {

	public static final String TAG = "SelectMenuList";
	
	//选菜列表
	private ListView menulistView = null;
	
	//拨打电话按钮
	private Button dial_button = null;
	
	//adapter
	private SimpleAdapter adapter = null;
	
	private ShopInfo shopinfo = null;
	
	//商家电话及电话数组
	private String[] phonenumbers = null;
	/**
	 * Display form of the shop's numbers with " / " between them; it stays null when the shop has
	 * no contact, and the dial code treats null as "no numbers".
	 */
	private String contact = null;
	
	private ArrayList<HashMap<String, String>> selmenulist = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		Log.i(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_menu_list);
        
        //获得intent中传的数据
        getIntentInfo();
        
        initwidget();
        
        initListView();
	}
	
	//初始化控件
	private void initwidget() {
		
		dial_button = (Button) findViewById(R.id.select_menu_list_dial_button);
		dial_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i(TAG,"dial");
				
				//点击拨打电话统计
	    		MobclickAgent.onEvent(SelectMenuList.this, "Dial", shopinfo.name+"---"+(contact!=null?phonenumbers[0]:"null"), 1);
	    		
				try{
					//选择要拨打的电话号码
					if(contact != null){
		        		new AlertDialog.Builder(SelectMenuList.this).setTitle("请选择要拨打的号码")
		        		.setSingleChoiceItems(phonenumbers,-1,
		        		   new DialogInterface.OnClickListener() {
		        		       public void onClick(DialogInterface dialog, int item) {
		        		           dialog.dismiss();
		        		           Log.i(TAG,"dial: "+phonenumbers[item]);
		        		           
						           // ACTION_DIAL opens the dialer with the number filled in and
						           // leaves placing the call to the user.
						           Intent myIntentDial = new Intent(Intent.ACTION_DIAL,
						        		   Uri.parse("tel:"+phonenumbers[item]));

						           startActivity(myIntentDial);
		        		       }
		        		   }).show();
					}else{
						Toast.makeText(SelectMenuList.this, "暂无电话号码，请等候数据更新！", Toast.LENGTH_SHORT).show();
					}
					
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(SelectMenuList.this, "暂无电话号码，请等候数据更新！", Toast.LENGTH_SHORT).show();
				}
			}	
        });
	}
	
	//初始化list控件
	private void initListView() {
		
		//选菜列表
		menulistView = (ListView)findViewById(R.id.select_menu_list_ListView);
		
		menulistView.setCacheColorHint(0);
		
        // Each map's "name" value is shown in listitem_comm_name.
        adapter = new SimpleAdapter(this,selmenulist,R.layout.menu_list_item,
        		new String[]{"name"},
				new int[] {R.id.listitem_comm_name});
		menulistView.setAdapter(adapter);
	}
	
	//获得intent中的信息
	private void getIntentInfo() {
		try{
			 Intent intent = getIntent();
			 shopinfo = (ShopInfo) intent.getSerializableExtra("shopinfo");
			 //提取电话号码
			 if(shopinfo.contact != null){
				 contact = shopinfo.contact;
				 
				 // Numbers are split on "/" when one is present, otherwise on spaces; "123/456"
				 // and "123 456" both give {"123","456"} and the contact text "123 / 456".
				 if(contact.indexOf("/") != -1){
					 phonenumbers = contact.split("/");
					 contact = contact.replaceAll("/", " / ");
				 }
				 else{
					 phonenumbers = contact.split(" ");
					 contact = contact.replaceAll(" ", " / ");
				 }
			 }
			 //选中菜品列表
			 selmenulist = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("selmenulist");
		}catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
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
	
	@Override
	protected void onDestroy(){
		
		Log.i(TAG,"onDestroy()");
		super.onDestroy();
	}
}
