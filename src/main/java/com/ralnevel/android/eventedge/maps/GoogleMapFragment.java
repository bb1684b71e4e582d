/*
 * Shows an event venue map with overlay images and pins, a category filter and location-based
 * actions. Once the map is ready, GetData queries MapDAO in the background, then clears the map,
 * draws ground overlays and markers, and fits the camera to the collected points. The category
 * loader builds a MultiChoiceDialog, and confirming a changed selection re-runs GetData with the
 * chosen category ids. Location runs through a settings check, a permission request and fused
 * updates. Each fix performs at most one pending action: centring on the user, or opening
 * directions to a tapped pin. handleIntentExtras must run before initCategory and the first
 * GetData load, because both read mapId and featureId.
 */
package com.ralnevel.android.eventedge.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.util.ArrayList;

public class GoogleMapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Passed to startResolutionForResult for the location-settings dialog and matched in
     * onActivityResult.
     */
    private final static int REQUEST_CHECK_SETTINGS = 1;

    private View view;
    private FloatingActionButton fabCategory;
    private TextView textCatCountBadge;

    private FloatingActionButton fabLocation;
    private GoogleMap googleMap = null;

    private int mapId;
    private int defaultMapPinId;
    private int featureId;
    private String mapTitle;

    /**
     * Replaced with a fresh builder in showAllLocations, so points from earlier loads never widen
     * the camera bounds.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    /**
     * Overlay centre points, used for the camera only when locationBound is empty.
     */
    private ArrayList<LatLng> centersBound = new ArrayList<LatLng>();
    /**
     * Overlay corner points plus every parsed pin coordinate; both lists are cleared at the start
     * of each GetData result.
     */
    private ArrayList<LatLng> locationBound = new ArrayList<LatLng>();

    private String overlayUrl;
    private String pinUrl;
    /**
     * Used as both the maximum width and the maximum height requested for pin images.
     */
    private int markerSize;

    /**
     * Set to null in onDestroy; GetData.onPostExecute checks it so nothing is drawn after the
     * fragment is destroyed.
     */
    private Activity activity;
    private CustomInfoWindowAdapter adapter;
    private MultiChoiceDialog multiChoiceDialog;
    private GetData getData;
    private int categoryCount;

    /**
     * Stays null until the user first confirms a category choice; sent as "catIds" to the pin
     * query and used as the dialog's initial selection.
     */
    private String selectedCatIds = null;
    /**
     * The marker whose tag equals defaultMapPinId, set in addMarkerToMap and cleared once its info
     * window has been shown.
     */
    private Marker defaultMarker = null;

    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private Location mCurrentLocation;
    /**
     * True while updates run or are expected after a permission or settings step; onResume
     * restarts updates only when it is true, and stopLocationUpdates does nothing when it is
     * false.
     */
    private boolean mRequestingLocationUpdates;

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.interactive_google_map_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads mapId, featureId and the default pin before initCategory and onMapReady use them.
        handleIntentExtras();

        activity = getActivity();
        // Image names from the database are appended to these base URLs when overlays and pins are
        // fetched.
        overlayUrl = UrlUtil.EE_BASE_URL + getString(R.string.url_map_overlay);
        pinUrl = UrlUtil.EE_BASE_URL + getString(R.string.url_map_pin_icon);
        init();
        findAllViews();
        initCategory();
        // Creates the client, callback and requests that startLocationUpdates relies on, so it
        // must run first.
        initForLocation();

        // Starts silently only when permission is already granted and location is on;
        // actionOnGetLocation is still 0, so the fixes only fill mCurrentLocation.
        if (checkPermissions() && NetworkUtil.isLocationServiceEnabled(activity)) {
            startLocationUpdates();
        }
    }

    /**
     * Keys that are missing leave the fields at their defaults of 0 or null; a defaultMapPinId of
     * 0 means no pin is opened.
     */
    private void handleIntentExtras() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("extra_feature_id"))
                featureId = bundle.getInt("extra_feature_id");
            if (bundle.containsKey("mapId"))
                mapId = bundle.getInt("mapId");
            if (bundle.containsKey("mapPinId"))
                defaultMapPinId = bundle.getInt("mapPinId");
            if (bundle.containsKey("mapTitle"))
                mapTitle = bundle.getString("mapTitle");
        }
    }

    private void init() {
        // The map is a child fragment of the inflated layout. getMapAsync later calls onMapReady,
        // and that starts the first pin load.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.map);
        mapFragment.getMapAsync(this);

        markerSize = getResources().getDimensionPixelSize(R.dimen.map_pin_size);
        // One adapter instance renders the info window for every marker.
        adapter = new CustomInfoWindowAdapter(getContext(), getLayoutInflater());
    }

    private void findAllViews() {
        fabCategory = (FloatingActionButton) view.findViewById(R.id.fabCategory);
        textCatCountBadge = (TextView) view.findViewById(R.id.textCatCountBadge);
        fabCategory.setOnClickListener(this);
        fabLocation = (FloatingActionButton) view.findViewById(R.id.fabLocation);
        fabLocation.setOnClickListener(this);
    }

    // Category code start

    private int LOADER_ID = 51;

    /**
     * Shows the category button only when the map has assigned categories. The loader id then
     * becomes mapId, and the fragment arguments, which hold the feature and map ids, are passed on
     * as loader args.
     */
    private void initCategory() {
        // Check any assigned category available
        categoryCount = MapDAO.getAssignedCategoryCount(featureId, mapId);
        if (categoryCount > 0) {
            fabCategory.setVisibility(View.VISIBLE);
            // use as loader id param
            LOADER_ID = mapId;
            loadCategories(getArguments()); // pass feature id and map id
        } else {
            fabCategory.setVisibility(View.GONE);
            textCatCountBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Uses initLoader the first time and restartLoader afterwards so that new args take effect.
     * forceLoad starts the query at once, and any exception is only logged.
     */
    public void loadCategories(Bundle bundle) {
        try {
            if (getLoaderManager().getLoader(LOADER_ID) == null)
                (getLoaderManager().initLoader(LOADER_ID, bundle, this)).forceLoad();
            else
                (getLoaderManager().restartLoader(LOADER_ID, bundle, this)).forceLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the bundle given to loadCategories.
        return MapDAO.getAssignedCategories(activity, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new dialog is built on every load: labels come from the "category_name" column and
        // values from "_id", preselected with the last confirmed selection.
        multiChoiceDialog = new MultiChoiceDialog(activity, data, "category_name", "_id",
                selectedCatIds);
        multiChoiceDialog.setTitle(getString(R.string.choose_category));
        showHideCatCountBadge();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The badge shows only for a partial selection. For example, with categoryCount 5, selecting 2
     * shows "2", while selecting 5 or 0 hides the badge.
     */
    private void showHideCatCountBadge() {
        int selectedCount = multiChoiceDialog.getSelectedCount();
        if (selectedCount != categoryCount && selectedCount != 0) {
            textCatCountBadge.setText(String.valueOf(selectedCount));
            textCatCountBadge.setVisibility(View.VISIBLE);
        } else
            textCatCountBadge.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.fabCategory:
            // The dialog exists only after onLoadFinished, so taps before the categories have
            // loaded do nothing.
            if (multiChoiceDialog == null)
                break;
            // Resets the dialog to the last confirmed selection before showing it.
            multiChoiceDialog.setSelectedCategories(selectedCatIds);
            multiChoiceDialog.show(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // reload map pins only when category selection changed
                    if (!multiChoiceDialog.getSelectionString().equals(selectedCatIds)) {
                        showHideCatCountBadge();
                        // Updated before GetData starts, so getBundleForMapPins sends the new ids
                        // to the background query.
                        selectedCatIds = multiChoiceDialog.getSelectionString();
                        (getData = new GetData()).execute();
                    }

                }

            });
            break;
        case R.id.fabLocation:
            // Sets the pending action before requesting, so the location callback centres the
            // camera once a fix arrives.
            actionOnGetLocation = ACTION_TO_MY_LOCATION;
            requestForLocation();
            break;

        default:
            break;
        }
    }

    // Category code ends

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // GetData.onPostExecute and the marker callbacks draw on this map, which is why the first
        // GetData starts only here.
        this.googleMap = googleMap;
        setupMap();
        (getData = new GetData()).execute(); // GetData AsyncTask
    }

    private void setupMap() {
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            // The blue location dot is shown only with coarse permission; the built-in location
            // button is hidden because fabLocation does that job.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            googleMap.setInfoWindowAdapter(adapter);
            googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
            // The marker listener returns false, so the map keeps its default marker behaviour of
            // opening the info window.
            googleMap.setOnMarkerClickListener(onMarkerClickListener);

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * catIds is null until the user confirms a category selection.
     */
    private Bundle getBundleForMapPins() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putInt("mapId", mapId);
        bundle.putString("catIds", selectedCatIds);

        return bundle;
    }

    public void shareMap() {
        // For non-custom sharing, the DAO text is wrapped in a formatted string together with
        // mapTitle.
        String message = CommonsDAO.getSharingText(49, String.valueOf(mapId));
        if (!CommonsDAO.isSharingTypeCustom())
            message = getString(R.string.social_share_venue_maps, mapTitle, message);

        if (googleMap != null) {
            final String finalText = message;
            // The snapshot arrives asynchronously. The bitmap is saved to a file, and its path
            // plus the message open the social post screen.
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_feature_id", featureId);
                    bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
                    bundle.putString("arg_message", finalText);
                    bundle.putString("arg_bitmap_path",
                            CommonUtil.saveImageInSdCard(bitmap, "default_share_image_name"));

                    startActivity(SocialStreamPostActivity.getSocialShareIntent(activity, bundle));
                }
            });
        }
    }

    /**
     * Runs both DAO queries off the UI thread and draws in onPostExecute. Every run clears the map
     * first, so a rerun replaces all overlays and markers.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {

        private Cursor locationVOs;
        private ArrayList<OverlayMapVO> overlayMaps;

        @Override
        protected Void doInBackground(Void... params) {
            overlayMaps = MapDAO.getOverlayMaps(EventEdgeApplication.EVENT_ID, mapId);
            locationVOs = MapDAO.getMapPinsWithCoordinates(getBundleForMapPins());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips drawing once onDestroy has cleared activity.
            if (activity == null)
                return;

            // Removes old markers and ground overlays, and empties both point lists so the camera
            // fits only the data just loaded.
            googleMap.clear();
            centersBound.clear();
            locationBound.clear();

            // Overlay bounds are recorded right away, even though their images arrive later. Pins
            // go next, so showAllLocations sees every point that was collected synchronously.
            setOverlays(overlayMaps);
            setLocations(locationVOs);
            showAllLocations();
        }

    }

    private void setOverlays(ArrayList<OverlayMapVO> overlayMaps) {
        try {
            if (overlayMaps == null || overlayMaps.size() < 1)
                return;

            int length = overlayMaps.size();

            for (int i = 0; i < length; i++) {
                final OverlayMapVO overlayMapVO = overlayMaps.get(i);
                // Centres are recorded even for overlays that have no bounds.
                if (overlayMapVO.getLatLngCenter() != null) {
                    centersBound.add(overlayMapVO.getLatLngCenter());
                }

                if (overlayMapVO.getNewarkBounds() != null) {
                    if (overlayMapVO.getNewarkBounds() != null) {
                        // Both corners are added so the fitted camera covers the whole overlay
                        // image.
                        locationBound.add(overlayMapVO.getNewarkBounds().northeast);
                        locationBound.add(overlayMapVO.getNewarkBounds().southwest);
                    }

                    if (!TextUtils.isEmpty(overlayMapVO.getImage())) {
                        // The image loads asynchronously and becomes a ground overlay stretched
                        // over the overlay's bounds when the bitmap arrives; load errors are
                        // ignored, and that overlay is then missing.
                        EventEdgeApplication.mImageLoader.get(overlayUrl + overlayMapVO.getImage(),
                                new ImageLoader.ImageListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }

                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                                        Bitmap bitmap = imageContainer.getBitmap();
                                        if (bitmap != null) {
                                            BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);

                                            GroundOverlayOptions add = new GroundOverlayOptions().image(image)
                                                    .positionFromBounds(overlayMapVO.getNewarkBounds());

                                            googleMap.addGroundOverlay(add);
                                        }
                                    }

                                }, 0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads column 0 as the pin id, 1 as "lat,lng" text and 3 as the pin image name. For example,
     * "40.7, -74.0" is split and trimmed to LatLng(40.7, -74.0). Empty text, a single value or
     * unparsable numbers skip the row.
     */
    private void setLocations(Cursor locationVOs) {

        if (locationVOs != null) {
            LatLng latLng;

            while (locationVOs.moveToNext()) {
                latLng = null;
                String coordinates = locationVOs.getString(1);
                if (!TextUtils.isEmpty(coordinates)) {

                    try {
                        String[] coord = coordinates.split(",");
                        if (coord.length > 1) {
                            latLng = new LatLng(Double.parseDouble(coord[0].trim()), Double
                                    .parseDouble(coord[1].trim()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (latLng != null) {
                        createMarker(locationVOs.getInt(0), latLng, locationVOs.getString(3));
                        locationBound.add(latLng);
                    }
                }
            }
        }
    }

    /**
     * Bounds to show all location
     */
    private void showAllLocations() {
        try {
            // A new builder is used so bounds from a previous load are not reused.
            bounds = new LatLngBounds.Builder();

            // defaultMarker is set here only if its marker's callback has already run; markers
            // whose icons arrive later are added after this method.
            if (defaultMarker != null) {
                bounds.include(defaultMarker.getPosition());
                // Jumps straight to the default pin with 100 px padding, then opens its info
                // window after a short delay.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
                showDefaultMapPin();
            } else {
                // Pins and overlay corners are preferred, and overlay centres are the fallback.
                // With no points at all, build() throws IllegalStateException, which is caught and
                // logged below.
                if (locationBound.size() > 0) {
                    for (int i = 0; i < locationBound.size(); i++)
                        bounds.include(locationBound.get(i));
                } else {
                    for (int i = 0; i < centersBound.size(); i++)
                        bounds.include(centersBound.get(i));
                }

                // The default pin is shown only after the fitting animation finishes; a cancelled
                // animation shows nothing.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100),
                        new GoogleMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                showDefaultMapPin();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending actions for the next location fix; 0 means none is pending.
     */
    private int ACTION_TO_MY_LOCATION = 1, ACTION_TO_GET_DIRECTION = 2;
    private int actionOnGetLocation = 0;
    /**
     * The pin whose directions wait for a location fix; goToDirection clears it after use.
     */
    private Marker directionMarker = null;

    /**
     * Uses the pin's image, fetched at markerSize, as the icon. A red default icon is used when
     * there is no image name, the load fails or a non-immediate response has no bitmap.
     */
    private void createMarker(final int mapPinId, LatLng latLng, String imageUrl) {
        if (latLng != null) {

            final MarkerOptions options = new MarkerOptions();
            options.position(latLng);

            if (!TextUtils.isEmpty(imageUrl)) {
                EventEdgeApplication.mImageLoader.get(pinUrl + imageUrl, new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        addMarkerToMap(options, mapPinId);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // An immediate response with a null bitmap only means the image is not
                        // cached yet; it is skipped because a later callback delivers the result.
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            BitmapDescriptor pin = BitmapDescriptorFactory.fromBitmap(bitmap);
                            options.icon(pin);
                            addMarkerToMap(options, mapPinId);
                        } else if (!isImmediate) {
                            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                            addMarkerToMap(options, mapPinId);
                        }
                    }
                }, markerSize, markerSize);
            } else {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                addMarkerToMap(options, mapPinId);
            }
        }
    }

    /**
     * The tag holds the pin id that infoWindowClickListener reads back to look up pin details.
     */
    private void addMarkerToMap(MarkerOptions options, int mapPinId) {
        Marker marker = googleMap.addMarker(options);
        marker.setTag(mapPinId);
        // A defaultMapPinId of 0 means no pin was requested, so no marker becomes the default.
        if (defaultMapPinId != 0 && mapPinId == defaultMapPinId)
            defaultMarker = marker;
    }

    /**
     * After a 250 ms delay, opens the info window and centres the default pin. Both fields are
     * then reset so later reloads, such as category changes, don't reopen it.
     */
    private void showDefaultMapPin() {
        if (defaultMarker != null)
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    defaultMarker.showInfoWindow();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(defaultMarker.getPosition()));
                    defaultMapPinId = 0;
                    defaultMarker = null;
                }
            }, 250);
    }

    // Info window click listener
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        public void onInfoWindowClick(Marker marker) {

            // Parses the tag set in addMarkerToMap back to the pin id.
            final MapPinDetailVO mapPinDetail = MapDAO.getMapPinDetail(Integer.parseInt(marker.getTag().toString()));

            // Branches on the feature the pin links to; pins with other feature ids do nothing
            // when their info window is tapped.
            switch (mapPinDetail.getFeatureId()) {
            case 8:// exhibitor
                // The exhibitor detail opens only if its row exists.
                if (ModuleUtil.checkDetailExist("event_exhibitors",
                        "exhibitor_id", mapPinDetail.getRowId(), featureId)) {

                    ModuleUtil.openDetail(activity, mapPinDetail.getFeatureId(), mapPinDetail.getRowId(), true);
                }
                break;

            case 1:// location

                // Opens the schedule sorted by mode 2 and filtered to this location, but only when
                // the location has agenda items.
                if (ScheduleDAO.getAgendaCountByLocId(mapPinDetail.getRowId()) > 0) {
                    Intent intent = new Intent(activity, ScheduleActivity.class);
                    intent.putExtra("agenda", true);
                    intent.putExtra("sortmode", 2);
                    intent.putExtra("ARG_LOCATION_ID", String.valueOf(mapPinDetail.getRowId()));
                    intent.putExtra("showBack", true);
                    startActivity(intent);
                }
                break;

            // Directions need the current position: a known fix is used at once, otherwise the
            // request is kept pending until the location callback calls goToDirection.
            case -1:
                actionOnGetLocation = ACTION_TO_GET_DIRECTION;
                directionMarker = marker;

                if (mCurrentLocation != null)
                    goToDirection();
                else
                    requestForLocation();
                break;

            default:
                break;
            }
        }
    };

    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        public boolean onMarkerClick(final Marker marker) {
            return false;
        }
    };

    @SuppressLint("MissingPermission")
    private View.OnClickListener mRequestPermissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestPermissions(
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                    REQUEST_PERMISSIONS_REQUEST_CODE);

        }
    };

    /**
     * Opens this app's system settings page. The flag is set so onResume starts updates if the
     * permission was granted there.
     */
    private View.OnClickListener mGotoSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mRequestingLocationUpdates = true;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.ralnevel.android.eventedge.mic2015", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GoogleMapFragment.this.startActivity(intent);
        }
    };

    /**
     * With permission, updates start after the settings check. Without it, the flag lets onResume
     * start updates once the permission is granted.
     */
    private void requestForLocation() {
        if (checkPermissions()) {
            startLocationUpdates();
        } else {
            mRequestingLocationUpdates = true;
            requestPermissions();
        }
    }

    /**
     * The callback and request are created before the settings request, which is built from
     * mLocationRequest.
     */
    private void initForLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mSettingsClient = LocationServices.getSettingsClient(activity);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    private void createLocationRequest() {
        // Requests high-accuracy fixes about every 10 s and accepts them no more often than every
        // 5 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        // Every fix is stored. A pending action runs once and is reset to 0, so later fixes only
        // refresh mCurrentLocation.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mCurrentLocation = locationResult.getLastLocation();
                if (actionOnGetLocation != 0 && mCurrentLocation != null) {
                    if (actionOnGetLocation == ACTION_TO_MY_LOCATION) {
                        if (ActivityCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            googleMap.setMyLocationEnabled(true);
                        }
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())));
                    } else if (actionOnGetLocation == ACTION_TO_GET_DIRECTION)
                        goToDirection();

                    actionOnGetLocation = 0;
                }

            }
        };
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    // Permission check
    private boolean checkPermissions() {
        // Only coarse location is checked and requested anywhere in this fragment.
        int permissionState = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // Activity lifecycle
    @Override
    public void onResume() {
        super.onResume();

        // Restarts the updates that onPause stopped, and also those that waited for a permission
        // or settings screen.
        if (mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mRequestingLocationUpdates stays true, so onResume can start the updates again.
        stopLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Updates start only after the device settings pass. RESOLUTION_REQUIRED shows the system
        // dialog, whose answer comes back through REQUEST_CHECK_SETTINGS.
        // SETTINGS_CHANGE_UNAVAILABLE shows a toast and clears the flag.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Other status codes fall through the switch without any action.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            String errorMessage = getString(R.string.error_location_setting);
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            mRequestingLocationUpdates = false;
                        }
                    }
                });
    }

    private void stopLocationUpdates() {
        // Nothing is removed when updates were never requested.
        if (!mRequestingLocationUpdates) {
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    private void requestPermissions() {
        // True after an earlier denial without "don't ask again", in which case a snackbar
        // explains the request before asking again.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            CommonUtil.showSnackbar(activity, getView(), getString(R.string.permission_rationale),
                    getString(R.string.alert_btn_ok), mRequestPermissionListener);
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            requestPermissions(
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        // Only a denial is handled here, with a snackbar linking to the app settings. An empty
        // result or a grant takes no action; updates start from onResume when the flag is set.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                CommonUtil.showSnackbar(activity, getView(),
                        getString(R.string.permission_denied_explanation),
                        getString(R.string.settings),
                        mGotoSettingsListener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer to the settings dialog: OK retries startLocationUpdates, which now passes the
        // check, and cancel clears the flag so onResume doesn't retry.
        switch (requestCode) {
        case REQUEST_CHECK_SETTINGS:
            switch (resultCode) {
            case Activity.RESULT_OK:
                startLocationUpdates();
                break;
            case Activity.RESULT_CANCELED:
                // Update location requesting status
                mRequestingLocationUpdates = false;
                break;
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running pin load, and clearing activity makes any onPostExecute that still
        // runs return early.
        if (getData != null) {
            getData.cancel(true);
            getData = null;
        }
        activity = null;
    }

    /**
     * Builds a directions query with daddr set to the marker position and saddr set to the current
     * fix, e.g. "daddr=40.1,-74.2&saddr=40.0,-74.0", and opens it in the in-app web view. Callers
     * run this only when mCurrentLocation is non-null.
     */
    private void goToDirection() {
        if (directionMarker != null) {
            String url = "https://maps.google.com/maps?daddr="
                    + directionMarker.getPosition().latitude + ","
                    + directionMarker.getPosition().longitude
                    + "&saddr="
                    + mCurrentLocation.getLatitude() + ","
                    + mCurrentLocation.getLongitude();
            startActivity(WebViewActivityNew.getIntent(activity, url, null, true));
            directionMarker = null;
        }
    }
}
