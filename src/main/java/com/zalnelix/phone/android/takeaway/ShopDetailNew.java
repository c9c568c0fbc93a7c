/*
 * Shows one takeaway shop's details and offers dial, favorite, map, SMS-share and menu actions for
 * it. onCreate first calls getIntentInfo, which reads the ShopInfo passed in the launching Intent
 * and splits its contact string into phonenumbers. initTextView and initButton then read shopinfo,
 * contact and phonenumbers, so getIntentInfo must run before them. Favorite state lives in a
 * FavoriteTakeaway store opened in onCreate and closed in onDestroy. MobclickAgent receives view,
 * dial and favorite events, plus resume and pause calls for timing.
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

public class ShopDetailNew extends Activity {
	public static final String TAG = "ShopDetail";
	private TextView title;
	private TextView address_textView;
	private TextView percapita_textView;
	private TextView distance_textView;
	private TextView contact_textView;
	private TextView bussdist_textView;
	private TextView landmarks_textView;
	private TextView indexed_cat_textView;
	private TextView recommend_info_textView;
	private TextView diliver_fee_textView;
	private TextView diliver_range_textView;
	private TextView opentime_textView;
	private TextView minconsume_textView;
	private Button dial_button;
	private Button add_favorite_button;
	private Button map_button;
	private Button share_button;
	private Button viewmenu_button;

	/**
	 * Filled only when shopinfo.contact is non-null. In that case contact holds the same numbers
	 * rejoined with " / ", so the handlers check that contact is non-null before indexing this
	 * array.
	 */
	private String[] phonenumbers = null;
	private String contact = null;
	private String atype;
	private GlobalUtils globalutils = null;
	private ShopInfo shopinfo = null;
	/**
	 * Reread from the store on each favorite click, so the toggle acts on the stored state rather
	 * than on the value read when the screen was built.
	 */
	private Boolean isfavorite = false;
	private FavoriteTakeaway ft;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail_new);
		globalutils = GlobalUtils.getGlobalUtils();
		ft = new FavoriteTakeaway(this);
		getIntentInfo();
		// 初始化textview
		initTextView();
		// 初始化button
		initButton();
		Log.i(TAG, "onCreate() id:" + shopinfo.id);
	}
	private void initButton() {
		// 拨打电话
		dial_button = (Button) findViewById(R.id.shop_detail_dial_button);
		dial_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "dial");
				// The event label is the shop name plus the first number, or "null" when the shop
				// has no contact.
				MobclickAgent.onEvent(ShopDetailNew.this, "Dial", shopinfo.name
						+ "---"
						+ (contact != null ? phonenumbers[0] : "null"), 1);
				try {
					if (contact != null) {
						// Lists each split number with nothing preselected (-1). Picking one
						// closes the dialog and opens the dialer prefilled through a tel: URI; it
						// does not place the call. For example, contact "111/222" offers two
						// choices.
						new AlertDialog.Builder(ShopDetailNew.this)
								.setTitle("请选择要拨打的号码")
								.setSingleChoiceItems(phonenumbers, -1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												dialog.dismiss();
												Log.i(TAG, "dial: "
														+ phonenumbers[item]);
												Intent myIntentDial = new Intent(
														Intent.ACTION_DIAL,
														Uri
																.parse("tel:"
																		+ phonenumbers[item]));
												startActivity(myIntentDial);
											}
										}).show();
					} else {
						Toast.makeText(ShopDetailNew.this, "暂无电话号码，请等候数据更新！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any failure while building or showing the dialog ends in the same no-number
					// toast as the missing-contact case.
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(ShopDetailNew.this, "暂无电话号码，请等候数据更新！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 收藏
		isfavorite = ft.exists(shopinfo.id);
		add_favorite_button = (Button) findViewById(R.id.shop_detail_favorite_button);
		if (isfavorite) {
			add_favorite_button.setText(R.string.del_favorite);
		}
		add_favorite_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the current stored state, then adds or removes the shop. The label flips
				// only when the store reports success; on failure the label is unchanged and a
				// retry toast appears.
				isfavorite = ft.exists(shopinfo.id);
				if (!isfavorite) {
					Log.i(TAG, "add_favorite");
					// 收藏外卖判断
					MobclickAgent.onEvent(ShopDetailNew.this,
							"TakeawayFavorite", shopinfo.name, 1);
					if (ft.addFavorite(shopinfo)) {
						add_favorite_button.setText(R.string.del_favorite);
						Toast.makeText(ShopDetailNew.this, "收藏成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ShopDetailNew.this, "收藏失败，请重试",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// 取消收藏外卖判断
					if (ft.delFavorite(shopinfo.id)) {
						add_favorite_button.setText(R.string.add_favorite);
						Toast.makeText(ShopDetailNew.this, "取消收藏成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ShopDetailNew.this, "取消收藏失败，请重试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// 查看地图
		map_button = (Button) findViewById(R.id.shop_detail_map_button);
		map_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both null and empty coords lead to the no-location toast.
				if (shopinfo.coords != null && !(shopinfo.coords).equals("")) {
					try {
						// Coords go directly after "geo:", with zoom 18 and the shop name as the
						// query. If no app can handle the intent, the exception is caught and a
						// toast is shown.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("geo:" + shopinfo.coords + "?z=18&q=" + shopinfo.name));
						startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						Toast.makeText(ShopDetailNew.this, 
								"调用地图程序出错！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ShopDetailNew.this, 
							"暂时没有店铺位置信息，我们会及时更新数据!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 短信分享
		share_button = (Button) findViewById(R.id.shop_detail_share_button);
		share_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the SMS composer by MIME type, with the text in the sms_body extra.
					// The address clause is added only when the address is non-null. The phone
					// clause uses the first split number when contact exists; otherwise the text
					// ends with a full stop.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String smsbody = "Hi！我用“美食汇”的“北京外卖”发现一家外卖:"
							+ shopinfo.name
							+ (shopinfo.address != null ? "，在"
									+ shopinfo.address : "")
							+ (shopinfo.contact != null ? "，你也可以拨打他们的电话"
									+ phonenumbers[0] + "订餐哦！" : "。");
					intent.putExtra("sms_body", smsbody);
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(ShopDetailNew.this, "分享失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 查看菜单
		viewmenu_button = (Button) findViewById(R.id.shop_detail_viewmenu_button);
		viewmenu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A menu value of "-2" is handled the same as a missing menu. Otherwise the
					// whole ShopInfo is passed on, and atype "ShopDetail" tells MenuList which
					// screen opened it.
					if (shopinfo.menu != null && !shopinfo.menu.equals("-2")) {
						Intent intent = new Intent();
						intent.setClass(ShopDetailNew.this, MenuList.class);
						intent.putExtra("atype", "ShopDetail");
						intent.putExtra("shopinfo", shopinfo);
						startActivity(intent);
					} else {
						Toast.makeText(ShopDetailNew.this, "暂时没有菜单，我们会及时更新数据!",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Looks up every text view, then fills each one with a label and the shop's value or a no-data
	 * placeholder. All of this runs in one try, so an exception at any step leaves the remaining
	 * views unfilled and is only logged.
	 */
	private void initTextView(){
		try {
			// 初始化shop_detail
			// 标题
			title = (TextView) findViewById(R.id.shop_detail_title);
			bussdist_textView = (TextView) findViewById(R.id.shop_detail_bussdist_textView);
			landmarks_textView = (TextView) findViewById(R.id.shop_detail_landmarks_textView);
			indexed_cat_textView = (TextView) findViewById(R.id.shop_detail_indexed_cat_textView);
			percapita_textView = (TextView) findViewById(R.id.shop_detail_percapita_textView);
			distance_textView = (TextView) findViewById(R.id.shop_detail_distance_textView);
			address_textView = (TextView) findViewById(R.id.shop_detail_address_textView);
			contact_textView = (TextView) findViewById(R.id.shop_detail_contact_textView);
			recommend_info_textView = (TextView) findViewById(R.id.shop_recommend_info_textView);
			// 送餐信息
			opentime_textView = (TextView) findViewById(R.id.shop_takeaway_opentime_textView);
			diliver_fee_textView = (TextView) findViewById(R.id.shop_takeaway_diliver_fee_textView);
			diliver_range_textView = (TextView) findViewById(R.id.shop_takeaway_diliver_range_textView);
			minconsume_textView = (TextView) findViewById(R.id.shop_takeaway_minconsume_textView);

			// 标题
			title.setText(shopinfo.name);
			// 人均价格
			percapita_textView.setText("[人均："
					+ (shopinfo.price != null ? shopinfo.price + "元]"
							: "暂无数据]"));
			// 距离
			if (shopinfo.bbdtek_distance != null){
				distance_textView.setText("距离："+ 
				(globalutils.formatDistance(shopinfo.bbdtek_distance) != null ? globalutils.formatDistance(shopinfo.bbdtek_distance) : "0"));
			}
			// 地址
			address_textView.setText("地址："
					+ (shopinfo.address != null ? shopinfo.address : "暂无数据"));
			// 联系方式
			contact_textView
					.setText("电话："
							+ (contact != null ? phonenumbers[0] : "暂无数据"));
			// Shows the business district with the district in parentheses when both are known:
			// bussdist "A" and district "B" give "A(B)". A district without a bussdist is not
			// shown.
			bussdist_textView
					.setText("生活圈："
							+ (shopinfo.bussdist != null ? (shopinfo.district != null ? shopinfo.bussdist
									+ "(" + shopinfo.district + ")"
									: shopinfo.bussdist)
									: "暂无数据"));
			// StringUtils.join is called twice, once to test for null and once to get the text.
			// The placeholder appears when it returns null.
			landmarks_textView
					.setText("靠近："
							+ (StringUtils.join(shopinfo.landmarks, "、") != null ? StringUtils
									.join(shopinfo.landmarks, "、")
									: "暂无数据"));
			indexed_cat_textView
					.setText("菜系："
							+ (StringUtils.join(shopinfo.field_indexed_cat,
									"、") != null ? StringUtils.join(
									shopinfo.field_indexed_cat, "、")
									: "暂无数据"));

			// 推荐
			recommend_info_textView
					.setText(StringUtils.join(shopinfo.field_indexed_dish, "、") != null ? StringUtils
							.join(shopinfo.field_indexed_dish, "、")
							: "暂无数据");

			// 送餐时间
			opentime_textView
					.setText("送餐时间："
							+ (shopinfo.opentime != null ? shopinfo.opentime
									: "暂无数据"));
			// Only the first element of each fee, range and minimum array is displayed.
			diliver_fee_textView
					.setText("送餐费用："
							+ (shopinfo.field_diliver_fee != null ? shopinfo.field_diliver_fee[0]
									: "暂无数据"));
			diliver_range_textView
					.setText("送餐距离："
							+ (shopinfo.field_diliver_range != null ? shopinfo.field_diliver_range[0]
									: "暂无数据"));
			minconsume_textView
					.setText("起送价格："
							+ (shopinfo.field_minconsume != null ? shopinfo.field_minconsume[0]
									: "暂无数据"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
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
		// 友盟 统计时长
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		// 友盟 统计时长
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// Closes the store opened in onCreate; ft must not be used after this.
		ft.closeDB();
	}

	/**
	 * Reads the ShopInfo and the caller type, then records a view event. If the contact contains
	 * any "/", it is split on "/" only; otherwise it is split on single spaces. For example,
	 * "111/222" gives ["111","222"] and a display string of "111 / 222", and "111 222" gives the
	 * same result. Spaces around a slash stay inside the parts. Any exception is logged, and later
	 * fields are left unset.
	 */
	private void getIntentInfo() {
		try {
			Intent intent = getIntent();
			shopinfo = (ShopInfo) intent.getSerializableExtra("shopinfo");
			Log.i(TAG, "getIntentInfo() shopinfo:" + shopinfo.name);
			atype = intent.getStringExtra("atype");
			MobclickAgent.onEvent(this, "TakeawayView", shopinfo.name, 1);
			// 可能是用“/”或者用空格隔开的电话号
			if (shopinfo.contact != null) {
				contact = shopinfo.contact;
				if (contact.indexOf("/") != -1) {
					phonenumbers = contact.split("/");
					contact = contact.replaceAll("/", " / ");
				} else {
					phonenumbers = contact.split(" ");
					contact = contact.replaceAll(" ", " / ");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
