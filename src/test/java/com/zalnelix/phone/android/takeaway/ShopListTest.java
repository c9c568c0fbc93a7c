package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@Config(shadows = ShopListTest.PlaceGeocoder.class)
public class ShopListTest extends ScreenTest {

	/** The host's geocoder: every place found is on 中关村东路. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address place = new Address(Locale.CHINA);
			place.setFeatureName("中关村东路");
			place.setLatitude(latitude);
			place.setLongitude(longitude);
			return Collections.singletonList(place);
		}
	}

	@Test
	public void listsShopsAroundThePlaceFound() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		final ShopList nearby = open(ShopList.class);
		waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9880);
		here.setLongitude(116.3260);
		locations.simulateLocation(here);
		final ListView shops = nearby.findViewById(R.id.shop_list);
		waitFor(() -> rows(shops) == 10);
		assertEquals("中关村东路", text(nearby, R.id.shop_list_loc));
		assertEquals("老北京炸酱面", field(shops, 0, "name"));
		assertEquals("距离：936m", field(shops, 0, "distance"));
		assertEquals("距离：1.31Km", field(shops, 1, "distance"));
		scrollToEnd(shops);
		waitFor(() -> rows(shops) == 11);

		((Spinner) nearby.findViewById(R.id.shop_list_type_spinner)).setSelection(2);
		waitFor(() -> rows(shops) == 10 && field(shops, 0, "name").equals("川味小厨"));
		((Spinner) nearby.findViewById(R.id.shop_list_range_spinner)).setSelection(0);
		waitFor(() -> rows(shops) == 2);
		assertEquals("广式煲仔饭", field(shops, 0, "name"));
		assertEquals("兰州拉面", field(shops, 1, "name"));

		click(nearby, R.id.shop_list_refresh_button);
		assertEquals(0, rows(shops));
		waitFor(() -> locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 2);
		locations.simulateLocation(here);
		waitFor(() -> rows(shops) >= 10 && field(shops, 0, "name").equals("老北京炸酱面"));
	}

	@Test
	public void asksToTurnLocationOnWhenItIsOff() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open(ShopList.class);
		assertEquals("无法定位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
