package com.ralnevel.android.eventedge.cityguide;

import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivityTest;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityGuideActivityTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// the device is at the venue, in Lisbon
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted first so the guide can read the simulated fix at all.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.7681);
		here.setLongitude(-9.0940);
		// The fix carries the current time, as a live GPS reading would.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		// currentLocation is static and outlives a test, so it is cleared here; the test's wait
		// for it then only passes once this run's guide has stored a location.
		CityGuideActivity.currentLocation = null;
	}

	/**
	 * Checks that the intent names the expected activity class before building it, so a tap that
	 * opens the wrong screen fails here with both class names; setup carries the activity through
	 * its lifecycle to resumed.
	 */
	private static Activity open(Class<? extends Activity> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Waits until the label is shown, then scans the list's child rows for one whose texts contain
	 * the label followed by the "|" separator and clicks that row with its position and id,
	 * returning the intent the click starts; only rows present as children are searched, so a
	 * label beyond them ends in the AssertionError.
	 */
	private static Intent tapRow(final Activity screen, int listId, final String text) throws Exception {
		StandInRule.waitFor(text, () -> shown(screen).contains(text + "|"));
		final ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			final int row = i;
			if (StandInEvent.texts(list.getChildAt(i)).contains(text + "|")) {
				return StandInEvent.opens(screen, () -> list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row)));
			}
		}
		throw new AssertionError(text + " not listed");
	}

	@Test
	public void placesByCategoryFromYelpAndTheEventOnAListAndAMapAndOneOpensWithItsMapCallAndDirections() throws Exception {
		// tapTile gives the dashboard's "City guide" tile intent; the guide's categories are read
		// only after it has stored a location.
		final Activity guide = open(CityGuideActivity.class, InteractiveMapActivityTest.tapTile("City guide"));
		StandInRule.waitFor("the device's location", () -> CityGuideActivity.currentLocation != null);
		String categories = shown(guide);
		assertTrue(categories, categories.contains("Restaurants|") && categories.contains("Coffee|") && categories.contains("Partner hotels|"));

		// Yelp's restaurants near the device
		Activity restaurants = open(LocationListActivity.class, tapRow(guide, R.id.locationList, "Restaurants"));
		// The list fills asynchronously, so one of Yelp's names is awaited before a second is
		// checked and Ribeira Tasca is checked to be absent.
		StandInRule.waitFor("Yelp's places", () -> shown(restaurants).contains("Casa Oriente|"));
		assertTrue(shown(restaurants).contains("Bica do Rio|"));
		assertFalse(shown(restaurants).contains("Ribeira Tasca|"));

		// a search: Yelp's businesses by the term, and the event's places by name
		Intent search = StandInEvent.opens(guide, () -> ((EditText) guide.findViewById(R.id.et_search)).setText("coffee"));
		Activity coffee = open(LocationListActivity.class, search);
		StandInRule.waitFor("Yelp's coffee", () -> shown(coffee).contains("Grao Cafe|") && shown(coffee).contains("Torra Coffee Roasters|"));

		// the event's own hotels, one opened
		Activity hotels = open(LocationListActivity.class, tapRow(guide, R.id.locationList, "Partner hotels"));
		final Activity hotel = open(LocationDetailActivity.class, tapRow(hotels, R.id.locationListView, "Hotel Tejo Park"));
		String details = shown(hotel);
		// The description holds two paragraphs joined by a blank line, so "\n\n" sits inside one
		// shown text.
		assertTrue(details, details.contains("Hotel Tejo Park|") && details.contains("Rua do Bojador 15|")
				&& details.contains("Five minutes from the venue\n\nSummit rate with the code SUMMIT.|"));
		// A one-element array lets the getMapAsync lambda hand the map out; the fragment is asked
		// again on each poll until the callback has run.
		final GoogleMap[] map = new GoogleMap[1];
		StandInRule.waitFor("the place's map", () -> {
			((SupportMapFragment) ((LocationDetailActivity) hotel).getSupportFragmentManager().findFragmentById(R.id.map_content))
					.getMapAsync(ready -> map[0] = ready);
			return map[0] != null;
		});
		// The detail map is centred on the hotel; latitude 38.7660 is the same point the
		// directions URL below gives as daddr 38.766.
		assertEquals(38.7660, map[0].getCameraPosition().target.latitude, 1e-6);
		Intent call = StandInEvent.opens(hotel, () -> hotel.findViewById(R.id.btnAreaGuideCall).performClick());
		// ACTION_DIAL opens the dialler with the number filled in rather than placing the call.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+351210000101", call.getDataString());
		Intent directions = StandInEvent.opens(hotel, () -> hotel.findViewById(R.id.btnDirection).performClick());
		assertEquals(WebViewActivityNew.class.getName(), directions.getComponent().getClassName());
		// saddr is the simulated fix 38.7681,-9.0940, printed as 38.7681,-9.094, and daddr is the
		// hotel; the URL reaches the web view through the extra_url extra.
		assertEquals("https://maps.google.com/maps?daddr=38.766,-9.096&saddr=38.7681,-9.094", directions.getStringExtra("extra_url"));

		// the map tab: Yelp's restaurants around and the event's hotels as pins; an info window opens its place
		((ViewPager) guide.findViewById(R.id.tabviewpager)).setCurrentItem(1);
		final GoogleMap[] guideMap = new GoogleMap[1];
		StandInRule.waitFor("the guide's map", () -> {
			// The map fragment is nested in the tab's child fragment manager, so each attached
			// fragment is first checked for being the map tab.
			for (android.support.v4.app.Fragment tab : ((CityGuideActivity) guide).getSupportFragmentManager().getFragments()) {
				if (tab instanceof CityGuideMapFragment) {
					((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> guideMap[0] = ready);
				}
			}
			return guideMap[0] != null;
		});
		final View mapView = guide.findViewById(R.id.map);
		final LatLng bica = new LatLng(38.7695, -9.0925);
		// Earlier screens were already started from the guide; clearing them means the peek below
		// only sees an intent started by the pin or its info window.
		shadowOf(guide).clearNextStartedActivities();
		// Each attempt taps just above the pin's anchor to select the marker, then re-projects the
		// point because a marker click may move the camera, and taps 31 pixels above the pin where
		// the info window sits; it repeats until an activity is started.
		StandInRule.waitFor("Bica do Rio's pin", () -> {
			Point pin = guideMap[0].getProjection().toScreenLocation(bica);
			InteractiveMapActivityTest.tap(mapView, pin.x, pin.y - 10);
			pin = guideMap[0].getProjection().toScreenLocation(bica);
			InteractiveMapActivityTest.tap(mapView, pin.x, pin.y - 31);
			return shadowOf(guide).peekNextStartedActivity() != null;
		});
		Intent place = shadowOf(guide).getNextStartedActivity();
		// The place travels to its screen as a serialized LocationVO under "locationVO".
		assertEquals("Bica do Rio", ((LocationVO) place.getSerializableExtra("locationVO")).getName());
	}
}
