/*
 * Opens each of the four tab screens and checks the tab bar and the exit paths they share. SCREENS
 * and TABS are parallel: tapping TABS[i] should open SCREENS[i], and the open screen's own tab has
 * the home_item_selector background. Back asks 确定退出？ and only finishes the screen, while
 * confirming the quit menu item kills the process.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;

import org.elderen.takeaway.client.NotificationSettingsActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class TabsTest extends ScreenTest {
	static final Class<?>[] SCREENS = { ShopList.class, SearchList.class, Favorite.class, More.class };
	/**
	 * Kept in the same order as SCREENS.
	 */
	static final int[] TABS = { R.id.tab_linearLayout1, R.id.tab_linearLayout2, R.id.tab_linearLayout3, R.id.tab_linearLayout4 };

	@SuppressWarnings("unchecked")
	static Activity screen(int i) {
		// The cast holds because SCREENS lists only Activity subclasses.
		return open((Class<? extends Activity>) SCREENS[i]);
	}

	@Test
	public void eachTabScreenOpensTheOthersAndAsksBeforeLeaving() {
		for (int from = 0; from < 4; from++) {
			for (int to = 0; to < 4; to++) {
				Activity screen = screen(from);
				// The open screen's tab is drawn from the selector; once another tab is tapped it
				// becomes a plain ColorDrawable.
				assertEquals(R.drawable.home_item_selector, shadowOf(screen.findViewById(TABS[from]).getBackground()).getCreatedFromResId());
				click(screen, TABS[to]);
				// Tapping the current tab starts nothing and keeps the screen, while any other tab
				// starts its screen and finishes this one.
				if (from == to) {
					assertNull(shadowOf(screen).getNextStartedActivity());
					assertFalse(screen.isFinishing());
				} else {
					next(screen, SCREENS[to].asSubclass(Activity.class));
					assertTrue(screen.isFinishing());
					assertTrue(screen.findViewById(TABS[from]).getBackground() instanceof ColorDrawable);
				}
			}
			Activity screen = screen(from);
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// The confirm dialog reads 确定退出？, and its negative button leaves the screen open.
			assertEquals("确定退出？", press(AlertDialog.BUTTON_NEGATIVE));
			assertFalse(screen.isFinishing());
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(screen.isFinishing());
			// Leaving by back finishes the screen without killing the process, unlike the quit
			// menu item.
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	@Test
	public void eachTabScreenMenuOpensSettingsAndPushSettingsAndQuits() {
		for (int i = 0; i < 4; i++) {
			Activity screen = screen(i);
			Menu menu = optionsMenu(screen);
			assertEquals("设置", menu.findItem(R.id.setting_menu).getTitle().toString());
			fromMenu(screen, R.id.setting_menu, Setting.class);
			fromMenu(screen, R.id.push_menu, NotificationSettingsActivity.class);
			screen.onOptionsItemSelected(menu.findItem(R.id.quit_menu));
			assertEquals("确定退出？", press(AlertDialog.BUTTON_NEGATIVE));
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
			screen.onOptionsItemSelected(menu.findItem(R.id.quit_menu));
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			// Clearing the kill record lets the next screen's cancelled quit be checked from a
			// clean state; without it the check above would fail on the second round.
			ShadowProcess.clearKilledProcesses();
		}
	}
}
