package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SettingTest extends ScreenTest {

	/** Opens a screen from the options menu of another, the way a user picks the item. */
	static <T extends Activity> T fromMenu(Activity screen, int item, Class<T> cls) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(item));
		T opened = next(screen, cls);
		idle();
		return opened;
	}

	@Test
	public void versionCheckSwitchedOffKeepsSearchListFromAsking() throws Exception {
		Setting setting = fromMenu(open(More.class), R.id.setting_menu, Setting.class);
		tap(setting.getListView(), 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("setting_auto_version_check", true));

		SearchListTest.loaded();
		assertEquals(0, ShadowLog.getLogsForTag(SearchList.TAG).stream().filter(l -> l.msg.startsWith("versioncheck.url=")).count());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
