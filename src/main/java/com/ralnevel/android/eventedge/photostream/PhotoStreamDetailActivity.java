/*
 * Shows a full-screen pager over a JSON array of photos passed in the intent, starting at a given
 * index, with caption, like toggle and count, share and an optional download. handleIntentExtras
 * must run before findAllViews and setValues, which read imageList and current_page_number. Each
 * page's JSONObject is the shared state: LikeTask changes its "likes" and "is_like" in place, and
 * onPageSelected reads them back. Updated objects are also returned in the result intent under
 * "likedJsonMap". Share and download both get the bitmap from the application's Volley
 * ImageLoader, using the current page fragment's ImageView.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.twitter.TweetListAdapter;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDetailActivity extends BaseActivity {
	/**
	 * Bundle key that carries isCaptionVisible across recreation.
	 */
	private static final String CAPTIONVISIBLE = "captionvisible";

	private JSONArray imageList;
	private ViewPager viewPager;
	private int current_page_number;
	private PhotoStreamPagerAdapter mediaAdapter;
	private TextView caption;
	private CustomImageButton leftActionBtn1, btnSahre, btnDownload;
	public static int width;
	private final int ANIMATION_DURATION = 300;
	private RelativeLayout topLayout, captionLayout;
	/**
	 * Flipped by OnclickofImageview and by every page selection, and saved in onSaveInstanceState.
	 */
	private Boolean isCaptionVisible = false;
	private View view;
	/**
	 * Comes from the TweetListAdapter.FLAG_SHOW_BTN extra, defaulting to true; false hides the
	 * like text.
	 */
	private boolean isShow = true;
	private CustomTextView txtLike;
	private LikeTask likeTask;
	/**
	 * Maps page index to the updated photo JSON string. It is created on the first successful like
	 * and sent back whole as the activity result; a later like on the same page overwrites its
	 * entry.
	 */
	private HashMap<Integer, String> likedJSONMap;
	/**
	 * Overridden only when the "extra_feature_id" extra is present. It decides whether the share
	 * button shows and is passed to the post screen.
	 */
	private int featureId = 32;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			isCaptionVisible = false;
		} else {
			isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
		}
		GraphicsUtil.setStatusBarColor(this, Color.BLACK);
		handleIntentExtras();
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void handleIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				current_page_number = extras.getInt("currentIndex", 0);
				// A JSONException is only printed and leaves imageList as it was; a missing
				// "currentIndex" starts at page 0.
				imageList = new JSONArray(extras.getString("photoArray"));
				isShow = extras.getBoolean(TweetListAdapter.FLAG_SHOW_BTN, true);
				if (extras.containsKey("extra_feature_id")) {
					featureId = extras.getInt("extra_feature_id", 32);
				}
			} catch (JSONException ignored) {
				ignored.printStackTrace();
			}
		}
	}

	private void init() {
		view = inflater.inflate(R.layout.photostream_detail, getMiddleContent());
		// The base top bar is hidden because this layout has its own top layout with an img_left_1
		// button that finishes the activity.
		topBar.setVisibility(View.GONE);
		setBackButton();
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		caption = (TextView) view.findViewById(R.id.txt_caption);
		// Lets a long caption scroll inside its TextView.
		caption.setMovementMethod(new ScrollingMovementMethod());
		leftActionBtn1 = (CustomImageButton) view.findViewById(R.id.img_left_1);
		btnSahre = (CustomImageButton) view.findViewById(R.id.btnSahre);
		btnDownload = (CustomImageButton) view.findViewById(R.id.btnDownload);
		captionLayout = (RelativeLayout) view.findViewById(R.id.captionLayout);
		captionLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.photstream_gray));
		topLayout = (RelativeLayout) view.findViewById(R.id.include1);
		topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.photstream_gray));
		txtLike = (CustomTextView) view.findViewById(R.id.txtLike);
		if (!isShow) {
			txtLike.setVisibility(View.GONE);
		}
		if (CommonsDAO.isHasSharing(featureId)) {
			btnSahre.setVisibility(View.VISIBLE);
		} else {
			btnSahre.setVisibility(View.GONE);
		}

		// optJSONObject returns null for an index out of range, so a caption is set only for a
		// valid starting page with a non-empty caption.
		JSONObject obj = imageList.optJSONObject(current_page_number);
		if (obj != null) {
			if (!TextUtils.isEmpty(obj.optString("caption"))) {
				caption.setText(obj.optString("caption"));
			}
		}
	}

	private void setListeners() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Values are read from the page's JSON object, so likes changed in place by
				// LikeTask show again when the user returns to that page.
				caption.setText(imageList.optJSONObject(position).optString("caption"));
				setLikeIcon(CommonUtil.toBoolean(imageList.optJSONObject(position).optString("is_like")));
				setLikeCount(imageList.optJSONObject(position).optInt("likes"));
				// Each selection flips the flag. For example, from false the caption fades in and
				// the flag becomes true; the next swipe fades it out and moves it down by its own
				// height.
				if (!isCaptionVisible) {
					ViewPropertyAnimator.animate(captionLayout).alpha(1.0f).translationY(0).setDuration(ANIMATION_DURATION);
					ViewPropertyAnimator.animate(captionLayout).alpha(1.0f).translationY(0).setDuration(ANIMATION_DURATION);
					isCaptionVisible = !isCaptionVisible;
				} else {
					ViewPropertyAnimator.animate(captionLayout).alpha(0.0f).translationY(captionLayout.getHeight()).setDuration
							(ANIMATION_DURATION);
					isCaptionVisible = !isCaptionVisible;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		leftActionBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSahre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePhoto();
			}
		});

		txtLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				like(imageList.optJSONObject(viewPager.getCurrentItem()));
			}
		});

		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Relative image names get EE_BASE_URL plus the url_photostream string as a
				// prefix. Volley's ImageContainer holds a bitmap at once only when the image is
				// already in the loader's memory cache; otherwise the download error message is
				// shown.
				PhotoStreamImageFragment fragment = mediaAdapter.getFragment(viewPager.getCurrentItem());
				ImageLoader.ImageContainer container = null;
				if (!TextUtils.isEmpty(imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"))) {
					String imageurl = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
					if (imageurl.startsWith("http")) {
						container = EventEdgeApplication.mImageLoader.get(imageurl, fragment.getImageView());
					} else {
						container = EventEdgeApplication.mImageLoader.get
								(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + imageurl, fragment.getImageView());
					}
				}

				if (fragment != null) {
					if (container != null && container.getBitmap() != null) {
						String imgName = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
						// An empty path means the save failed, and the error message is shown
						// instead.
						final String imagePath = CommonUtil.downloadImageInSdCard(container.getBitmap(), imgName);
						if (!TextUtils.isEmpty(imagePath)) {
							showMessage(PhotoStreamDetailActivity.this, getString(R.string.phot_downloaded,
									EventEdgeApplication.downloadFileUrl));
							// The scan requests make the saved file show up in media apps; the
							// completion callback does nothing.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + Environment.getExternalStorageDirectory())));
							MediaScannerConnection.scanFile(PhotoStreamDetailActivity.this, new String[]{imagePath},
									null, new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
										}
									});

						} else {
							showMessage(PhotoStreamDetailActivity.this, R.string.error_phot_downloaded);
						}
					} else {
						showMessage(PhotoStreamDetailActivity.this, R.string.error_phot_downloaded);
					}
				}
			}
		});
	}

	public void like(JSONObject object) {
		if (!NetworkUtil.isOnline(this)) {
			showMessage(PhotoStreamDetailActivity.this, R.string.err_msg_internet_required);
		} else {
			// cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so the earlier task's result is never applied.
			checkforNullforFavoriteTask();
			// The task is built from the page shown at the moment of the click.
			likeTask = new LikeTask(imageList.optJSONObject(viewPager.getCurrentItem()));
			likeTask.execute();
		}
	}

	private void checkforNullforFavoriteTask() {
		if (likeTask != null) {
			likeTask.cancel(false);
			likeTask = null;
		}
	}

	private void setValues() {
		// Keeps three pages on each side of the current one alive, so nearby fragments are not
		// recreated while swiping.
		viewPager.setOffscreenPageLimit(3);
		mediaAdapter = new PhotoStreamPagerAdapter(getSupportFragmentManager(), imageList);
		mediaAdapter.setCount(imageList.length());
		viewPager.setAdapter(mediaAdapter);
		viewPager.setCurrentItem(current_page_number);
		// Download is offered only when the event's allow_photo_download setting is true; it
		// defaults to false.
		if (EventSettings.getBoolean("allow_photo_download", EventEdgeApplication.EVENT_ID, false)) {
			btnDownload.setVisibility(View.VISIBLE);
		} else {
			btnDownload.setVisibility(View.GONE);
		}
		// Sets the starting page's caption and like state directly, including index 0, where
		// setCurrentItem does not change the selection.
		JSONObject obj = imageList.optJSONObject(current_page_number);
		if (obj != null) {
			caption.setText(obj.optString("caption"));
			setLikeIcon(CommonUtil.toBoolean(obj.optString("is_like")));
			setLikeCount(obj.optInt("likes"));
		}
	}

	private void setLikeCount(int count) {
		// A positive count uses the plural resource with the count as its argument (for example, 1
		// picks the singular form); zero or less shows empty text.
		if (count > 0) {
			txtLike.setText(getResources().getQuantityString(R.plurals.photo_like_plural, count, count));
		} else {
			txtLike.setText("");
		}
	}

	private void setLikeIcon(boolean isLike) {
		if (isLike) {
			// The icon is drawn below the text as the bottom compound drawable.
			txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.photo_like_icon_selected);
		} else {
			txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.photo_like_icon);
		}
	}

	public void OnclickofImageview() {
		// Both bars are made visible first so a fade-in has something to show. When they are
		// shown, the top bar slides up by its height and the caption slides down by its height
		// while both fade out; otherwise both return to position 0 at full opacity.
		topLayout.setVisibility(View.VISIBLE);
		captionLayout.setVisibility(View.VISIBLE);
		if (isCaptionVisible) {
			ViewPropertyAnimator.animate(topLayout).alpha(0.0f).translationY(-topLayout.getHeight()).setDuration(ANIMATION_DURATION);
			ViewPropertyAnimator.animate(captionLayout).alpha(0.0f).translationY(captionLayout.getHeight()).setDuration
					(ANIMATION_DURATION);
		} else {
			ViewPropertyAnimator.animate(topLayout).alpha(1.0f).translationY(0.0f).setDuration(ANIMATION_DURATION);
			ViewPropertyAnimator.animate(captionLayout).alpha(1.0f).translationY(0.0f).setDuration(ANIMATION_DURATION);
		}
		isCaptionVisible = !isCaptionVisible;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {
		sharePhoto();
	}

	public void sharePhoto() {
		Bitmap bitmap = null;
		// The sharing text is read for feature 32. Unless the sharing type is custom, it is
		// wrapped with the current caption in the social_share_photo format.
		String message = CommonsDAO.getSharingText(32, null);
		if (!CommonsDAO.isSharingTypeCustom()) {
			message = getString(R.string.social_share_photo, imageList.optJSONObject(viewPager.getCurrentItem())
					.optString("caption"), message);
		}

		PhotoStreamImageFragment fragment = mediaAdapter.getFragment(viewPager.getCurrentItem());
		ImageLoader.ImageContainer container = null;
		String imageurl = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
		if (!TextUtils.isEmpty(imageurl)) {
			if (imageurl.startsWith("http")) {
				container = EventEdgeApplication.mImageLoader.get
						(imageurl, fragment.getImageView());
			} else {
				container = EventEdgeApplication.mImageLoader.get
						(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) +
								imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"), fragment.getImageView());
			}
		}

		// bitmap stays null when the image is not yet in the cache; whatever saveImageInSdCard
		// returns for it is passed on as "arg_bitmap_path".
		if (fragment != null && container != null && container.getBitmap() != null) {
			bitmap = container.getBitmap();
		}

		Bundle args = new Bundle();
		args.putInt("extra_feature_id", featureId);
		args.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		args.putString("arg_message", message);
		args.putString("arg_bitmap_path", CommonUtil.saveImageInSdCard(bitmap, "default_share_image_name"));
		// Opens the social post screen as a new post that carries this activity's featureId.
		startActivity(SocialStreamPostActivity.getSocialShareIntent(PhotoStreamDetailActivity.this, args));
	}

	/**
	 * Toggles the like on one photo on the server. It holds the same JSONObject that sits in
	 * imageList, so its writes update the array in place.
	 */
	private class LikeTask extends AsyncTask<Void, Void, JSONObject> {

		private JSONObject object;
		private String liked;

		LikeTask(JSONObject object) {
			this.object = object;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.please_wait));
			// pd is set by showProgressDialog; it cannot be dismissed by a touch outside it.
			if (pd != null) {
				pd.setCanceledOnTouchOutside(false);
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// liked holds the requested new state: a photo whose "is_like" reads true gets "0"
			// (unlike), and any other gets "1".
			if (CommonUtil.toBoolean(object.optString("is_like"))) {
				liked = "0";
			} else {
				liked = "1";
			}
			// Runs off the main thread; the response's "code" field decides success in
			// onPostExecute.
			return PhotoStreamAPI.likePhoto(object.optString("photo_id"), liked);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			try {
				PhotoStreamDetailActivity.this.stopProgressDialog();

				// On success the count moves toward the new state: with likes 4, "1" gives 5 and
				// "0" gives 3.
				if (response.optInt("code") == HttpURLConnection.HTTP_OK) {
					int count = object.optInt("likes");
					if (liked.equals("0")) {
						count = count - 1;
					} else {
						count = count + 1;
					}

					object.put("likes", count);
					object.put("is_like", liked);

					if (liked.equals("1")) {
						setLikeIcon(true);
					} else {
						setLikeIcon(false);
					}

					// Refreshes the pager adapter after the photo object has changed.
					mediaAdapter.notifyDataSetChanged();
					setLikeCount(object.optInt("likes"));

					Intent returnIntent = new Intent();
					if (likedJSONMap == null) {
						likedJSONMap = new HashMap<>();
					}
					// Keyed by the page shown when the response arrives; the whole map becomes the
					// result on every successful like.
					likedJSONMap.put(viewPager.getCurrentItem(), object.toString());
					returnIntent.putExtra("likedJsonMap", likedJSONMap);
					setResult(RESULT_OK, returnIntent);
				} else {
					ErrorsDAO.showResponseError(PhotoStreamDetailActivity.this, response, "");
				}
			} catch (Exception ignored){
				ignored.printStackTrace();
			}
		}
	}
}
