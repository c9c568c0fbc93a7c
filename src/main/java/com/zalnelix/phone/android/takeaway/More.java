/*
 * Runs the app's More tab: a bottom tab bar that switches to the other three screens, collapsible
 * recommend-app and about sections, a feedback entry, an options menu and a confirm-on-back
 * dialog. onCreate wires these through initTab, initRecommendApp and initAbout, then registers a
 * feedback listener that toasts the send result. The coupon row starts AsyncGetAppTask, which
 * looks up a download URL off the UI thread and, on return, offers a dialog that opens it with
 * ACTION_VIEW. Each collapsible section keeps its open state in aboutshown or appshown, flipped on
 * every click together with the row's arrow icon.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.util.GlobalUtils;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengFeedbackListener;

import org.elderen.takeaway.client.ServiceManager;

/**
 * more界面
 */
public class More extends Activity {
	private TextView more_appversion;
	private RelativeLayout aboutus;
	private LinearLayout more_aboutus_detail;
	private TextView aboutus_txt;
	/**
	 * Starts true, so the first click on the about row collapses it; the detail's initial
	 * visibility comes from the layout, not from this code.
	 */
	private boolean aboutshown = true;
	private GlobalUtils globalutils = null;
	public static final String TAG = "More";
	private LinearLayout tab1;
	private LinearLayout tab2;
	private LinearLayout tab3;
	private LinearLayout tab4;
	private RelativeLayout feedback;
	private RelativeLayout more_recommendapp_layout;
	private RelativeLayout more_recommend_coupon_layout;
	private LinearLayout more_recommendapp_detail_layout;
	/**
	 * Starts false, matching initRecommendApp hiding the detail layout.
	 */
	private boolean appshown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		ShopFacade.getFacade(this);
		this.globalutils = GlobalUtils.getGlobalUtils();
		this.initTab();
		this.initRecommendApp();
		this.initAbout();
		MobclickAgent.setFeedbackListener(new UmengFeedbackListener() {
			@Override
			public void onFeedbackReturned(int result) {
				// A result of 0 is taken as success; any other code shows the network error toast.
				if (result == 0) {
					Toast.makeText(More.this, "发送成功，感谢您的反馈！", Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(More.this, "发送失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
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
		case R.id.quit_menu:
			// The negative button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(this).setTitle("确定退出？").setMessage("不多待会了吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Kills the whole process, unlike the back-key dialog in onKeyDown, which only
					// finishes this activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
		return true;
	}
	private void initRecommendApp() {
		more_recommendapp_layout = (RelativeLayout) findViewById(R.id.more_recommendapp_layout);
		more_recommend_coupon_layout = (RelativeLayout) findViewById(R.id.more_recommend_coupon_layout);
		more_recommendapp_detail_layout = (LinearLayout) findViewById(R.id.more_recommendapp_detail_layout);
		more_recommendapp_detail_layout.setVisibility(View.GONE);
		// The arrow is taken as the row's third child, so the row layout must keep that child
		// order; initAbout relies on the same order.
		final ImageView arrow = (ImageView) more_recommendapp_layout.getChildAt(2);
		more_recommendapp_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (appshown) {
					arrow.setImageResource(R.drawable.item_arrow);
					more_recommendapp_detail_layout.setVisibility(View.GONE);
					appshown = false;
				} else {
					arrow.setImageResource(R.drawable.item_arrow_down);
					more_recommendapp_detail_layout.setVisibility(View.VISIBLE);
					appshown = true;
				}
			}
		});
		more_recommend_coupon_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arguments are positional: app id, dialog title, dialog message.
				new AsyncGetAppTask().execute("11", More.this.getString(R.string.recommed_coupon_title), More.this.getString(R.string.recommed_coupon_des));
			}
		});
	}
	private void initAbout() {
		more_appversion = (TextView) findViewById(R.id.more_appversion);
		more_appversion.setText(this.globalutils.getVersion(this));
		aboutus_txt = (TextView) findViewById(R.id.aboutus_txt);
		aboutus_txt.setText(R.string.aboutus);
		more_aboutus_detail = (LinearLayout) findViewById(R.id.more_aboutus_detail_layout);
		aboutus = (RelativeLayout) findViewById(R.id.more_aboutus_layout);
		final ImageView arrow = (ImageView) aboutus.getChildAt(2);
		aboutus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (aboutshown) {
					arrow.setImageResource(R.drawable.item_arrow);
					more_aboutus_detail.setVisibility(View.GONE);
					aboutshown = false;
				} else {
					arrow.setImageResource(R.drawable.item_arrow_down);
					more_aboutus_detail.setVisibility(View.VISIBLE);
					aboutshown = true;
				}
			}
		});
		feedback = (RelativeLayout) findViewById(R.id.more_feedback_layout);
		feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.openFeedbackActivity(More.this);
			}
		});
	}
	/**
	 * Each of tabs 1 to 3 repaints itself as selected, starts its screen and finishes this one, so
	 * tab screens replace each other rather than stacking; tab4 is this screen and is highlighted
	 * here and again in onResume.
	 */
	private void initTab() {
		tab1 = (LinearLayout) findViewById(R.id.tab_linearLayout1);
		tab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					tab4.setBackgroundResource(R.color.tabcolor);
					tab1.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(More.this, ShopList.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		tab2 = (LinearLayout) findViewById(R.id.tab_linearLayout2);
		tab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					tab4.setBackgroundResource(R.color.tabcolor);
					tab2.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(More.this, SearchList.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		tab3 = (LinearLayout) findViewById(R.id.tab_linearLayout3);
		tab3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					tab4.setBackgroundResource(R.color.tabcolor);
					tab3.setBackgroundResource(R.drawable.home_item_selector);
					Intent intent = new Intent();
					intent.setClass(More.this, Favorite.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		tab4 = (LinearLayout) findViewById(R.id.tab_linearLayout4);
		tab4.setBackgroundResource(R.drawable.home_item_selector);
		tab4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 已在当前页面
			}
		});
	}
	/**
	 * Takes three strings and returns a three-element array; onPostExecute reads indexes 0 to 2
	 * without a length check, so every execute call must pass three arguments.
	 */
	class AsyncGetAppTask extends AsyncTask<String, Integer, String[]> {
		@Override
		protected void onPostExecute(final String[] result) {
			super.onPostExecute(result);
			// A null URL from getLatestAppUrl means the lookup failed; only then is the toast
			// shown instead of the dialog.
			if (result[0] == null)
				Toast.makeText(More.this, "获取下载地址错误，请重试！", Toast.LENGTH_SHORT).show();
			else
				try {
					new AlertDialog.Builder(More.this).setTitle(result[1]).setMessage(result[2]).setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The URL is parsed only once the user confirms; if no app can handle
							// the VIEW intent, the error is logged and toasted.
							Uri uri = Uri.parse(result[0]);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e(TAG, "", e);
								Toast.makeText(More.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton("下次再说", null).create().show();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}

		@Override
		protected String[] doInBackground(String... arg) {
			// Only the URL lookup runs off the UI thread; title and message pass through
			// unchanged. For ("11", title, des) the result is {url or null, title, des}.
			return new String[] { More.this.globalutils.getLatestAppUrl(More.this, arg[0]), arg[1], arg[2] };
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
		MobclickAgent.onResume(this);
		// Restores tab4's highlight each time the screen returns to the foreground.
		this.tab4.setBackgroundResource(R.drawable.home_item_selector);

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
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(More.this).setTitle("确定退出？").setMessage("不多待会了吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					More.this.finish();
				}
			}).setNegativeButton("取消", null).show();
			// Returning true consumes the back key, so the activity finishes only through the
			// dialog's 退出 button.
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
}
