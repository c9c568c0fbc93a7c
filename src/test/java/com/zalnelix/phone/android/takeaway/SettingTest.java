/*
 * Switches the automatic version check off from the Setting screen, then checks that SearchList
 * loads without logging a version check address or showing any dialog.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SettingTest extends ScreenTest {

	@Test
	public void versionCheckSwitchedOffKeepsSearchListFromAsking() throws Exception {
		Setting setting = fromMenu(open(More.class), R.id.setting_menu, Setting.class);
		// Row 1 is the version check box; tapping it stores false under its key.
		tap(setting.getListView(), 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("setting_auto_version_check", true));

		SearchListTest.loaded(open(SearchList.class));
		assertEquals(0, ShadowLog.getLogsForTag(SearchList.TAG).stream().filter(l -> l.msg.startsWith("versioncheck.url=")).count());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
