package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnelix.phone.android.takeaway.util.GlobalCache;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.PushServer;
import server.TakeawayServer;

/** Starts the server stand-ins once and gives each test a fresh process-wide cache and facade. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected static PushServer push;

	@Before
	public void freshProcess() throws Exception {
		// The servers start once per JVM, and the lock keeps two tests from starting them at the
		// same time.
		synchronized (ScreenTest.class) {
			if (push == null) {
				try {
					new TakeawayServer(TakeawayServer.PORT);
					// push is set only after both servers have bound, so it doubles as the started
					// flag.
					push = new PushServer(PushServer.PORT);
				} catch (BindException e) {
					fail("ports 8765 and 5222 must be free: " + e);
				}
			}
		}
		// Clearing these singletons makes each test build them anew, as a new process would;
		// otherwise state would carry over between tests.
		Field cache = GlobalCache.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
		ReflectionHelpers.setStaticField(ShopFacade.class, "facade", null);
	}

	/** Where nothing answers: the facade's server address of that name is pointed here. */
	protected static void unreachable(String baseurl) {
		// Nothing listens on port 1, so every request to this address fails.
		ReflectionHelpers.setField(ShopFacade.getFacade(RuntimeEnvironment.getApplication()), baseurl, "http://127.0.0.1:1/");
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms allow about ten seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idling before each check lets results posted from background tasks run first.
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the activity that the given one started last, the way the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the activity started last is of another class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, as the system would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The screen's options menu, inflated as the system does. */
	protected static Menu optionsMenu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		// Only onCreateOptionsMenu runs; onPrepareOptionsMenu is not called.
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Opens a screen from the options menu of another, the way a user picks the item. */
	protected static <T extends Activity> T fromMenu(Activity screen, int item, Class<T> cls) {
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(item));
		T opened = next(screen, cls);
		idle();
		return opened;
	}

	/** Presses a button of the dialog shown last, and gives its title. */
	protected static String press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(button).performClick();
		idle();
		return title;
	}

	/** Lays the list out tall enough to show every row, and taps the row at the position. */
	protected static void tap(AbsListView list, int position) {
		// Without layout the list has no child views, and getChildAt would return null.
		layout(list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected static void tapChild(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
	}

	/** Scrolls to the footer: with every row laid out the last one shows, and scrolling stops. */
	protected static void scrollToEnd(AbsListView list) {
		layout(list);
		// The list's own scroll listener is called directly, since no real scrolling happens in
		// the test.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void layout(AbsListView list) {
		// At 8000 px tall, every row and footer gets a child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
	}

	/** The shop rows a list shows, leaving out its loading footers. */
	protected static int rows(ListView list) {
		// getCount includes footers, so they are subtracted.
		return list.getCount() - list.getFooterViewsCount();
	}

	@SuppressWarnings("unchecked")
	protected static String field(AdapterView<?> list, int position, String key) {
		// Each row is a map, and a missing key gives "null".
		return String.valueOf(((Map<String, ?>) list.getItemAtPosition(position)).get(key));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
