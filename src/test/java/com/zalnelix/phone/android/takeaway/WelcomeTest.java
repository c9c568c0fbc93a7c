/*
 * Checks the Welcome splash: with a network it shows the version, starts the push
 * NotificationService with host, port, app id and icon extras, and after at least two seconds
 * finishes and opens SearchList; without a network it warns that only offline favorites can be
 * viewed.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.elderen.takeaway.client.NotificationService;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class WelcomeTest extends ScreenTest {

	@Test
	public void showsVersionStartsServicesAndOpensSearchList() throws Exception {
		long start = SystemClock.uptimeMillis();
		final Welcome welcome = open(Welcome.class);
		assertEquals("1.0", ((TextView) welcome.findViewById(R.id.app_version)).getText().toString());
		// MobclickAgent logs each call under its tag, so the first entry being onError shows that
		// call comes first.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.startsWith("onError"));
		Intent service = shadowOf(welcome).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals("127.0.0.1", service.getStringExtra(NotificationService.HOST));
		assertEquals(5222, service.getIntExtra(NotificationService.PORT, 0));
		assertEquals("10", service.getStringExtra(NotificationService.APP_ID));
		assertEquals(R.drawable.logo, service.getIntExtra(NotificationService.ICON, 0));
		// With a network no toast is shown, unlike the case below.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		waitFor(() -> welcome.isFinishing());
		// The splash waits at least 2000 ms of uptime before it finishes.
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		next(welcome, SearchList.class);
	}

	@Test
	public void warnsWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		open(Welcome.class);
		assertEquals("未检测到有效的网络连接,您暂时只能查看离线收藏", ShadowToast.getTextOfLatestToast());
	}
}
