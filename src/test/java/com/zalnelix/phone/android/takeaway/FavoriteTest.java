/*
 * Saves eleven Haidian shops as favourites, then checks the Favorite screen. It pages them ten at
 * a time, opens a shop's detail, refreshes back to the first page, clears only after confirmation
 * and shows a toast when no favourites are left.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.util.FavoriteTakeaway;
import com.zalnelix.phone.android.takeaway.util.ShopFacade;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoriteTest extends ScreenTest {

	@Test
	public void listsPagesOpensRefreshesAndClearsFavourites() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		FavoriteTakeaway store = new FavoriteTakeaway(app);
		for (ShopInfo shop : ShopFacade.getFacade(app).queryclassifyShop(null, "district", "海淀区", 0, 11).shoplist) {
			store.addFavorite(shop);
		}
		// Closed before the screen opens, so the screen reads the saved rows through its own
		// connection.
		store.closeDB();

		Favorite favorite = open(Favorite.class);
		final ListView shops = favorite.findViewById(R.id.favorite_list);
		waitFor(() -> rows(shops) == 10);
		assertEquals("老北京炸酱面", field(shops, 0, "name"));
		// The list joins landmarks with spaces and ends them with a trailing space, while the
		// detail screen joins them with 、.
		assertEquals("靠近：中关村广场 海龙大厦 ", field(shops, 0, "landmarks"));
		scrollToEnd(shops);
		waitFor(() -> rows(shops) == 11);
		assertEquals("广式煲仔饭", field(shops, 10, "name"));

		tap(shops, 0);
		ShopDetailNew detail = next(favorite, ShopDetailNew.class);
		assertEquals("靠近：中关村广场、海龙大厦", text(detail, R.id.shop_detail_landmarks_textView));
		// The button offers to remove the favourite because the shop is already saved.
		assertEquals("取消收藏", text(detail, R.id.shop_detail_favorite_button));

		click(favorite, R.id.favorite_list_refresh_button);
		waitFor(() -> rows(shops) == 10);

		click(favorite, R.id.favorite_list_clear_button);
		// The negative button only dismisses the dialog: the ten rows stay.
		assertEquals("确定清空收藏？", press(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(10, rows(shops));
		click(favorite, R.id.favorite_list_clear_button);
		press(AlertDialog.BUTTON_POSITIVE);
		waitForToast("收藏已清空");
		assertEquals(0, rows(shops));
		// A fresh store confirms that the database itself is empty, not only the list.
		assertEquals(0, new FavoriteTakeaway(app).queryNum());

		open(Favorite.class);
		waitForToast("暂无收藏！");
	}
}
