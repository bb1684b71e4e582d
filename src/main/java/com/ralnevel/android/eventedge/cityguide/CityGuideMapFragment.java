/*
 * Shows city guide locations as markers on a Google Map and fetches them again whenever the camera
 * moves. Once the map is ready, setupMap attaches the listeners and moves the camera to a forced
 * event position or to the device's location. Each camera change, except the one right after a
 * marker tap, starts FetchLocationTask, which queries YelpFusionApi around the visible area, adds
 * custom locations from CityGuideDAO, redraws the markers and replaces the shared list. The info
 * window adapter and the info-window click listener find a marker's LocationVO by matching against
 * that list. A local broadcast, listened for only between onResume and onPause, either recenters
 * the map or fetches again with a new category.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityGuideMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
	   
    /**
     * Stays null until onMapReady assigns it, and setupMap checks it before use.
     */
    private GoogleMap googleMap = null;
    /**
     * Locations behind the markers now on the map. It is null until the first fetch finishes and
     * is replaced only after the new markers are drawn.
     */
    private ArrayList<LocationVO> list;
    private CustomInfoWindowAdapter adapter;
    /**
     * Set by marker and info-window taps so that the next camera change skips one fetch. That
     * camera change clears it again.
     */
    private boolean isMarkerClick;
    private CityGuideActivity activity;
    private String categoryName;
    private String customCategoryIds;
    private View layoutProgress;

    private HashMap<String, String> cityGuideSettingsMap;

    /**
     * Joins the category ids with commas. For ids 3 and 7 the loop builds "3,7," and the trim
     * gives "3,7". A null or empty list returns "".
     */
    public String getCategoryIds(ArrayList<CategoryVO> categoryList){
    	String id = "";
    	if (categoryList != null && categoryList.size() > 0) {
    		for(int i=0; i<categoryList.size(); i++) {
    			id = id + categoryList.get(i).getId() + ",";
    		}
    	}

    	if (id.endsWith(",")) {
    		id = id.substring(0, id.length() - 1);
    	}
    	return id;
    }

    /**
     * A single inflated view is reused for every marker. Because getInfoWindow returns null, the
     * map draws its default frame around whatever getInfoContents returns.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	    
	    private View mContents = null;
    	private Bundle savedInstanceState;
	    
	    CustomInfoWindowAdapter(Bundle savedInstanceState){
	    	this.savedInstanceState = savedInstanceState;
	    	mContents = getLayoutInflater(savedInstanceState).inflate(R.layout.cityguide_marker_popup, null);
	    }
	    
	    @Override
		public View getInfoContents(Marker marker) {
	    	render(marker, mContents);
	    	return mContents;
	    }
	    
	    private void render(final Marker marker, View view) {
	    	final NetworkImageView locationImage = (NetworkImageView) view.findViewById(R.id.ivLocImage);
	    	final NetworkImageView ratingImage = (NetworkImageView) view.findViewById(R.id.ivLocRating);
	    	CustomTextView title = (CustomTextView) view.findViewById(R.id.txt_title);
	    	CustomTextView subTitle = (CustomTextView) view.findViewById(R.id.txt_subtitle);
	    	// If no LocationVO matches, the reused view keeps whatever it showed last.
	    	final LocationVO locationVO = getLocationVOOfMarker(marker);
	    	if (locationVO != null) {
	    		title.setText(marker.getTitle());
				subTitle.setText(marker.getSnippet());

				locationImage.setDefaultImageResId(R.drawable.icon_city_guide);

	    		if (locationVO.getPhotoURL() != null) {
	    		  // Yelp locations store a full URL. Custom locations store a path, which is
	    		  // joined to the base URL and the place_img_url string.
	    		  final String photoURL = locationVO.isInYelp() ? locationVO.getPhotoURL()
	    				  : UrlUtil.EE_BASE_URL + getString(R.string.place_img_url) + locationVO.getPhotoURL();
	    	   	  EventEdgeApplication.mImageLoader.get(photoURL, new ImageLoader.ImageListener() {
	    		  @Override
				  public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
	    			if (response != null) {
	    		   	  if (response.getBitmap() != null) {
	    		   	    locationImage.setImageUrl(photoURL, EventEdgeApplication.mImageLoader);
	    		   	    // An info window is drawn as a snapshot. When the bitmap arrives later
	    		   	    // (not immediate) and the window is still open, showInfoWindow renders it
	    		   	    // again with the image.
	    		   	    if (!isImmediate && marker.isInfoWindowShown()) {
	    		   	      marker.showInfoWindow();
	    		   	    }
	    		      }  
	    		    }
				  }

				  @Override
				  public void onErrorResponse(VolleyError error) {
					
				  }
			    });
	    	   } else {
	    	   	  // A null URL shows the default image instead of the previous marker's photo.
	    	   	  locationImage.setImageUrl(null, EventEdgeApplication.mImageLoader);
	    	   }
	    		// A rating id of zero or less means no rating. The image is then cleared so an
	    		// earlier marker's rating does not remain.
	    		if(locationVO.getRatingDrawableId() > 0){
	    			Drawable ratingdrawabale = getResources().getDrawable(locationVO.getRatingDrawableId());
		 			ratingImage.setImageDrawable(ratingdrawabale);
	    		} else {
	    			ratingImage.setImageDrawable(null);
	    		}
	    	}
	    }

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
    
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		 public void onInfoWindowClick(Marker marker) {
			LocationVO vo = getLocationVOOfMarker(marker);
			// Set so that a camera change caused by this tap does not start a fetch.
			isMarkerClick = true;
			Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
			intent.putExtra("locationVO", vo);
			intent.putExtra("LocationList", true);
			startActivity(intent);
			// vo is null when no location matched. The custom-location event is then logged, and a
			// null extra is passed.
			if(vo != null && vo.isInYelp()){
				HashMap<String, String> eventParams =  new HashMap<String, String>();
				eventParams.put("from", "map");
				AnalyticsUtil.logEvent("AgYelpLocDetail", eventParams);
				FlurryAgent.logEvent("AgYelpLocDetail", eventParams);
			}else{
				HashMap<String, String> eventParams =  new HashMap<String, String>();
				eventParams.put("from", "map");
				AnalyticsUtil.logEvent("AgCustomLocDetail", eventParams);
				FlurryAgent.logEvent("AgCustomLocDetail", eventParams);
			}
		 }
	};
	
	private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			
			isMarkerClick = true;
			// Returning false keeps the default behaviour: the map centers on the marker and opens
			// its info window. That centering fires the camera change which isMarkerClick
			// suppresses.
			return false;
		}
	};
	
	private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
		    // Both values are refreshed before the task starts. customCategoryIds is read later by
		    // parseYelpResponse on the background thread.
		    categoryName = ((CityGuideActivity) getActivity()).getCategoryName();
		    customCategoryIds = getCategoryIds(CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.CUSTOM_ONLY));
		    if(!isMarkerClick){
				new FetchLocationTask(categoryName, googleMap).execute();
			}else{
				isMarkerClick = false;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View mView = inflater.inflate(R.layout.cityguide_map_fragment, null);
		layoutProgress = mView.findViewById(R.id.layoutProgress);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (CityGuideActivity) getActivity();

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, which calls setupMap.
		mapFragment.getMapAsync(this);

		AnalyticsUtil.logEvent("AgMap");
		FlurryAgent.logEvent("AgMap");
		// Created here so it exists when setupMap installs it on the map.
		adapter = new CustomInfoWindowAdapter(savedInstanceState);
		cityGuideSettingsMap = CityGuideActivity.cityGuideSettingsMap;
    }
	
	private void addYelpLocationToMap(ArrayList<LocationVO> list){
		// Clearing first means each fetch replaces the markers instead of adding to them.
		googleMap.clear();
		MarkerOptions markerOptions;
		BitmapDescriptor bmd;
		int count =list.size();
		for(int i=0;i<count;i++){
			// Yelp places get red markers; custom locations get azure.
			float bmdColor = BitmapDescriptorFactory.HUE_RED;
			LocationVO vo = list.get(i);
			if(!vo.isInYelp()){
				bmdColor = BitmapDescriptorFactory.HUE_AZURE;
			}
			bmd = BitmapDescriptorFactory.defaultMarker(bmdColor);
			markerOptions= new MarkerOptions()
	        .position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()))
	        .title(list.get(i).getName())
	        .snippet(list.get(i).getCategories())
	        .icon(bmd);
			googleMap.addMarker(markerOptions);
		}
	}
	
	/**
	 * Matches on a case-insensitive name and an exact position. When two entries share both, the
	 * first one wins.
	 */
	private LocationVO getLocationVOOfMarker(Marker marker){
		for(int i=0;i<list.size();i++){
			if(list.get(i).getName().equalsIgnoreCase(marker.getTitle())
					&& new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()).equals(marker.getPosition())){
				return list.get(i);
			}
		}
		return null;
	}
	
	private ArrayList<LocationVO> parseYelpResponse(String json){
		ArrayList<LocationVO> list = new ArrayList<LocationVO>();
		// A null response, or one containing "error" anywhere, adds no Yelp entries. Custom
		// locations are still appended, so the result is never null.
		if(json != null && !json.contains("error")){
		    try {
			    JSONObject jsonObj = new JSONObject(json);
			    JSONArray jsonArray = jsonObj.getJSONArray("businesses");
			    for(int i=0;i<jsonArray.length();i++){
				  list.add(LocationListActivity.parseYelpLocationJson(jsonArray.getJSONObject(i)));
			    }
		    } catch (JSONException e) {
			    e.printStackTrace();
		    }
		}
		
		// Custom event locations for the current custom categories follow the Yelp ones.
		ArrayList<LocationVO> clist = CityGuideDAO.getEventLocations(customCategoryIds); 
		if(clist != null && clist.size() > 0){
			list.addAll(clist);
		}
		
		return list;
	}
	
	/**
	 * Map geometry is read on the UI thread in onPreExecute, the network call runs in
	 * doInBackground, and markers are drawn in onPostExecute.
	 */
	private class FetchLocationTask extends AsyncTask<Void, Void, String>{

		private String categoryName;
		private GoogleMap googleMap;
		private ArrayList<LocationVO> _list;
		private int radius;
		private LatLng centerLatLng;
		
		FetchLocationTask(String categoryName, GoogleMap googleMap){
			this.categoryName = categoryName;
			this.googleMap = googleMap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			layoutProgress.setVisibility(View.VISIBLE);

			centerLatLng = googleMap.getCameraPosition().target;
			VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
			LatLng farRight = visibleRegion.farRight;
			LatLng farLeft = visibleRegion.farLeft;
			float distanceWidth[] = new float[1];
			Location.distanceBetween(farLeft.latitude, farLeft.longitude, farRight.latitude, farRight.longitude, distanceWidth);
			// The cast binds before the division. A far edge 3001.7 m wide becomes 3001, and
			// halving gives a search radius of 1500 m.
			radius = (int)distanceWidth[0]/2;
			//fetch location within the radius
		}

		@Override
		protected String doInBackground(Void... params) {
			// Any exception leaves _list null, so onPostExecute keeps the existing markers and
			// list.
			try {
				String finalJson = YelpFusionApi.searchByMapBounds(categoryName, centerLatLng, radius);
				_list = parseYelpResponse(finalJson);
			} catch (Exception e) {
			  e.printStackTrace();
			}
			// The result is unused; the locations reach onPostExecute through _list.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			layoutProgress.setVisibility(View.GONE);

			if(_list != null){
			   addYelpLocationToMap(_list);
			   // Assigned right after the markers are drawn so that marker lookups match what is
			   // shown.
			   list = _list;
			}
		}
	}

	private void setDefaultLocation(){
		try {
			// A forced location uses the event coordinates with a zoom of at least 14. A
			// ZOOM_LEVEL of "12" becomes 14, and "16" stays 16. A missing or non-numeric
			// ZOOM_LEVEL throws, is caught below, and leaves the camera where it is.
			if (CityGuideDAO.isForceLocation()) {
				if (cityGuideSettingsMap != null && cityGuideSettingsMap.get("event_latitude") != null && cityGuideSettingsMap.get("event_longitude") != null) {
					float zoomLevel = Float.parseFloat(cityGuideSettingsMap.get("ZOOM_LEVEL"));
					if (zoomLevel < 14.0f) {
						zoomLevel = 14.0f;
					}
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(cityGuideSettingsMap.get("event_latitude")), Double.parseDouble(cityGuideSettingsMap.get("event_longitude"))), zoomLevel));
				}
			}
			else {
				// Otherwise the map moves to the device's location at zoom 14, or does not move if
				// that location is unknown.
				if (CityGuideActivity.currentLocation != null) {
					LatLng currentLocation = new LatLng(CityGuideActivity.currentLocation.getLatitude(), CityGuideActivity.currentLocation.getLongitude());
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 14.0f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap = map;
		setupMap();
	}

	@Override
	public void onMapLoaded() {

	}

	private void setupMap() {
		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			// The my-location layer is turned on only when coarse location permission is granted.
			if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				googleMap.setMyLocationEnabled(true);
			}
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.setOnMapLoadedCallback(this);
			googleMap.setInfoWindowAdapter(adapter);
			googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
			googleMap.setOnMarkerClickListener(onMarkerClickListener);
			// The camera moves started below fire this listener, which starts the first fetch.
			googleMap.setOnCameraChangeListener(onCameraChangeListener);

			// Zooms in by 10 levels before setDefaultLocation may animate to a chosen position.
			googleMap.animateCamera(CameraUpdateFactory.zoomBy(10));

			setDefaultLocation();
		}
	}
    
    /**
     * Broadcast receiver
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			// validation
			if (extras == null) {
				return;
			}
			// An "update_location" key only recenters the map. Any other extras are treated as a
			// category change and fetched at once. The next camera change reads the category from
			// the activity again.
			if (extras.containsKey("update_location")) {
				setDefaultLocation();
			} else {
				categoryName = extras.getString("yelpcategoryvalue");
				new FetchLocationTask(categoryName, googleMap).execute();
			}
		}
	};
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The receiver is registered only while the fragment is resumed, so broadcasts sent while
    	// paused are not received.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Listens only for the category-change action string.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("CityGuideActivity.CHANGE_CATEGORY_ACTION"));
    }
}
