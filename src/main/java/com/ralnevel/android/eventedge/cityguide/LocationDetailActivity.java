/*
 * Shows the details of one city-guide place, passed in the launching intent as a serialized
 * LocationVO. It offers buttons for directions, the place's web page and dialing, and embeds a map
 * fragment. onCreate inflates the layout into the base activity's middle area, then reads extras,
 * looks up views and attaches listeners in that order, because each step uses fields the one
 * before it fills. loadUI branches on isInYelp to choose how the photo URL is built and whether
 * the rating and review count appear. The share button hands a message and a saved copy of the
 * loaded photo to the social-stream post screen.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

public class LocationDetailActivity extends BaseActivity {
	/**
	 * Filled from the "locationVO" extra; when that extra is absent it stays null and loadUI is
	 * skipped.
	 */
	public LocationVO locationVO;

	/**
	 * Builds a Google Maps directions URL with the place as destination, shown in the in-app web
	 * view.
	 */
	private View.OnClickListener directionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String strCurrentLoc = "";
			// The saddr start point is appended only when CityGuideActivity has a current
			// location; with none, a place at 40.1,-74.2 gives just "daddr=40.1,-74.2".
			if (CityGuideActivity.currentLocation != null) {
				strCurrentLoc = "&saddr="
						+ CityGuideActivity.currentLocation.getLatitude()
						+ "," + CityGuideActivity.currentLocation.getLongitude();
			}
			startActivity(WebViewActivityNew.getIntent(LocationDetailActivity.this,
					"https://maps.google.com/maps?daddr="
							+ locationVO.getLatitude() + ","
							+ locationVO.getLongitude() + strCurrentLoc,
					locationVO.getName(),
					true));
		}
	};

	private View.OnClickListener yelpPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// An empty or null page URL shows a "no info" toast instead of opening the web view.
			if (!TextUtils.isEmpty(locationVO.getPageURL())) {
				startActivity(WebViewActivityNew.getIntent(
						LocationDetailActivity.this, locationVO.getPageURL(),
						locationVO.getName(), true));
			} else {
				CommonUtil.showToast(LocationDetailActivity.this,
						getString(R.string.noinfo));
			}
		}
	};

	private View.OnClickListener callPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// The stored phone value is parsed directly as the dial intent's data.
			intent.setData(Uri.parse(locationVO.getPhone()));
			startActivity(intent);
		}
	};

	private View btnDirections, btnYelpPage, btnCall;
	private TextView txtDistance;
	private View view;
	private LocationDetailsMapFragment mapfraFragment;
	private boolean isFromLocationList;

	private NetworkImageView iv_userPic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a non-null parent, inflate attaches the layout to it and returns the parent, so
		// view is the middle content container and later lookups search inside it.
		view = inflater.inflate(R.layout.cityguide_locatiod_details_fragment,
				getMiddleContent());
		init();
		// Extras must be read before loadUI and the listeners use locationVO, and views must be
		// found before setListeners attaches to them.
		getIntentExtras();
		findAllViews();
		setListeners();

		startFlipping();

		// The "LocationList" extra picks a back button when opened from the location list,
		// otherwise a home button.
		if (isFromLocationList) {
			setBackButton();
		} else {
			setHomeButton();
		}

		if (locationVO != null) {
			loadUI();
		}

		mapfraFragment = new LocationDetailsMapFragment();
		Bundle b = new Bundle();
		// LocationDetailsMapFragment reads this same LocationVO under "extra_location" in
		// onActivityCreated.
		b.putSerializable("extra_location", locationVO);
		mapfraFragment.setArguments(b);
		// commitAllowingStateLoss lets the replace go through even if instance state has already
		// been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.map_content, mapfraFragment)
				.commitAllowingStateLoss();
	}

	private void init() {
		setDetailModuleName();
		mapfraFragment = new LocationDetailsMapFragment();

		// The share button appears only when sharing is enabled for feature id 10, the same id
		// shareInfo uses.
		if (CommonsDAO.isHasSharing(10))
			setRightActionBtn2Resource(R.attr.share, false, true);
	}

	private void getIntentExtras() {
		locationVO = (LocationVO) getIntent().getSerializableExtra("locationVO");
		isFromLocationList = getIntent().getBooleanExtra(
				"LocationList", false);
	}

	private void findAllViews() {
		btnDirections = this.view.findViewById(R.id.btnDirection);
		btnYelpPage = this.view.findViewById(R.id.buttonYelpPage);
		btnCall = this.view.findViewById(R.id.btnAreaGuideCall);
		txtDistance = (TextView) this.view.findViewById(R.id.btnDistance);

		iv_userPic = (NetworkImageView) this.view
				.findViewById(R.id.iv_userPic);
	}

	private void setListeners() {
		btnYelpPage.setOnClickListener(yelpPageClickListener);
		btnCall.setOnClickListener(callPageClickListener);
		btnDirections.setOnClickListener(directionsClickListener);
	}

	/**
	 * Requires a non-null locationVO; onCreate guards the call.
	 */
	private void loadUI() {
		if (!locationVO.isInYelp()) {
			this.view.findViewById(R.id.lytYelp).setVisibility(View.GONE);
		}

		RoundedImageView iv_photo = (RoundedImageView) this.view
				.findViewById(R.id.iv_photo);
		iv_photo.setDefaultImageResId(R.drawable.cglocationpin);

		// Yelp places use the photo URL as given, while other places prefix it with the base URL
		// and the place image path; an empty URL sets null on the image view.
		if (locationVO.isInYelp()) {
			if (!TextUtils.isEmpty(locationVO.getPhotoURL()))
				iv_photo.setImageUrl(locationVO.getPhotoURL(),
						EventEdgeApplication.mImageLoader);
			else
				iv_photo.setImageUrl(null,
						EventEdgeApplication.mImageLoader);
			// A rating image is set only for a positive drawable id.
			if (locationVO.getRatingDrawableId() > 0) {
				((NetworkImageView) this.view.findViewById(R.id.ivLocRating))
						.setImageDrawable(getResources().getDrawable(
								locationVO.getRatingDrawableId()));
			}
			if (locationVO.getReviewCount() > 0) {
				int review_count = locationVO.getReviewCount();
				// The plural resource picks its form from the count and also receives the count as
				// its format argument, so 1 and 12 get different wording.
				String display_count = getResources().getQuantityString(
                        R.plurals.review_plural, review_count,
						review_count);
				TextView txtReviewCount = (TextView) this.view
						.findViewById(R.id.txtReviewCount);
				txtReviewCount.setText(display_count);
			} else {
				this.view.findViewById(R.id.txtReviewCount)
						.setVisibility(View.GONE);
			}
		} else {
			if (!TextUtils.isEmpty(locationVO.getPhotoURL())) {
				iv_photo.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.place_img_url)
						+ locationVO.getPhotoURL(),
						EventEdgeApplication.mImageLoader);
			} else {
				iv_photo.setImageUrl(null,
						EventEdgeApplication.mImageLoader);
			}
			this.view.findViewById(R.id.ivLocRating).setVisibility(View.GONE);
			this.view.findViewById(R.id.txtReviewCount).setVisibility(
					View.GONE);
		}

		if (!TextUtils.isEmpty(locationVO.getName())) {
			((TextView) this.view.findViewById(R.id.txtLocName))
					.setText(locationVO.getName());
		} else {
			this.view.findViewById(R.id.txtLocName).setVisibility(View.GONE);
		}

		setSnippetText();

		// Categories are hidden both when empty and when they hold the literal text "null".
		if (TextUtils.isEmpty(locationVO.getCategories())
				|| locationVO.getCategories().equalsIgnoreCase("null")) {
			this.view.findViewById(R.id.txtLocCategories).setVisibility(View.GONE);
		} else {
			((TextView) this.view.findViewById(R.id.txtLocCategories))
					.setText(locationVO.getCategories());
		}

		setAddress();

		btnYelpPage.setEnabled(!TextUtils.isEmpty(locationVO.getPageURL()));

		// A distance of -1 marks an unknown distance, which disables the view instead of filling
		// it; 1.5 shows as "1.50", with the decimal mark from the default locale.
		if (locationVO.getDistance() != -1) {
			txtDistance.setText(String.format(Locale.getDefault(), "%.2f",
					locationVO.getDistance()));
		} else {
			txtDistance.setEnabled(false);
		}
		// The second image view loads the same URL that getPhotoImageUrl builds, and only when a
		// photo URL exists.
		if (locationVO != null && locationVO.getPhotoURL() != null
				&& locationVO.getPhotoURL().length() > 0) {
			iv_userPic.setImageUrl(getPhotoImageUrl(),
					EventEdgeApplication.mImageLoader);
		}

	}

	/**
	 * Uses the same URL rule as loadUI, so shareInfo asks the image loader for the exact URL
	 * already loaded here.
	 */
	private String getPhotoImageUrl() {
		if (locationVO.isInYelp()) {
			return locationVO.getPhotoURL();
		}
		return UrlUtil.EE_BASE_URL + getString(R.string.place_img_url)
				+ locationVO.getPhotoURL();
	}

	/**
	 * Both tagline and snippet present gives tagline, a blank line, then snippet; only one gives
	 * that one; neither hides the view.
	 */
	private void setSnippetText() {

		String textValue = "";
		if (locationVO.getTagline() != null && locationVO.getTagline().length() > 0) {
			textValue = locationVO.getTagline();
		}
		if (locationVO.getSnippetText() != null && locationVO.getSnippetText().length() > 0) {
			if (textValue.length() > 0) {
				textValue = textValue + "\n\n" + locationVO.getSnippetText();
				((TextView) view.findViewById(R.id.txtSnippetText)).setText(textValue);
			} else {
				((TextView) view.findViewById(R.id.txtSnippetText)).setText(locationVO.getSnippetText());
			}
		} else if (textValue.length() > 0) {
			((TextView) view.findViewById(R.id.txtSnippetText)).setText(textValue);
		} else {
			view.findViewById(R.id.txtSnippetText).setVisibility(View.GONE);
		}
	}

	private void setAddress() {
		StringBuilder location = new StringBuilder();
		try {
			if (locationVO.getAddress().length() > 0) {

				// The comma test trims the text, but one character is removed from the untrimmed
				// address, so "12 Main St," shows as "12 Main St".
				if (locationVO.getAddress().trim().endsWith(",")) {
					((CustomTextView) view.findViewById(R.id.txtAddress)).setText(locationVO.getAddress().substring(0, locationVO.getAddress().length() - 1));
				} else {
					((CustomTextView) view.findViewById(R.id.txtAddress)).setText(locationVO.getAddress());
				}
			}


			// A missing or empty city/state hides its view; ",Austin TX" shows as "Austin TX".
			if (locationVO.getCitystate() != null && locationVO.getCitystate().length() > 0) {
				if (locationVO.getCitystate().trim().startsWith(",")) {
					// drop the leading comma before showing city/state
					location.append(locationVO.getCitystate().trim().substring(1));
					((CustomTextView) view.findViewById(R.id.txtCityState)).setText(location.toString());
				} else {
					((CustomTextView) view.findViewById(R.id.txtCityState)).setText(locationVO.getCitystate());
				}
			} else {
				view.findViewById(R.id.txtCityState).setVisibility(View.GONE);
			}
		} catch (StringIndexOutOfBoundsException e) {
			// When an index error is thrown, whatever city/state text was already built is shown;
			// if none was built, the view is hidden.
			if (location.length() > 0) {
				((TextView) view.findViewById(R.id.txtCityState)).setText(location.toString());
			} else {
				view.findViewById(R.id.txtCityState).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the launch extras into the saved state alongside what the base class stores.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	public void onLeftActionButton1Click() {
		// Returns to the existing city guide screen, clearing activities above it, with "sync"
		// false so it does not resync, then closes this screen.
		Intent intent = new Intent(this,
				CityGuideActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("sync", false);
		startActivity(intent);
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
		Intent intent = new Intent(this,
				CityGuideActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("sync", false);
		// Same as the first left button, but also tells the city guide screen it was reached from
		// a location detail.
		intent.putExtra("IsLocationDetailActivity", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
		shareInfo();
	}

	public void shareInfo() {

		// The sharing text for feature 10 is used as is when the sharing type is custom; otherwise
		// it is wrapped in a template with the place name, plus the page URL when one exists.
		String msg = CommonsDAO
				.getSharingText(10, null);
		if (!CommonsDAO.isSharingTypeCustom()) {
			if (TextUtils.isEmpty(locationVO.getPageURL())) {
				msg = getString(R.string.social_share_city_guide_details2,
						locationVO.getName(), msg);

			} else {
				msg = getString(R.string.social_share_city_guide_details1,
						locationVO.getName(), locationVO.getPageURL(), msg);
			}
		}

		Bitmap bitmap = null;
		if (locationVO != null && locationVO.getPhotoURL() != null
				&& locationVO.getPhotoURL().length() > 0) {
			ImageLoader.ImageContainer imageContainer = EventEdgeApplication.mImageLoader
					.get(getPhotoImageUrl(), iv_userPic);
			// The bitmap is used only if the container already holds one when get returns;
			// otherwise bitmap stays null when passed to saveImageInSdCard.
			if (imageContainer != null && imageContainer.getBitmap() != null) {
				bitmap = imageContainer.getBitmap();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", 10);
		bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		bundle.putString("arg_message", msg);
		bundle.putString("arg_bitmap_path", CommonUtil.saveImageInSdCard(
				bitmap, "default_share_image_name"));

		startActivity(SocialStreamPostActivity.getSocialShareIntent(this,
				bundle));
	}
}
