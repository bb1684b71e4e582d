/*
 * Builds the Google Maps info window for a marker by reusing one inflated layout and refilling it
 * on every call. The marker's tag is read as an integer id, the matching pin detail is fetched,
 * and its title, description, feature-dependent action label, outline tint and icon are applied.
 * getInfoWindow always returns the full view, so getInfoContents is not consulted. The icon is
 * loaded asynchronously through the application's shared Volley image loader, and the window is
 * re-shown when the bitmap arrives.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private final Context context;
	private String imageUrl;
	/**
	 * One view serves every marker, so render must reset each text and visibility it changes or
	 * values from the previous marker remain.
	 */
	private View mContents;

	CustomInfoWindowAdapter(Context context, LayoutInflater layoutInflater) {
		this.context = context;
		this.mContents = layoutInflater.inflate(R.layout.map_info_window, null);
		// Base path for pin icons; render appends each pin's icon name to it.
		imageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.url_map_popup_icon);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Maps draws the returned view as a snapshot, so the view is refilled on each request.
		render(marker);
		return mContents;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	private void render(final Marker marker) {
		final RoundedImageView ivPopup = (RoundedImageView) mContents.findViewById(R.id.ivPopup);
		CustomTextView titleView = (CustomTextView) mContents.findViewById(R.id.txtTitle);
		CustomTextView descView = (CustomTextView) mContents.findViewById(R.id.txtDesc);
		View mainContentView = mContents.findViewById(R.id.mainContent);
		TextView seeDetailView = (TextView) mContents.findViewById(R.id.txtSeeDetail);

		// The tag must be non-null and its string must parse as an integer, or this throws.
		MapPinDetailVO mapPinDetail = MapDAO.getMapPinDetail(Integer.parseInt(marker.getTag().toString()));

		titleView.setText(mapPinDetail.getTitle());

		if (!TextUtils.isEmpty(mapPinDetail.getDescription())) {
			descView.setText(mapPinDetail.getDescription());
			descView.setVisibility(View.VISIBLE);
		} else {
			descView.setVisibility(View.GONE);
		}

		// Reset first because the reused view may hold a hidden or relabelled link from the last
		// marker.
		seeDetailView.setVisibility(View.VISIBLE);
		seeDetailView.setText(R.string.see_details);
		// For example, feature 1 with 3 agenda items shows the sessions-count text in place of the
		// description, while 0 items hides both the description and the link.
		if (mapPinDetail.getFeatureId() == -1) {
			seeDetailView.setText(R.string.map_get_directions);
		} else if (mapPinDetail.getFeatureId() == 1) {
			int agendaCount = ScheduleDAO.getAgendaCountByLocId(mapPinDetail.getRowId());
			if (agendaCount > 0) {
				descView.setText(context.getString(R.string.sessions_count, agendaCount));
				descView.setVisibility(View.VISIBLE);
			} else {
				seeDetailView.setVisibility(View.GONE);
				descView.setVisibility(View.GONE);
			}
		} else if (mapPinDetail.getFeatureId() == 8) {
            if (!ModuleUtil.checkDetailExist("event_exhibitors", "exhibitor_id", mapPinDetail.getRowId(), mapPinDetail.getFeatureId())) {
            	seeDetailView.setVisibility(View.GONE);
            }
        } else {
			seeDetailView.setVisibility(View.GONE);
		}

		// Color.LTGRAY is passed as the fallback colour.
		int color = GraphicsUtil.parseColor(mapPinDetail.getOutlineColor(), Color.LTGRAY);

		DrawableCompat.setTint(mainContentView.getBackground(), color);

        // Placeholder first, so the previous marker's icon is not shown while this one loads.
        ivPopup.setImageResource(R.drawable.map_popup_img_default);
        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            	Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    ivPopup.setImageBitmap(bitmap);

					// Re-show the info window so the loaded image is drawn
					if (!isImmediate && marker != null && marker.isInfoWindowShown()) {
						marker.hideInfoWindow();
						marker.showInfoWindow();
					}
                }
            }

            // On error the placeholder image stays.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
		// Load image
		EventEdgeApplication.mImageLoader.get(imageUrl + mapPinDetail.getIcon(), imageListener);

	}
}
