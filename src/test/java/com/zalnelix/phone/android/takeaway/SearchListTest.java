/*
 * Drives SearchList against the local server, starting each test with the fresh cache and facade
 * that ScreenTest provides. It covers the district and circle groups with their shop counts and
 * tapping a child to open matching shops. It also covers a failed load with a retry header,
 * keyword search with its empty-box toast, and the new-version dialog that must show once per run.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zalnelix.phone.android.takeaway.util.ShopFacade;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchListTest extends ScreenTest {

	/** Waits until the screen shows its two groups, filled from the server. */
	static SearchList loaded(SearchList list) throws Exception {
		final ExpandableListView groups = list.findViewById(R.id.search_list_expandableListView);
		// A group count of 2 means the server's classification has arrived and been adapted.
		waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
		return list;
	}

	/**
	 * Child rows are maps whose "name" holds the label with its shop count.
	 */
	static String child(ExpandableListAdapter adapter, int group, int child) {
		return ((Map<?, ?>) adapter.getChild(group, child)).get("name").toString();
	}

	@Test
	public void browsesDistrictsAndCirclesIntoTheirShops() throws Exception {
		SearchList list = loaded(open(SearchList.class));
		ExpandableListView groups = list.findViewById(R.id.search_list_expandableListView);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals("按城区查找", ((Map<?, ?>) adapter.getGroup(0)).get("type"));
		// The count is part of the label: 海淀区 has eleven shops, the same eleven that FavoriteTest
		// and SearchResultTest page through.
		assertEquals("海淀区 (11)", child(adapter, 0, 0));
		assertEquals("东城区 (1)", child(adapter, 0, 2));
		assertEquals("五道口 (6)", child(adapter, 1, 1));
		// The circle group opens by itself while the district group stays closed.
		assertTrue(groups.isGroupExpanded(1));
		assertFalse(groups.isGroupExpanded(0));

		tapChild(groups, 1, 1);
		SearchResult circle = next(list, SearchResult.class);
		// SearchList finishes itself when it opens the results.
		assertTrue(list.isFinishing());
		final ListView shops = circle.findViewById(R.id.shop_list);
		waitFor(() -> rows(shops) == 6);
		assertEquals("日式咖喱屋", field(shops, 0, "name"));
		assertEquals("广式煲仔饭", field(shops, 5, "name"));

		// A new SearchList is needed because the first one has finished.
		list = loaded(open(SearchList.class));
		tapChild((ExpandableListView) list.findViewById(R.id.search_list_expandableListView), 0, 2);
		SearchResult district = next(list, SearchResult.class);
		final ListView districtShops = district.findViewById(R.id.shop_list);
		waitFor(() -> rows(districtShops) == 1);
		assertEquals("簋街小龙虾", field(districtShops, 0, "name"));
	}

	@Test
	public void failedLoadOffersARetry() throws Exception {
		// Points the classification address at a port where nothing answers, so the first load
		// fails.
		unreachable("takeaway_dist_baseurl");
		SearchList list = open(SearchList.class);
		waitForToast("获取外卖分类失败，请检查网络设置");
		ExpandableListView groups = list.findViewById(R.id.search_list_expandableListView);
		assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
		// The single header is the retry view shown in place of the groups.
		assertEquals(1, groups.getHeaderViewsCount());

		// Restores the real address from the string resource before the retry, so the retry can
		// succeed.
		ReflectionHelpers.setField(ShopFacade.getFacade(list), "takeaway_dist_baseurl", list.getString(R.string.takeaway_dist));
		click(list, R.id.loading_more_button);
		loaded(list);
		assertEquals("海淀区 (11)", child(groups.getExpandableListAdapter(), 0, 0));
		// The retry header is removed once the groups load.
		assertEquals(0, groups.getHeaderViewsCount());
	}

	@Test
	public void keywordOpensMatchingShopsAndEmptyBoxStays() throws Exception {
		SearchList list = loaded(open(SearchList.class));
		click(list, R.id.search_list_search_button);
		// An empty box only shows a toast and starts nothing.
		assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		((EditText) list.findViewById(R.id.search_list_search_autoCompleteTextView)).setText("川菜");
		click(list, R.id.search_list_search_button);
		SearchResult result = next(list, SearchResult.class);
		// The result screen hides its own search layout when it is opened from a keyword search.
		assertEquals(View.GONE, result.findViewById(R.id.search_result_layout).getVisibility());
		final ListView shops = result.findViewById(R.id.shop_list);
		waitFor(() -> rows(shops) == 3);
		assertEquals("川味小厨", field(shops, 0, "name"));
		assertEquals("麻辣香锅", field(shops, 1, "name"));
		assertEquals("簋街小龙虾", field(shops, 2, "name"));
		assertEquals("地址：海淀区海淀路8号", field(shops, 0, "address"));
		// The adapter's field formats: the address is prefixed with 地址：, the per-capita price
		// follows three spaces in brackets, and landmarks and cuisines are joined with trailing
		// spaces.
		assertEquals("   [人均：35元]", field(shops, 0, "percapita"));
		assertEquals("靠近：海淀图书城 ", field(shops, 0, "landmarks"));
		assertEquals("菜系：川菜 小龙虾 ", field(shops, 2, "indexed_cat"));
	}

	@Test
	public void offersANewerVersionOncePerRun() throws Exception {
		SearchList list = loaded(open(SearchList.class));
		// The first load shows the new-version dialog with the server's change note.
		assertEquals("新增附近外卖排序", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("发现新版本 1.1", press(AlertDialog.BUTTON_POSITIVE));
		Intent download = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8765/apk/takeaway-1.1.apk", download.getDataString());

		// Opening the screen again in the same run neither shows a second dialog nor logs another
		// version check address.
		loaded(open(SearchList.class));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(1, ShadowLog.getLogsForTag(SearchList.TAG).stream().filter(l -> l.msg.startsWith("versioncheck.url=")).count());
	}
}
