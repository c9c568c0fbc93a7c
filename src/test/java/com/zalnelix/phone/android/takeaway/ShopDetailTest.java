/*
 * Drives the shop screens end to end: detail() searches and opens the first hit as a
 * ShopDetailNew, menu() goes on from there to its MenuList, and the last test carries ticked
 * dishes into SelectMenuList, so each helper builds on the one before. The tests check the shown
 * fields, the dial chooser and its ACTION_DIAL intent, the map and SMS intents, the favorite
 * toggle, and the toasts given when a shop has no location or no menu. A menu whose JSON is cut
 * off mid-entry is also fed straight to MenuList, which must still show both groups and the
 * complete dish.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.util.FavoriteTakeaway;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopDetailTest extends ScreenTest {

	/** Searches for the keyword and opens the first shop found. */
	static ShopDetailNew detail(String keyword) throws Exception {
		SearchResult result = SearchResultTest.result("searchtype", "q", "q", keyword, "atype", "SearchList");
		final ListView shops = result.findViewById(R.id.shop_list);
		// The list fills only once the search answers, so a tap before any row exists would miss;
		// waiting for one row is enough because only row 0 is opened.
		waitFor(() -> rows(shops) > 0);
		tap(shops, 0);
		return next(result, ShopDetailNew.class);
	}

	/**
	 * Presses the button, requires the chooser to list exactly the given numbers in that order,
	 * picks the entry at index pick and returns the data of the ACTION_DIAL intent that follows;
	 * e.g. pick 1 of 010-62551001 and 13800001001 gives tel:13800001001.
	 */
	static String dialed(android.app.Activity activity, int button, int pick, String... numbers) {
		click(activity, button);
		assertArrayEquals(numbers, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		return dial.getDataString();
	}

	@Test
	public void showsTheShopAndActsOnIt() throws Exception {
		ShopDetailNew shop = detail("炸酱面");
		assertEquals("老北京炸酱面", text(shop, R.id.shop_detail_title));
		assertEquals("生活圈：中关村(海淀区)", text(shop, R.id.shop_detail_bussdist_textView));
		assertEquals("靠近：中关村广场、海龙大厦", text(shop, R.id.shop_detail_landmarks_textView));
		assertEquals("菜系：京菜、面食", text(shop, R.id.shop_detail_indexed_cat_textView));
		assertEquals("[人均：25元]", text(shop, R.id.shop_detail_percapita_textView));
		assertEquals("地址：海淀区中关村大街27号", text(shop, R.id.shop_detail_address_textView));
		assertEquals("电话：010-62551001", text(shop, R.id.shop_detail_contact_textView));
		assertEquals("炸酱面、卤煮", text(shop, R.id.shop_recommend_info_textView));
		assertEquals("送餐时间：10:00-22:00", text(shop, R.id.shop_takeaway_opentime_textView));
		assertEquals("送餐费用：免费", text(shop, R.id.shop_takeaway_diliver_fee_textView));
		assertEquals("送餐距离：3公里", text(shop, R.id.shop_takeaway_diliver_range_textView));
		assertEquals("起送价格：20元", text(shop, R.id.shop_takeaway_minconsume_textView));

		// The contact line shows only the landline, yet the chooser also offers the mobile number,
		// and picking it dials that one.
		assertEquals("tel:13800001001", dialed(shop, R.id.shop_detail_dial_button, 1, "010-62551001", "13800001001"));

		click(shop, R.id.shop_detail_map_button);
		// The map intent is a geo URI at the shop's coordinates, zoom 18, with the shop name as
		// the query.
		assertEquals("geo:39.9842,116.3162?z=18&q=老北京炸酱面", shadowOf(shop).getNextStartedActivity().getDataString());

		click(shop, R.id.shop_detail_share_button);
		Intent sms = shadowOf(shop).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Hi！我用“美食汇”的“北京外卖”发现一家外卖:老北京炸酱面，在海淀区中关村大街27号，你也可以拨打他们的电话010-62551001订餐哦！",
				sms.getStringExtra("sms_body"));

		// Reads the same favorites the screen writes, keyed by the shop id 1001, so the checks
		// below see each toggle.
		FavoriteTakeaway favorites = new FavoriteTakeaway(RuntimeEnvironment.getApplication());
		click(shop, R.id.shop_detail_favorite_button);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The label flips to 取消收藏 after adding and back to 收藏 after removing, so a second press
		// undoes the first.
		assertEquals("取消收藏", text(shop, R.id.shop_detail_favorite_button));
		assertTrue(favorites.exists("1001"));
		click(shop, R.id.shop_detail_favorite_button);
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏", text(shop, R.id.shop_detail_favorite_button));
		assertFalse(favorites.exists("1001"));

		// The shop found by this keyword has no coordinates, so the map button gives a toast
		// instead of a map.
		click(detail("小龙虾"), R.id.shop_detail_map_button);
		assertEquals("暂时没有店铺位置信息，我们会及时更新数据!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the menu of the first shop found for the keyword and waits until at least one dish
	 * group is loaded, since the groups arrive after the screen is set up.
	 */
	static MenuList menu(String keyword) throws Exception {
		ShopDetailNew shop = detail(keyword);
		click(shop, R.id.shop_detail_viewmenu_button);
		MenuList menu = next(shop, MenuList.class);
		final ExpandableListView groups = menu.findViewById(R.id.menu_list_expandableListView);
		waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
		return menu;
	}

	/**
	 * Each child row is a Map; a missing key gives a NullPointerException here rather than a
	 * failed assertion.
	 */
	static String dish(ExpandableListAdapter adapter, int group, int child, String key) {
		return ((Map<?, ?>) adapter.getChild(group, child)).get(key).toString();
	}

	@Test
	public void menuTicksDishesAndHandsThemOn() throws Exception {
		MenuList menu = menu("炸酱面");
		ExpandableListView groups = menu.findViewById(R.id.menu_list_expandableListView);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals("小吃", ((Map<?, ?>) adapter.getGroup(1)).get("type"));
		// A priced dish is named with its price, as 炸酱面 at 18 becomes 炸酱面(18元); a dish without a
		// price gets 暂无价格信息 in its place.
		assertEquals("炸酱面(18元)", dish(adapter, 0, 0, "name"));
		assertEquals("豆汁(暂无价格信息)", dish(adapter, 1, 1, "name"));

		// With nothing ticked the selector button only shows this toast.
		click(menu, R.id.menu_list_selector_button);
		assertEquals("您还没有选择菜单！", ShadowToast.getTextOfLatestToast());

		// Tapping a dish toggles its isselected mark between √ and the empty string; after ticking
		// 炸酱面, ticking 豆汁 and unticking 炸酱面, only 豆汁 is left.
		tapChild(groups, 0, 0);
		assertEquals("√", dish(adapter, 0, 0, "isselected"));
		tapChild(groups, 1, 1);
		tapChild(groups, 0, 0);
		assertEquals("", dish(adapter, 0, 0, "isselected"));
		click(menu, R.id.menu_list_selector_button);
		Intent selected = shadowOf(menu).getNextStartedActivity();
		assertEquals(SelectMenuList.class.getName(), selected.getComponent().getClassName());
		// The selection travels as a serializable list of maps that holds only each dish's name.
		assertEquals("[{name=豆汁(暂无价格信息)}]", selected.getSerializableExtra("selmenulist").toString());

		// This shop has no menu, so the menu button gives a toast instead of opening MenuList.
		click(detail("煲仔饭"), R.id.shop_detail_viewmenu_button);
		assertEquals("暂时没有菜单，我们会及时更新数据!", ShadowToast.getTextOfLatestToast());

		ShopInfo cut = new ShopInfo();
		// The JSON stops in the middle of a third dish; MenuList must still build both groups and
		// the complete 卤煮 entry with its price.
		cut.menu = "{\"面食\": [{\"name\": \"炸酱面\"}], \"小吃\": [{\"name\": \"卤煮\", \"price\": \"22\"}, {\"name\"";
		final ExpandableListView cutMenu = Robolectric.buildActivity(MenuList.class, new Intent().putExtra("shopinfo", cut))
				.setup().get().findViewById(R.id.menu_list_expandableListView);
		// Waiting for exactly two groups shows the cut-off text still yields the groups given
		// before the break.
		waitFor(() -> cutMenu.getExpandableListAdapter().getGroupCount() == 2);
		tapChild(cutMenu, 1, 0);
		assertEquals("卤煮(22元)", dish(cutMenu.getExpandableListAdapter(), 1, 0, "name"));
	}

	@Test
	public void selectedDishesListAndDialTheShop() throws Exception {
		// Ticks the first dish of each of the first two groups; the selected list shows 水煮鱼 then
		// 米饭, and this shop has a single number, so the chooser holds only it.
		MenuList menu = menu("水煮鱼");
		ExpandableListView groups = menu.findViewById(R.id.menu_list_expandableListView);
		tapChild(groups, 0, 0);
		tapChild(groups, 1, 0);
		click(menu, R.id.menu_list_selector_button);
		SelectMenuList selected = next(menu, SelectMenuList.class);
		ListView dishes = selected.findViewById(R.id.select_menu_list_ListView);
		assertEquals(2, dishes.getCount());
		assertEquals("水煮鱼(48元)", field(dishes, 0, "name"));
		assertEquals("米饭(2元)", field(dishes, 1, "name"));
		assertEquals("tel:010-62551002", dialed(selected, R.id.select_menu_list_dial_button, 0, "010-62551002"));
	}
}
