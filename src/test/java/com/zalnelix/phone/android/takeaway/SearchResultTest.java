/*
 * Drives SearchResult directly through its start extras. It covers paging a district's shops,
 * narrowing them by keyword, a keyword search that overlaps the first page load, empty and failed
 * searches, and the back key returning to SearchList.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SearchResultTest extends ScreenTest {

	/**
	 * Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
	 * missing value.
	 */
	static SearchResult result(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResult.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(SearchResult.class, intent).setup().get();
	}

	@Test
	public void pagesNarrowsAndReportsEmptyOrFailedSearches() throws Exception {
		SearchResult district = result("searchtype", "classify", "type", "district", "name", "海淀区", "atype", "SearchList");
		final ListView shops = district.findViewById(R.id.shop_list);
		waitFor(() -> rows(shops) == 10);
		scrollToEnd(shops);
		waitFor(() -> rows(shops) == 11);
		assertEquals("广式煲仔饭", field(shops, 10, "name"));
		scrollToEnd(shops);
		// After the last page no further load should start; the pause gives one time to arrive,
		// and the rows must stay at eleven.
		Thread.sleep(300);
		idle();
		assertEquals(11, rows(shops));

		((EditText) district.findViewById(R.id.search_result_search_autoCompleteTextView)).setText("川菜");
		click(district, R.id.search_result_search_button);
		// Narrowing keeps the district: of the three 川菜 shops, only the two in 海淀区 remain.
		waitFor(() -> rows(shops) == 2);
		assertEquals("川味小厨", field(shops, 0, "name"));
		assertEquals("麻辣香锅", field(shops, 1, "name"));
		assertEquals(View.GONE, district.findViewById(R.id.search_result_layout).getVisibility());

		// Holds background tasks until they are run, so the first page's result reaches the list
		// only after the keyword search has started, and the narrowed rows must still win.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		SearchResult busy = result("searchtype", "classify", "type", "district", "name", "海淀区", "atype", "SearchList");
		background.runAll();
		((EditText) busy.findViewById(R.id.search_result_search_autoCompleteTextView)).setText("川菜");
		click(busy, R.id.search_result_search_button);
		final ListView narrowed = busy.findViewById(R.id.shop_list);
		// runAll returns how many tasks it ran, so the wait ends once nothing is left to run and
		// the narrowed rows are in place.
		waitFor(() -> background.runAll() == 0 && rows(narrowed) == 2);
		assertEquals("麻辣香锅", field(narrowed, 1, "name"));
		ShadowPausedAsyncTask.overrideExecutor(null);

		result("searchtype", "q", "q", "披萨");
		waitForToast("没有搜到您想要的结果");

		// A keyword with a space still finds its shop.
		final ListView spaced = result("searchtype", "q", "q", "望京 SOHO").findViewById(R.id.shop_list);
		waitFor(() -> rows(spaced) == 1);
		assertEquals("望京韩式炸鸡", field(spaced, 0, "name"));

		unreachable("takeaway_query_baseurl");
		SearchResult failed = result("searchtype", "q", "q", "炸酱面");
		waitForToast("获取搜索结果失败，请检查网络设置");
		final ListView none = failed.findViewById(R.id.shop_list);
		// After a failed search the footer's retry button stays visible.
		assertEquals(View.VISIBLE, none.findViewById(R.id.loading_more_button).getVisibility());

		failed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back opens SearchList and finishes this screen.
		next(failed, SearchList.class);
		assertTrue(failed.isFinishing());
	}
}
