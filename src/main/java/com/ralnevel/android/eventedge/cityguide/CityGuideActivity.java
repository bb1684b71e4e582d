/*
 * Hosts the area guide as two tabs, the category list and the map, and feeds them location and
 * Yelp-category changes. The current location lives in a public static field: if CityGuideDAO
 * reports forced location it is read from the DAO once, otherwise a Google Play services client is
 * built in onCreate, connected in onStart and disconnected in onStop. When it connects, the client
 * checks location permission, reads the last known location, starts periodic updates and checks
 * that location services are on. Changes go out as local broadcasts on CHANGE_CATEGORY_ACTION,
 * both for the first location fix and for each Yelp category picked from the filter popup, which
 * is opened from a button shown only on the map tab.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class CityGuideActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Static, so the "AgNum" event is logged once per process, not once per activity creation.
	 */
	private static boolean trackCityGuide = true;

	private final static int REQUEST_LOCATION_PERMISSION = 15001;

	/**
	 * Static, so a value set by one instance is still there for the next; setCurrentLocation
	 * broadcasts only while it is null.
	 */
	public static Location currentLocation;

	private View view;

	private SortingPopup categoryPopupWindow;

	private ArrayList<CategoryVO> yelpCategoryList;

	/**
	 * Index into yelpCategoryList; starts at 0, changes on each popup pick, and is passed to the
	 * popup so the current choice is marked.
	 */
	private int currentCategoryPosition;

	public static final String CHANGE_CATEGORY_ACTION = "CityGuideActivity.CHANGE_CATEGORY_ACTION";

	/**
	 * Static and package-visible, so it holds the last map loaded by any instance; refilled in
	 * init.
	 */
	static HashMap<String, String> cityGuideSettingsMap;

	// Request code to use when launching the resolution activity
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() only schedules the close, so the setup below still runs after redirecting to
		// the dashboard.
		if (getIntent().getBooleanExtra("IsLocationDetailActivity", false)) {
			Intent intent = new Intent(this, DashBoardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("sync", false);
			startActivity(intent);
			finish();
		}
		// The inflated view is kept because findAllViews looks up the pager and tabs inside it.
		this.view = inflater.inflate(R.layout.cityguide_temp, getMiddleContent());

		setHomeButton();
		// Order matters: init loads yelpCategoryList before the page listener can read it, and
		// checkForForceLocation builds the client before onStart connects it.
		init();
		findAllViews();
		setListeners();
		startFlipping();
		initCategoryPopUpWindow();
		checkForForceLocation();

		if (trackCityGuide) {
			// Flurry analytics event.
			FlurryAgent.logEvent("AgNum");
			AnalyticsUtil.logEvent("AgNum");
			trackCityGuide = false;
		}
	}

	private void checkForForceLocation() {
		// With forced location no client is built, so onStart, onActivityResult and onStop all
		// skip their client work through their null checks.
		boolean forceLocation = CityGuideDAO.isForceLocation();
		if (!forceLocation) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		} else {
			currentLocation = CityGuideDAO.getCurrentLocation();
		}
	}

	private void findAllViews() {

		CustomViewPager viewpager = (CustomViewPager) view.findViewById(R.id.tabviewpager);

		PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// Set theme color
		GraphicsUtil.setThemeColor(pagerSlidingTabStrip);
		pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Position 1 is the map tab, since the adapter adds the map fragment second; the
				// filter button appears only when Yelp categories exist.
				if (position == 1) {
					if (yelpCategoryList.size() > 0) {
						rightActionBtn1.setVisibility(View.VISIBLE);
					}

					// Flurry analytics event.
					AnalyticsUtil.logEvent("AgMap");
					FlurryAgent.logEvent("AgMap");

				} else {
					rightActionBtn1.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// The adapter creates both fragments up front, list first and map second.
		viewpager.setAdapter(new ViewpagerAdapter());
		viewpager.setPageMargin(0);
		pagerSlidingTabStrip.setViewPager(viewpager);

	}

	private void setListeners() {

		// The right-hand text opens the same popup as the right action button.
		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCategoryPopUpWindow();
			}
		});
	}

	private void showCategoryPopUpWindow() {
		// The popup is anchored to the filter button and given the current index so the last pick
		// is shown.
		categoryPopupWindow.showPopup(rightActionBtn1, currentCategoryPosition);
	}

	private void init() {
		setModuleNameByFeature(10);
		cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();
		yelpCategoryList = CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);
		if (yelpCategoryList != null && yelpCategoryList.size() > 0) {
			// The icon is set only when Yelp categories exist, but the button stays hidden until
			// the map tab is selected.
			setRightActionBtn1Resource(R.drawable.ic_filter_list, R.drawable.ic_filter_list_black);
		}
		rightActionBtn1.setVisibility(View.GONE);
	}

	private void initCategoryPopUpWindow() {
		// Built once per instance; the list is reloaded here and replaces the one read in init.
		if (categoryPopupWindow == null) {
			yelpCategoryList = CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);

			ArrayList<String> yelpCategories = new ArrayList<String>();
			// Names are added in list order, so a popup position indexes yelpCategoryList
			// directly.
			for (int i = 0; i < yelpCategoryList.size(); i++) {
				yelpCategories.add(yelpCategoryList.get(i).getCategoryName());
			}

			categoryPopupWindow = new SortingPopup(this, yelpCategories);

			categoryPopupWindow.getSortingListview().setOnItemClickListener(popUpItemClickListener);
			// 250 dp is converted to pixels for the popup width on this device.
			categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250f, this));
		}
	}

	private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long id) {
			// position maps straight into yelpCategoryList because the popup was built from its
			// names in the same order.
			CategoryVO category = yelpCategoryList.get(position);
			currentCategoryPosition = position;
			// The chosen category value is also kept on the button's tag.
			rightActionBtn1.setTag(category.getCategoryValue());
			categoryPopupWindow.hidePopup();
			Intent intent = new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("yelpcategoryname", category.getCategoryName());
			intent.putExtra("yelpcategoryvalue", category.getCategoryValue());
			// Sent through LocalBroadcastManager, so only receivers in this app registered for
			// CHANGE_CATEGORY_ACTION get the name and value.
			LocalBroadcastManager.getInstance(CityGuideActivity.this).sendBroadcast(intent);
		}
	};

	public String getCategoryName() {
		// Returns the category value, not the display name, of the current pick, and an empty
		// string when there are no Yelp categories.
		if (yelpCategoryList != null && yelpCategoryList.size() > 0) {
			return yelpCategoryList.get(currentCategoryPosition).getCategoryValue();
		} else {
			return "";
		}
	}

	private class ViewpagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragmentArrayList;

		ViewpagerAdapter() {
			super(getSupportFragmentManager());
			this.fragmentArrayList = new ArrayList<Fragment>();
			this.fragmentArrayList.add(new CitiGuideListFragment());
			this.fragmentArrayList.add(new CityGuideMapFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentArrayList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentArrayList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 is the location list tab; any other position gets the map title.
			return position == 0 ? getString(R.string.tab_location) : getString(R.string.tab_map);
		}
	}

	@Override
	public void onLeftActionButton1Click() {}

	@Override
	public void onLeftActionButton2Click() {}

	@Override
	public void onRightActionButton1Click() {
		showCategoryPopUpWindow();
	}

	@Override
	public void onRightActionButton2Click() {}

	@Override
	public void onImageDownload(int imageId) {
		super.onImageDownload(imageId);
	}

	protected boolean checkLocationPermission(Context context) {
		// Only coarse location is checked.
		return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true only when permission is already granted; otherwise the request is asynchronous
	 * and a grant later reaches requestLocation through onRequestPermissionsResult.
	 */
	private boolean assertLocationPermission() {
		boolean hasPermission = false;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request the permission. The result will be received in
			// onRequestPermissionResult().
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Provide an additional rationale to the user if the
				// permission was not granted and the user would benefit from
				// additional context for the use of the permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder.setTitle(R.string.permission_required_title).setMessage(R.string.cityguide_location_permission_required_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// The rationale dialog cannot be cancelled, so the permission
								// request is made only once the user presses OK.
								ActivityCompat.requestPermissions(CityGuideActivity.this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
							}
						}).setCancelable(false).create();
				dialog.show();
			} else {
				// Request for permission directly.
				// REQUEST_LOCATION_PERMISSION is an
				// app-defined int constant
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
			}
		} else {
			hasPermission = true;
		}

		return hasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// Request for location permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestLocation();
			} else {
				// Permission request was denied.
				// Show user a warning.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					AlertDialog.Builder rebuilder = new AlertDialog.Builder(this);
					AlertDialog redialog = rebuilder
							.setTitle(R.string.permission_denied_title)
							.setMessage(
									getString(R.string.cityguide_location_permission_denied_message)
											+ getString(R.string.permission_grant_howto_hint, getString(R.string.app_name))).setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int i) {
								}

							}).setCancelable(false).create();
					redialog.show();
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Location is requested only when permission is already held; otherwise the permission
		// result takes over.
		if (assertLocationPermission()) {
			requestLocation();
			checkLocationEnabled();
		}
	}

	public void setCurrentLocation(Location location) {
		// if this is first time retrieving location
		if (currentLocation == null) {
			// Inform Fragment about the dynamic location to show the nearby
			// location in map.
			Intent intent = new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("update_location", true);
			LocalBroadcastManager.getInstance(CityGuideActivity.this).sendBroadcast(intent);
		}

		// LocalBroadcastManager.sendBroadcast delivers later on the main thread, so receivers see
		// this new value when they handle the broadcast.
		currentLocation = location;
	}

	@Override
	public void onConnectionSuspended(int i) {}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			setCurrentLocation(location);
		}
	};

	private void checkLocationEnabled() {
		// When location services are off, the user can open the system location settings or
		// cancel; the dialog cannot be dismissed otherwise.
		if (!NetworkUtil.isLocationServiceEnabled(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.location_enable_required).setCancelable(false).setPositiveButton(R.string.alert_enable_now, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// Get user's last location and start listening for updates
	private void requestLocation() {
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The last location can be null when the device has no recent fix; the update request
		// below still runs so a location arrives later.
		Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (location != null) {
			setCurrentLocation(location);
		}
		startLocationUpdates();
	}

	// Request periodic location updates with balanced power accuracy.
	protected void startLocationUpdates() {
		// Balanced power accuracy with a 10 000 ms interval, and updates accepted as often as
		// every 5 000 ms.
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setInterval(10 * 1000);
		mLocationRequest.setFastestInterval(5 * 1000);
		// Permission is checked again here because this method is protected and can be called on
		// its own.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connects only when a client was built (forced location is off) and Play services are
		// usable; otherwise an error dialog may be shown instead.
		if (mGoogleApiClient != null && isGooglePlayServicesAvailable()) {
			mGoogleApiClient.connect();
		}
	}

	private boolean isGooglePlayServicesAvailable() {
		// Check that Google Play services is available
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		} else {
			// The dialog is started with request code 9000, so its outcome returns to
			// onActivityResult, which retries the connection.
			availability.showErrorDialogFragment(this, resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);

			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CONNECTION_FAILURE_RESOLUTION_REQUEST:
				// A successful resolution retries the connection, which again leads to onConnected
				// if it succeeds.
				if (resultCode == Activity.RESULT_OK && mGoogleApiClient != null) {
					mGoogleApiClient.connect();
				}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The exception is caught because removing updates can fail, e.g. when the client never
		// connected.
		try {
			if (mGoogleApiClient != null) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
				mGoogleApiClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
