/*
 * Walks the More screen: the version text, and the about-us and recommend-app rows that fold their
 * detail open and closed with a matching arrow. It also covers the coupon dialog that opens a
 * download address and the toast the feedback row shows when sending fails.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnelix.phone.android.takeaway.util.GlobalUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends ScreenTest {

	/**
	 * Reads the resource id the row's arrow drawable was created from; the arrow is taken to be
	 * the row's third child.
	 */
	static int arrow(More more, int row) {
		ImageView arrow = (ImageView) ((RelativeLayout) more.findViewById(row)).getChildAt(2);
		return shadowOf(arrow.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsVersionTogglesRowsOffersCouponAndSendsFeedback() throws Exception {
		More more = open(More.class);
		assertEquals("1.0", text(more, R.id.more_appversion));
		assertEquals(more.getString(R.string.aboutus), text(more, R.id.aboutus_txt));

		// The about-us detail starts shown, so the first tap hides it and sets the plain arrow,
		// and the second tap shows it with the down arrow.
		click(more, R.id.more_aboutus_layout);
		assertEquals(View.GONE, more.findViewById(R.id.more_aboutus_detail_layout).getVisibility());
		assertEquals(R.drawable.item_arrow, arrow(more, R.id.more_aboutus_layout));
		click(more, R.id.more_aboutus_layout);
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_aboutus_detail_layout).getVisibility());
		assertEquals(R.drawable.item_arrow_down, arrow(more, R.id.more_aboutus_layout));

		// The recommend-app detail starts hidden, unlike about-us.
		assertEquals(View.GONE, more.findViewById(R.id.more_recommendapp_detail_layout).getVisibility());
		click(more, R.id.more_recommendapp_layout);
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_recommendapp_detail_layout).getVisibility());
		assertEquals(R.drawable.item_arrow_down, arrow(more, R.id.more_recommendapp_layout));

		click(more, R.id.more_recommend_coupon_layout);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(more.getString(R.string.recommed_coupon_des), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dialog is titled 优惠券; its positive button starts a view of the coupon download
		// address on local port 8765.
		assertEquals("优惠券", press(AlertDialog.BUTTON_POSITIVE));
		assertEquals("http://127.0.0.1:8765/apk/coupon-2.0.apk", shadowOf(more).getNextStartedActivity().getDataString());
		// GlobalUtils gives null for "99".
		assertNull(GlobalUtils.getGlobalUtils().getLatestAppUrl(RuntimeEnvironment.getApplication(), "99"));

		click(more, R.id.more_feedback_layout);
		// With no reachable feedback address, the row reports failure in a toast.
		assertEquals("发送失败，请检查网络连接后重试！", ShadowToast.getTextOfLatestToast());
	}
}
