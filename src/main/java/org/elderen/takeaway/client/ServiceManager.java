/*
 * Reads the push server host and port from the raw "elderen" properties resource and stores the
 * context and app id in the GlobalUtil singleton. It then passes these values, with the icon, to
 * NotificationService in a start intent.
 */
package org.elderen.takeaway.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the push service with the server named in the raw resource "elderen" and opens the
 * notification settings screen.
 */
public class ServiceManager {

    private Context context;
    private Properties props = new Properties();
    private int notificationIcon;

    public ServiceManager(Context context, String appId) {
        this.context = context;
        GlobalUtil.getInstance().setContext(context);
        GlobalUtil.getInstance().setAppId(appId);
        try {
            InputStream in = context.getResources().openRawResource(
                    GlobalUtil.getInstance().getResid(context, "raw", "elderen"));
            // If the resource is missing or unreadable, the error is only logged and the
            // properties stay empty.
            props.load(in);
            in.close();
        } catch (Exception e) {
            Log.e(LOGTAG, "Could not read the push server settings", e);
        }
    }

    /**
     * Call this before startService, which copies the icon into the intent; until then the icon is
     * 0.
     */
    public void setNotificationIcon(int iconId) {
        this.notificationIcon = iconId;
    }

    public void startService() {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NotificationService.HOST, props.getProperty("host"));
        // Example: port=5222 gives 5222; with no port entry the value is 0, and a non-numeric
        // value throws NumberFormatException here.
        intent.putExtra(NotificationService.PORT, Integer.parseInt(props.getProperty("port", "0")));
        intent.putExtra(NotificationService.APP_ID, GlobalUtil.getInstance().getAppId());
        intent.putExtra(NotificationService.ICON, notificationIcon);
        context.startService(intent);
    }

    public static void viewNotificationSettings(Context context) {
        context.startActivity(new Intent(context, NotificationSettingsActivity.class));
    }

    private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
}
