/*
 * Splash screen. It enables analytics error reporting and online config, starts the push
 * ServiceManager, and sets up ShopFacade and GlobalUtils. It also shows the app version and warns
 * when no network is found. A background task then waits two seconds, opens SearchList and
 * finishes this activity, so Back does not return here.
 */
package com.zalnelix.phone.android.takeaway;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.takeaway.util.GlobalUtils;
import com.zalnelix.phone.android.takeaway.util.NetworkUtil;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;
import com.mobclick.android.MobclickAgent;

import org.elderen.takeaway.client.ServiceManager;

public class Welcome extends Activity {
    public static final String TAG = "Welcome";
    private GlobalUtils globalutils = null;
    private TextView app_version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        // 友盟
        MobclickAgent.onError(this);
        MobclickAgent.updateOnlineConfig(this);

        // 启动推送服务
        ServiceManager serviceManager = new ServiceManager(
                this, getString(R.string.app_id));
        serviceManager.setNotificationIcon(R.drawable.logo);
        serviceManager.startService();
        // 获得程序级全局变量
        ShopFacade.getFacade(this);
        globalutils = GlobalUtils.getGlobalUtils();
        app_version = (TextView) findViewById(R.id.app_version);
        app_version.setText(globalutils.getVersion(this));
        // 先判断网络状况，如果没网络，提示用户
        if (!NetworkUtil.getNetStatus(this)) {
            Log.i(TAG, "onCreate() 未检测到有效的网络连接");
            Toast toast = Toast.makeText(this, "未检测到有效的网络连接,您暂时只能查看离线收藏", Toast.LENGTH_LONG);
            toast.show();
        }
        // 显示logo后跳转
        AsyncShowLogoTask asynctask = new AsyncShowLogoTask();
        asynctask.execute();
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
    }

    /**
     * Sleeps off the UI thread so the logo stays visible for about two seconds without blocking
     * the screen. onPostExecute then runs on the UI thread to switch activities.
     */
    class AsyncShowLogoTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... args) {
            try {
                // 设置最短显示时间，为2秒
                SystemClock.sleep(2000);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Intent intent = new Intent();
                intent.setClass(Welcome.this, SearchList.class);
                startActivity(intent);
                // Removes the splash from the back stack once SearchList has been started.
                finish();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
