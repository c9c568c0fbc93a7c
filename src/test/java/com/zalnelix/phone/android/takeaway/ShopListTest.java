/*
 * Runs ShopList against a shadowed location manager and a PlaceGeocoder that names every place
 * 中关村东路, except at latitude 0 where it finds none. One test feeds a network fix and follows the
 * list through paging, the type and range spinners, refresh and teardown; another feeds two
 * placeless fixes and expects GPS to be asked for once; the last turns both providers off and
 * expects the 无法定位 dialog. locations() sets which providers are on before each screen is built.
 */
package com.zalnelix.phone.android.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Makes every Geocoder created in these tests answer through PlaceGeocoder.
 */
@Config(shadows = ShopListTest.PlaceGeocoder.class)
public class ShopListTest extends ScreenTest {

	/** The host's geocoder: every place found is on 中关村东路, and out at sea (0, 0) there is none. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// A latitude of exactly 0 gives an empty list; max is ignored, and any other point
			// gives one address at the same coordinates.
			if (latitude == 0) {
				return Collections.emptyList();
			}
			Address place = new Address(Locale.CHINA);
			place.setFeatureName("中关村东路");
			place.setLatitude(latitude);
			place.setLongitude(longitude);
			return Collections.singletonList(place);
		}
	}

	/**
	 * Network location is always on; gps decides whether GPS is on too, and the returned shadow
	 * lets the tests see listeners and push fixes.
	 */
	static ShadowLocationManager locations(boolean gps) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return locations;
	}

	@Test
	public void listsShopsAroundThePlaceFound() throws Exception {
		final ShadowLocationManager locations = locations(false);
		ActivityController<ShopList> screen = Robolectric.buildActivity(ShopList.class).setup();
		final ShopList nearby = screen.get();
		// The fix is sent only once the screen has registered for network updates, else
		// simulateLocation would reach no listener.
		waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9880);
		here.setLongitude(116.3260);
		locations.simulateLocation(here);
		final ListView shops = nearby.findViewById(R.id.shop_list);
		waitFor(() -> rows(shops) == 10);
		assertEquals("中关村东路", text(nearby, R.id.shop_list_loc));
		assertEquals("老北京炸酱面", field(shops, 0, "name"));
		// Distances under a kilometre show in metres (936m) and longer ones in kilometres with two
		// decimals (1.31Km).
		assertEquals("距离：936m", field(shops, 0, "distance"));
		assertEquals("距离：1.31Km", field(shops, 1, "distance"));
		scrollToEnd(shops);
		// Scrolling to the end loads the next page, which here adds one shop, eleven in all.
		waitFor(() -> rows(shops) == 11);

		((Spinner) nearby.findViewById(R.id.shop_list_type_spinner)).setSelection(2);
		// Changing the type spinner reloads the list from scratch, ten rows now led by 川味小厨; the
		// range spinner's first entry then narrows it to two shops.
		waitFor(() -> rows(shops) == 10 && field(shops, 0, "name").equals("川味小厨"));
		((Spinner) nearby.findViewById(R.id.shop_list_range_spinner)).setSelection(0);
		waitFor(() -> rows(shops) == 2);
		assertEquals("广式煲仔饭", field(shops, 0, "name"));
		assertEquals("兰州拉面", field(shops, 1, "name"));

		// Refresh empties the list, leaves one footer and asks for location again; exactly one
		// network listener afterwards means the old one is not kept beside the new.
		click(nearby, R.id.shop_list_refresh_button);
		assertEquals(0, rows(shops));
		assertEquals(1, shops.getFooterViewsCount());
		waitFor(() -> locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 1);
		locations.simulateLocation(here);
		waitFor(() -> rows(shops) == 10 && field(shops, 0, "name").equals("老北京炸酱面"));
		// Destroying the screen must remove every location listener it registered.
		screen.destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsTakesOverOnceWhereNoPlaceIsFound() throws Exception {
		final ShadowLocationManager locations = locations(true);
		ActivityController<ShopList> screen = Robolectric.buildActivity(ShopList.class).setup();
		waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		// Both fixes have latitude 0, so PlaceGeocoder finds no place; they differ in longitude
		// and lie 4 s apart by elapsed realtime (4000000000 ns), and idle() lets each be handled
		// before the next.
		for (int fix = 0; fix < 2; fix++) {
			Location sea = new Location(LocationManager.NETWORK_PROVIDER);
			sea.setLongitude(fix);
			sea.setElapsedRealtimeNanos(fix * 4000000000L);
			locations.simulateLocation(sea);
			idle();
		}
		// After two placeless fixes exactly one GPS listener exists, not one per fix.
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		screen.destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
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
