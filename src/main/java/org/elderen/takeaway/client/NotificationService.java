/*
 * Runs a background thread that opens one socket to the host and port in the start intent, sends a
 * REGISTER line with the app id, and turns each line it reads into a notification. onStartCommand
 * starts the thread, receive owns the socket and the read loop, and notify checks three switches
 * in the default shared preferences. onDestroy closes the socket, which ends the blocked read and
 * so ends the thread.
 */
package org.elderen.takeaway.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Keeps one connection to the push server: registers with the app id, then reads one message a
 * line ("title\ttext") and shows it as a notification while the user has notifications on.
 */
public class NotificationService extends Service {

    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String APP_ID = "app_id";
    public static final String ICON = "icon";

    public static final String SETTINGS_NOTIFICATION_ENABLED = "elderen_notification_enabled";
    public static final String SETTINGS_SOUND_ENABLED = "elderen_sound_enabled";
    public static final String SETTINGS_VIBRATE_ENABLED = "elderen_vibrate_enabled";

    /**
     * Created on the first start command only; later starts while it exists do not reconnect, even
     * with different extras.
     */
    private Thread receiver = null;
    /**
     * Set by the receiver thread and closed by onDestroy on the main thread.
     */
    private Socket socket = null;
    /**
     * Raised before each post, so the first notification gets id 1 and no message replaces an
     * earlier one.
     */
    private int notificationId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (receiver == null) {
            receiver = new Thread(new Runnable() {
                public void run() {
                    // A missing port or icon extra arrives as 0.
                    receive(intent.getStringExtra(HOST), intent.getIntExtra(PORT, 0),
                            intent.getStringExtra(APP_ID), intent.getIntExtra(ICON, 0));
                }
            });
            receiver.start();
        }
        // If the process is killed, the system restarts the service with the same intent, so the
        // connection comes back with the same server and app id.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }
    }

    private void receive(String host, int port, String appId, int icon) {
        try {
            socket = new Socket(host, port);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // The newline ends the command line; flushing sends it before the loop starts waiting
            // for messages.
            out.write("REGISTER " + appId + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of 2 splits at the first tab only: "今日特价\t炸酱面八折" gives a title and a
                // text, a line without a tab gives one part and an empty text, and any further
                // tabs stay in the text.
                String[] message = line.split("\t", 2);
                notify(icon, message[0], message.length > 1 ? message[1] : "");
            }
        } catch (Exception e) {
            // Reached when the connect fails and when onDestroy closes the socket, so there is one
            // log line each time the connection ends; nothing here reconnects.
            Log.e(LOGTAG, "Push connection to " + host + ":" + port + " ended", e);
        }
    }

    private void notify(int icon, String title, String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The switches are read again for every message, so a change on the settings screen
        // applies to the next line without a restart; all three default to on.
        if (!prefs.getBoolean(SETTINGS_NOTIFICATION_ENABLED, true)) {
            Log.i(LOGTAG, "Notifications are off: " + title);
            return;
        }
        // Example: with sound off and vibrate on, only DEFAULT_VIBRATE is set, as PushTest
        // expects.
        int defaults = 0;
        if (prefs.getBoolean(SETTINGS_SOUND_ENABLED, true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (prefs.getBoolean(SETTINGS_VIBRATE_ENABLED, true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        Notification notification = new Notification.Builder(this).setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setDefaults(defaults)
                .setAutoCancel(true).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++notificationId, notification);
    }

    private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);
}
