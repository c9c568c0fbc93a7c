/*
 * Checks the push path end to end: Welcome's start intent runs NotificationService against the
 * local push server, and a sent message must show as exactly one notification. It also checks that
 * the settings screen's switches suppress the message or drop its sound.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import org.elderen.takeaway.client.NotificationService;
import org.elderen.takeaway.client.NotificationSettingsActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends ScreenTest {

	/**
	 * Kept so the service can be destroyed after each test, which closes its socket.
	 */
	private ServiceController<NotificationService> service;

	/** Runs the push service that Welcome starts, once it has registered with the push server. */
	void startedFromWelcome() throws Exception {
		// Welcome is expected to have asked for the service; its intent carries the server
		// address, app id and icon.
		Intent intent = shadowOf(open(Welcome.class)).getNextStartedService();
		// Taken before the start, so the wait below passes only once this service's connection is
		// counted.
		final int before = push.clients();
		// startCommand launches the receiver thread, which the test thread then waits on.
		service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		waitFor(() -> push.clients() > before);
	}

	@After
	public void stopService() {
		service.destroy();
	}

	static Notification shown() throws Exception {
		final ShadowNotificationManager notifications = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> notifications.getAllNotifications().size() > 0);
		// A second notification would mean a suppressed or repeated message had been posted.
		assertEquals(1, notifications.getAllNotifications().size());
		return notifications.getAllNotifications().get(0);
	}

	@Test
	public void showsAMessageFromThePushServerAsANotification() throws Exception {
		startedFromWelcome();
		push.send("今日特价", "炸酱面八折");
		Notification notification = shown();
		assertEquals("今日特价", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("炸酱面八折", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
		// Sound and vibrate both default to on when never set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
	}

	@Test
	public void showsNoneWhileNotificationsAreSwitchedOff() throws Exception {
		PreferenceActivity settings = fromMenu(open(More.class), R.id.push_menu, NotificationSettingsActivity.class);
		assertEquals("推送设置", settings.getTitle().toString());
		// Row 0 is the on/off box; tapping it turns notifications off and swaps its title.
		tap(settings.getListView(), 0);
		assertEquals("通知已关闭", settings.getListView().getAdapter().getItem(0).toString().split("\n")[0].trim());
		startedFromWelcome();
		push.send("关", "不应出现");
		// The message is received, which proves the connection works, but it is only logged.
		waitFor(() -> ShadowLog.getLogsForTag("TakeawayElderen_NotificationService").stream()
				.anyMatch(l -> l.msg.equals("Notifications are off: 关")));

		// Turning notifications back on and sound off leaves vibrate alone in the defaults.
		tap(settings.getListView(), 0);
		tap(settings.getListView(), 1);
		push.send("开", "出现");
		Notification notification = shown();
		assertEquals("开", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
	}
}
