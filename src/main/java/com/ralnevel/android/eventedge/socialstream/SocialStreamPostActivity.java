/*
 * Lets the user compose a social-stream post, edit an existing feed or reply to one, with an
 * optional photo and optional cross-posting to Facebook, Twitter and LinkedIn. onCreate reads the
 * intent extras into fields, hosts a ChoosePhotoFragment for the photo, and shows a toggle for
 * each network that the event's social settings enable. Each toggle's state lives in its button's
 * selected flag and is also saved per event, and onResume rebuilds it from the login state and the
 * saved preference. Tapping Done runs doPost, which checks the text and starts PostFeedTask. That
 * task uploads the image and then the feed through SocialStreamAPI, and only on code 200 posts to
 * the selected networks, returns the feed in the result and finishes.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.messageboard.FacebookSocialFragment;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.twitter.TwitterAPI;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity used to post a feed, comment on a feed
 */
public class SocialStreamPostActivity extends AppCompatActivity
		implements View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener, FacebookSocialFragment.FacebookLoginCallback {

	/**
	 * Preference keys for each network's share toggle; setSocialSelected and onResume use them per
	 * event, and the LinkedIn key is also written through SharedPreferenceUtil.
	 */
	public static final String SHARE_VIA_FACEBOOK = "share_on_facebook";
	public static final String SHARE_VIA_TWITTER = "share_on_twitter";
	public static final String SHARE_VIA_LINKED_IN = "share_on_linkedin";
	/**
	 * Request codes that onActivityResult matches to tell a Twitter login apart from a return from
	 * the settings screen.
	 */
	private static final int REQ_TWITTER_CODE = 1001;
	private static final int REQ_SETTING = 1003;
	private static final String host = "api.linkedin.com";
	/**
	 * LinkedIn share endpoint built from host; PostOnLinkedIn sends its JSON share body here.
	 */
	private static final String shareUrl = "https://" + host + "/v1/people/~/shares";
	/**
	 * File name given to saveImageInSdCard when an edited feed's current media bitmap is cached so
	 * it can be uploaded again.
	 */
	public static final String DEFAULT_SHARE_IMAGE_NAME = "default_share_image_name";
	/**
	 * Upper bound on post length: updateCharLeft counts down from it and doPost rejects trimmed
	 * text longer than 280 characters.
	 */
	private int maxCharLimit = 280;
	/**
	 * Passed unchanged to manageFeed with groupType.
	 */
	private String rowId;
	private View mainContent;
	private View btnDone;
	private TextView txtCharleft;
	private EditText editPost;
	private ImageView btnFacebookShare;
	private ImageView btnTwitterShare;
	private ImageView btnLinkedInShare;
	/**
	 * Chosen by the caller through the extra_action extra; it decides how the editor is prefilled,
	 * which feed fields are read and what manageFeed does.
	 */
	private SocialStreamAdapter.Action action;
	private ImageView btnSocialSetting;
	private ImageView imageSocialSharePreview;
	private ImageView btnDiscardImage;
	/**
	 * JSON of the feed being edited or replied to; stays null when the extra is absent or not
	 * valid JSON, and a successful edit updates it in place before it is returned to the caller.
	 */
	private JSONObject feed;
	private ProgressDialog pd;
	private boolean isSocialShare = false;
	private int featureId;
	private boolean hasSocialSharing;
	private String groupType;
	private String replyName;
	/**
	 * A value of -1 means the tweet answers nothing; postOnTwitter chooses the uploadTweet
	 * overload by this value.
	 */
	private long replyTo = -1;
	private String message;
	/**
	 * Path of the attached image, where null or empty means no image. Set from extras, by
	 * onImageSelect or by Edit caching, and cleared by the discard button.
	 */
	private String imagePath;
	private Constants.Share shareType;
	/**
	 * Assigned only in the Reply path, where it holds the read-only copy of the parent feed.
	 */
	private View replyFeedContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The open transition is set before super.onCreate so it applies while this screen slides
		// in.
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
		super.onCreate(savedInstanceState);
		if (!EventEdgeApplication.isInDebug) {
			// FLAG_SECURE keeps the window out of screenshots and screen recordings in non-debug
			// builds.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setTheme(R.style.AppBaseTheme);
		GraphicsUtil.setStatusBarColor(this, Color.GRAY);
		setContentView(R.layout.social_feed_post);
		CommonUtil.getHashKey(this);
		// Views must be bound before the extras are handled, because the later steps write into
		// editPost and the preview image.
		findAllViews();
		Bundle args = getIntent().getExtras();
		int previewImageSize;
		// Each extra only overrides a field's default when its key is present, so missing keys
		// leave null, false or -1.
		if (args != null) {
			featureId = args.getInt("extra_feature_id");
			if (args.containsKey("extra_feed")) {
				try {
					feed = new JSONObject(args.getString("extra_feed"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (args.containsKey("group_type")) {
				groupType = args.getString("group_type");
			}
			if (args.containsKey("row_id")) {
				rowId = args.getString("row_id");
			}
			if (args.containsKey("arg_message")) {
				message = args.getString("arg_message");
			}
			if (args.containsKey("arg_bitmap_path")) {
				imagePath = args.getString("arg_bitmap_path");
			}
			if (args.containsKey("extra_shareVisible")) {
				isSocialShare = args.getBoolean("extra_shareVisible");
			}
			if (args.containsKey("replyTo")) {
				replyTo = args.getLong("replyTo");
			}
			if (args.containsKey("sharetype")) {
				shareType = (Constants.Share) getIntent().getSerializableExtra("sharetype");
			}
		}

		// The action extra picks which of the Edit, Reply and New branches below runs.
		final String EXTRA_ACTION = "extra_action";
		action = (SocialStreamAdapter.Action) args.getSerializable(EXTRA_ACTION);

		// Preview size in pixels, truncated to int; it is used both for the fragment's preview and
		// for decoding a passed-in image.
		previewImageSize = (int) getResources().getDimension(R.dimen.social_share_preview_size);
		// The fragment gets the upload target size and the preview size. The tag lets
		// getChoosePhotoFragment find it when the preview is tapped.
		ChoosePhotoFragment photoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth,
				Constants.UploadImage.mDstHeight, previewImageSize, previewImageSize);
		getSupportFragmentManager().beginTransaction().replace(R.id.socialChoosePhotoFragment, photoFragment, "ChoosePhotoFragment").commit();

		// An edited post that has a parent (p_id > 0) is prefilled as "@Name " plus its text.
		// replyName keeps the mention so doPost can strip it again before saving.
		if (action == SocialStreamAdapter.Action.Edit) {
			String text = feed.optString("feed");
			if (feed.optInt("p_id") > 0) {
				replyName = getReplyingName(ProfileDAO.getName(feed.optString("p_profile_id")));
				editPost.setText(replyName);
				editPost.append(" ");
			}
			editPost.append(text);
			if (!TextUtils.isEmpty(feed.optString("media"))) {
				// The existing media is shown through Volley's ImageLoader. When the container
				// already holds a bitmap it is saved to storage and imagePath points at that copy,
				// so a re-post uploads it again.
				ImageLoader.ImageContainer imageContainer = EventEdgeApplication.mImageLoader.get(
						UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feed.optString("media")
						, imageSocialSharePreview,
						ContextCompat.getDrawable(this, R.drawable.speakerstandard));
				if(imageContainer != null && imageContainer.getBitmap() != null) {
					imagePath = CommonUtil.saveImageInSdCard(imageContainer.getBitmap(), DEFAULT_SHARE_IMAGE_NAME);
				}
				btnDiscardImage.setVisibility(View.VISIBLE);
			}
		} else if(action == SocialStreamAdapter.Action.Reply) {
			replyFeedContent = findViewById(R.id.detailScrollView);
			replyFeedContent.setVisibility(View.VISIBLE);
			replyFeedContent.findViewById(R.id.bottomBar).setVisibility(View.GONE);
			setReplyingFeedContent();
		} else if(action == SocialStreamAdapter.Action.New) {
			// A new post takes the passed message and image; setPreviewBitmap ignores a null
			// bitmap, so a missing file leaves the placeholder.
			editPost.setText(message);
			setPreviewBitmap(ScalingUtilities.decodeFromFile(imagePath, previewImageSize, previewImageSize,
					ScalingUtilities.ScalingLogic.CROP));
		}
		// Runs after the prefill so that default text goes in only when the editor is still empty.
		setDefaultFeedText();
		// Share toggles are set up only when the feature supports sharing or the caller asked for
		// it. Each init method sets hasSocialSharing when its network is enabled, so the settings
		// button appears only if at least one of them ran that branch.
		if (CommonsDAO.isHasSharing(featureId) || isSocialShare) {
			initFacebookSharing();
			initTwitterSharing();
			initLinkedInSharing();
		}
		btnSocialSetting.setVisibility(hasSocialSharing ? View.VISIBLE : View.GONE);

	}

	/**
	 * Fills the reply preview with the same FeedHolder helpers the feed list uses, so it looks
	 * like the list row.
	 */
	private void setReplyingFeedContent() {
		RoundedImageView image = (RoundedImageView) replyFeedContent.findViewById(R.id.iv_userPic);
		CustomTextView txtTitle = (CustomTextView) replyFeedContent.findViewById(R.id.txtTitle);
		CustomTextView txtSubTitle1 = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle1);
		TextView txtDate = (TextView) replyFeedContent.findViewById(R.id.txtDate);
		LinkEnabledTextView txtDetail = (LinkEnabledTextView) replyFeedContent.findViewById(R.id.txtDetail);
		ImageView imgPhoto = (ImageView) replyFeedContent.findViewById(R.id.imgPhoto);
		CustomTextView txtSubTitle2 = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle2);
		// A usr_id of "1" marks an admin post, which gets the launcher icon as default picture and
		// the admin title instead of usr_nm.
		boolean isAdminPost = feed.optString("usr_id").equalsIgnoreCase("1");
		image.setDefaultImageResId(isAdminPost ? R.drawable.app_launcher_flat :R.drawable.default_people);
		SocialStreamAdapter.FeedHolder.setProfilePicture(image, isAdminPost, feed);

		SocialStreamAdapter.FeedHolder.setJob(txtSubTitle1, feed);
		SocialStreamAdapter.FeedHolder.setCompany(txtSubTitle2, feed);

		if (isAdminPost) {
			txtTitle.setText(getString(R.string.ss_admin));
		} else {
			txtTitle.setText(feed.optString("usr_nm"));
		}
		Calendar calendar = Calendar.getInstance();
		// ts is in seconds and Calendar wants milliseconds, so for example ts 60 becomes 60000 ms.
		calendar.setTimeInMillis(feed.optLong("ts") * 1000);
		txtDate.setText(DateUtil.getFeedTimeString(this, calendar.getTime(), DateUtil.getFeedDisplayDate()));
		SocialStreamAdapter.FeedHolder.setFeedText(txtDetail, feed);
		SocialStreamAdapter.FeedHolder.setFeedMedia(imgPhoto, feed);
	}

	/**
	 * The LinkedIn toggle is shown only when the event enables ss_linkedin. Otherwise it is hidden
	 * and deselected, so PostFeedTask reads it as off.
	 */
	private void initLinkedInSharing() {
		if (SocialSettings.getBoolean("ss_linkedin", EventEdgeApplication.EVENT_ID)) {
			hasSocialSharing = true;
			btnLinkedInShare.setVisibility(View.VISIBLE);
		} else {
			btnLinkedInShare.setVisibility(View.GONE);
			updateShareIcon(SocialType.LinkedIn, false);
		}
	}

	private ChoosePhotoFragment getChoosePhotoFragment() {
		return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
	}

	/**
	 * Facebook login and posting go through a FacebookSocialFragment under the tag "fb_social". It
	 * is added only when enabled, so getFacebookSocialFragment returns null otherwise and the
	 * Facebook paths do nothing.
	 */
	private void initFacebookSharing() {
		if (SocialSettings.getBoolean("ss_facebook", EventEdgeApplication.EVENT_ID)) {
			hasSocialSharing = true;
			final String TAG = "fb_social";
			FacebookSocialFragment fragment = new FacebookSocialFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.socialShareFacebook, fragment, TAG).commit();
			btnFacebookShare.setVisibility(View.VISIBLE);
		} else {
			btnFacebookShare.setVisibility(View.GONE);
			updateShareIcon(SocialType.Facebook, false);
		}
	}


	/**
	 * Twitter needs no fragment; login is a separate activity started from onClick.
	 */
	private void initTwitterSharing() {
		/**
		 * Show the Twitter button only if Twitter sharing is enabled
		 * in the social settings of the event
		 * */
		if (SocialSettings.getBoolean("ss_twitter", EventEdgeApplication.EVENT_ID)) {
			hasSocialSharing = true;
			btnTwitterShare.setVisibility(View.VISIBLE);
		} else {
			btnTwitterShare.setVisibility(View.GONE);
			updateShareIcon(SocialType.Twitter, false);
		}
	}

	/**
	 * Binds views and listeners. All share buttons and the settings button start hidden, and the
	 * init methods reveal them.
	 */
	private void findAllViews() {
		mainContent = findViewById(R.id.mainContent);
		findViewById(R.id.btnSocialShareCancel).setOnClickListener(this);
		findViewById(R.id.imageSocialSharePreview).setOnClickListener(this);
		btnDone = findViewById(R.id.btnSocialShareDone);
		btnDone.setOnClickListener(this);
		imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
		editPost = (EditText) findViewById(R.id.et_msg);
		// Tapping anywhere in the content area focuses the editor and asks for the soft keyboard;
		// any failure is only logged.
		findViewById(R.id.contentArea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					editPost.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editPost, InputMethodManager.SHOW_IMPLICIT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		btnDiscardImage = (ImageView) findViewById(R.id.imageCancel);
		btnSocialSetting = (ImageView) findViewById(R.id.btnSocialSetting);
		btnFacebookShare = (ImageView) findViewById(R.id.btnFacebookShare);
		btnTwitterShare = (ImageView) findViewById(R.id.btnTwitterShare);
		btnLinkedInShare = (ImageView) findViewById(R.id.btnLinkedIn);
		txtCharleft = (TextView) findViewById(R.id.txt_charleft);

		// The counter is refreshed on every change and counts the whole text, including any
		// prefilled mention.
		editPost.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int charLength = s.toString().length();
				updateCharLeft(charLength);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		btnSocialSetting.setVisibility(View.GONE);
		btnFacebookShare.setVisibility(View.GONE);
		btnTwitterShare.setVisibility(View.GONE);
		btnLinkedInShare.setVisibility(View.GONE);
		btnSocialSetting.setOnClickListener(this);
		btnFacebookShare.setOnClickListener(this);
		btnTwitterShare.setOnClickListener(this);
		btnLinkedInShare.setOnClickListener(this);
		btnDiscardImage.setOnClickListener(this);
	}

	private String getReplyingName(String fullName) {
		StringBuilder stringBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(fullName)) {
			final String NAME_SEPARATOR = "_";
			String names[] = fullName.split(" ");
			if (names.length > 0) {
				stringBuilder.append("@").append(names[0]);
				if (names.length > 1) {
					for (int i = 1; i < names.length; i++) {
						stringBuilder.append(NAME_SEPARATOR).append(names[i]);
					}
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * When the editor is empty, a reply is prefilled with a mention of the parent's author, and a
	 * new post with the event's Twitter post term if feature 14 is present. A trailing space is
	 * added in both cases. Then mentions and hashtags are linkified, the cursor is moved to the
	 * end and the counter is refreshed.
	 */
	private void setDefaultFeedText() {
		String defaultText = editPost.getText().toString();
		if (TextUtils.isEmpty(defaultText)) {
			if (action == SocialStreamAdapter.Action.Reply) {
				replyName = getReplyingName(ProfileDAO.getName(feed.optString("usr_id")));
				defaultText = replyName;
			} else if(action == SocialStreamAdapter.Action.New && CommonsDAO.hasFeature(14)) {
				defaultText = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
			}
			if (!TextUtils.isEmpty(defaultText)) {
				editPost.setText(defaultText + " ");
			}
		}
		editPost.requestFocus();
		// Returns the matched text as is, so each link's target is the empty scheme plus the
		// matched "@name" or "#tag".
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, final String url) {
				return match.group();
			}
		};
		// Matches "@" followed by letters, digits, underscores or hyphens, which covers handles
		// built by getReplyingName.
		Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
		Linkify.addLinks(editPost, mentionPattern, "", null, mentionFilter);

		/*
		* hashtag link
		* */
		Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
		Linkify.addLinks(editPost, hashtagPattern, "", null, mentionFilter);
		int length = editPost.getText().length();
		// The cursor goes to the end so typing continues after any prefilled text.
		editPost.setSelection(length);
		updateCharLeft(length);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSocialShareCancel:
				finish();
				break;
			case R.id.btnSocialShareDone:
				doPost();
				break;
			case R.id.imageSocialSharePreview:
				ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
				if (choosePhotoFragment != null) {
					choosePhotoFragment.chooseNewPhoto(this);
				}
				break;
			// The Facebook toggle flips only when logged in with publish permission. Otherwise it
			// is forced off and a login starts, and onFacebookLogin turns it on if that succeeds.
			case R.id.btnFacebookShare:
				FacebookSocialFragment facebookSocialFragment = getFacebookSocialFragment();
				if (facebookSocialFragment != null) {
					if (facebookSocialFragment.isLoggedIn() && facebookSocialFragment.hasPublishPermission()) {
						setSocialSelected(SocialType.Facebook, !btnFacebookShare.isSelected());
					} else {
						setSocialSelected(SocialType.Facebook, false);
						if (NetworkUtil.isOnline(this)) {
							facebookSocialFragment.doLogin();
						} else {
							Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			// Twitter follows the same rule; its login returns through onActivityResult with
			// REQ_TWITTER_CODE.
			case R.id.btnTwitterShare:
				if (TwitterAuthActivity.isLoggedIn()) {
					setSocialSelected(SocialType.Twitter, !btnTwitterShare.isSelected());
				} else {
					setSocialSelected(SocialType.Twitter, false);
					if (NetworkUtil.isOnline(this)) {
						startActivityForResult(new Intent(this, TwitterAuthActivity.class), REQ_TWITTER_CODE);
					} else {
						Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// The inverted state is written to SharedPreferenceUtil before the login check. When
			// not logged in, doLinkedInLogin selects the button on success; otherwise
			// setSocialSelected flips it and saves the per-event preference.
			case R.id.btnLinkedIn:
				try {
					SharedPreferenceUtil.putValue(SHARE_VIA_LINKED_IN, !btnLinkedInShare.isSelected());
					SharedPreferenceUtil.save();
					if (!CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID))
						if (NetworkUtil.isOnline(this)) {
							doLinkedInLogin();
						} else {
							Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
						}
					else {
						setSocialSelected(SocialType.LinkedIn, !btnLinkedInShare.isSelected());
					}
				} catch (Resources.NotFoundException exception) {
					exception.printStackTrace();
				}
				break;
			case R.id.btnSocialSetting:
				startActivityForResult(new Intent(this, SocialSettingActivity.class), REQ_SETTING);
				break;
			// In Edit mode the feed's media is cleared too. PostFeedTask then sends an empty media
			// name instead of keeping the old one, and the preview goes back to the placeholder.
			case R.id.imageCancel:
				if (action == SocialStreamAdapter.Action.Edit && feed != null) {
					try {
						feed.put("media", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				btnDiscardImage.setVisibility(View.GONE);
				imagePath = null;
				imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
				break;

		}
	}

	/**
	 * Saves the login result and turns the Facebook toggle on only if login succeeded.
	 */
	@Override
	public void onFacebookLogin(boolean loginStatus) {
		CommonUtil.saveIsFacebookLogin(loginStatus);
		setSocialSelected(SocialType.Facebook, loginStatus);
	}

	@Override
	public void onFacebookPostComplete(boolean success) {

	}

	private enum SocialType {
		Facebook,
		Twitter,
		LinkedIn;
	}

	/**
	 * Maps a network to its preference key; the default branch is not reached for the three enum
	 * values.
	 */
	private String getPreferenceName(SocialType socialType) {
		switch (socialType) {
			case Facebook:
				return SHARE_VIA_FACEBOOK;
			case Twitter:
				return SHARE_VIA_TWITTER;
			case LinkedIn:
				return SHARE_VIA_LINKED_IN;
			default:
				return null;
		}
	}

	/**
	 * Saves the choice for the current event and then updates the icon; onResume reads the saved
	 * value back.
	 */
	private void setSocialSelected(SocialType social, boolean select) {
		EventPreferenceUtil.savePreference(getPreferenceName(social), select, EventEdgeApplication.EVENT_ID);
		updateShareIcon(social, select);

	}

	/**
	 * PostFeedTask reads the buttons' selected flags, so the selected flag and the icon are always
	 * changed together here.
	 */
	private void updateShareIcon(SocialType social, boolean state) {
		switch (social) {
			case Facebook:
				btnFacebookShare.setSelected(state);
				btnFacebookShare.setImageResource(state ? R.drawable.social_share_facebook_on : R.drawable.social_share_facebook);
				break;
			case Twitter:
				btnTwitterShare.setSelected(state);
				btnTwitterShare.setImageResource(state ? R.drawable.social_share_twitter_on : R.drawable.social_share_twitter);
				break;
			case LinkedIn:
				btnLinkedInShare.setSelected(state);
				btnLinkedInShare.setImageResource(state ? R.drawable.social_share_linked_in_on : R.drawable.social_share_linked_in);
				break;
		}
	}

	private void doPost() {
		String post = editPost.getText().toString().trim();
		if (!TextUtils.isEmpty(replyName)) {
			if (post.startsWith(replyName)) {
				post = post.replaceFirst(replyName, "").trim();
			}
		}
		// A reply's parent id is the replied feed's id; every other action sends 0.
		int parentId = action == SocialStreamAdapter.Action.Reply ? feed.optInt("id") : 0;
		// An edit counts as empty only with no text, no image path and no existing media. Other
		// actions need either text or an image.
		if (action == SocialStreamAdapter.Action.Edit) {
			if(TextUtils.isEmpty(feed.optString("media")) &&
					TextUtils.isEmpty(post) && TextUtils.isEmpty(imagePath)) {
				CommonUtil.showOKAlert(this, getString(R.string.empty_msg));
				return;
			}
		} else if(TextUtils.isEmpty(post) && TextUtils.isEmpty(imagePath)) {
			CommonUtil.showOKAlert(this, getString(R.string.empty_msg));
			return;
		}
		// The limit is checked on the text after the mention is stripped, so the mention does not
		// count here although the on-screen counter includes it.
		if (post.length() > maxCharLimit) {
			CommonUtil.showOKAlert(this, getString(R.string.err_msg_max_limit, maxCharLimit));
			return;
		}
		hideKeyBoard();
		// The task takes the current action, text, parent id and image path when it starts.
		new PostFeedTask(action, post, parentId, imagePath).execute();
	}

	@Override
	public void onImageSelect(Bitmap bitmap, String imageName) {
		imagePath = imageName;
		setPreviewBitmap(bitmap);
	}

	///
	// Show selected image preview
	///
	private void setPreviewBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			imageSocialSharePreview.setImageBitmap(bitmap);
			imageSocialSharePreview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
			btnDiscardImage.setVisibility(View.VISIBLE);
			btnDiscardImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
		}
	}

	/**
	 * Keeps a single dialog that cannot be cancelled, creating it on first use and reusing it.
	 * Nothing is shown once the activity is finishing.
	 */
	public void showProgressDialog(String message) {
		if (isFinishing()) {
			return;
		}
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}
		pd.setMessage(message);
		if (!pd.isShowing()) {
			pd.show();
		}
	}


	public void hideProgressDialog() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Toggles the keyboard against the editor's window with SHOW_FORCED; any failure is only
	 * logged.
	 */
	private void showKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editPost.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editPost.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the upload and feed request off the UI thread and returns the server's code, where 200
	 * is success.
	 */
	private class PostFeedTask extends com.android.volley.misc.AsyncTask<Void, Void, Integer> {
		private boolean postOnFacebook;
		private boolean postOnTwitter;
		private boolean postOnLinkedIn;
		private SocialStreamAdapter.Action action;
		private String feedText;
		private int parentId;
		private String imgPath;
		private JSONObject response;

		PostFeedTask(SocialStreamAdapter.Action action, String feedText, int parentId, String imgPath) {
			this.action = action;
			this.feedText = feedText;
			this.parentId = parentId;
			this.imgPath = imgPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.msg_loading_while_posting));
			postOnFacebook = btnFacebookShare.isSelected();
			postOnTwitter = btnTwitterShare.isSelected();
			postOnLinkedIn = btnLinkedInShare.isSelected();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Edit and Delete act on the existing feed's id; other actions send 0 and the server
			// creates the feed.
			int feedId = (action == SocialStreamAdapter.Action.Edit || action == SocialStreamAdapter.Action.Delete) ? feed.optInt("id") : 0;
			String mediaFileName = null;
			// An attached image is Base64-encoded and uploaded first, and any code other than 200
			// stops the task with that code. If encoding gives an empty string, the post goes out
			// without media. An edit without an image path keeps the feed's stored media name.
			if (!TextUtils.isEmpty(imgPath)) {
				String base64Image = CommonUtil.getBitmapInBase64(imgPath);
				if(!TextUtils.isEmpty(base64Image)) {
					response = SocialStreamAPI.uploadMedia(base64Image, parentId);
					final int res = response.optInt("code");
					if(res != 200) {
						return res;
					}
					mediaFileName = response.optString("name");
				}
			} else if(action == SocialStreamAdapter.Action.Edit) {
				mediaFileName = feed.optString("media");
			}

			// The second response replaces the upload response, so onPostExecute reports errors
			// from whichever request ran last.
			response = SocialStreamAPI.manageFeed(action, feedText, feedId, parentId, mediaFileName, rowId, groupType);
			final int res = response.optInt("code");
			if (res == 200) {
				// After a successful edit, the local feed gets the new text and media so the
				// caller can refresh from the returned extra_feed.
				if(action == SocialStreamAdapter.Action.Edit) {
					try {
						feed.put("feed", feedText);
						feed.put("media", mediaFileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Cross-posting happens only after the server accepts the feed, and each network
				// is tried independently.
				if (postOnFacebook) {
					postOnFacebook(feedText);
				}
				if (postOnTwitter) {
					postOnTwitter(feedText, replyTo);
				}
				if (postOnLinkedIn) {
					new PostOnLinkedIn().execute(feedText);
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result == 200) {
				CommonUtil.showToast(SocialStreamPostActivity.this, getString(R.string.msg_feed_posted));
				Intent data = new Intent();
				data.putExtra("extra_action", action);
				if (feed != null) {
					data.putExtra("extra_feed", feed.toString());
				}
				if (shareType == Constants.Share.ComposeMessage) {
					Intent intent = new Intent();
					data.putExtra("message", editPost.getText().toString().trim());
					setResult(RESULT_OK,intent);
				}
				// This call with data is the result the caller finally receives.
				setResult(RESULT_OK, data);
				CroutonUtil.consumeBonusPoints(SocialStreamPostActivity.this,
						TextUtils.isEmpty(imgPath) ? 1 : 3, feedText, CroutonUtil.RuleMatch.Contains, true);
				finish();
			} else {
				ErrorsDAO.showSnackbarError(SocialStreamPostActivity.this, findViewById(R.id.mainContent), response);
			}
		}
	}

	private FacebookSocialFragment getFacebookSocialFragment() {
		return (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb_social");
	}

	/**
	 * Each toggle is on only if its button is visible, the user is logged in and the saved
	 * preference is true, which resyncs the icons after login or settings screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateShareIcon(SocialType.Facebook, btnFacebookShare.getVisibility() == View.VISIBLE && CommonUtil.isFacebookLoggedIn() &&
				EventPreferenceUtil.getBoolean(SHARE_VIA_FACEBOOK, EventEdgeApplication.EVENT_ID, false));
		updateShareIcon(SocialType.Twitter, btnTwitterShare.getVisibility() == View.VISIBLE && TwitterAuthActivity.isLoggedIn() &&
				EventPreferenceUtil.getBoolean(SHARE_VIA_TWITTER, EventEdgeApplication.EVENT_ID, false));
		updateShareIcon(SocialType.LinkedIn, btnLinkedInShare.getVisibility() == View.VISIBLE && CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID) &&
				EventPreferenceUtil.getBoolean(SHARE_VIA_LINKED_IN, EventEdgeApplication.EVENT_ID, false));
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Sets the slide-out transition for leaving this screen.
		overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
	}

	/**
	 * Post a message to facebook. If the image path exists for this message, send the image with the text.
	 */
	private void postOnFacebook(String message) {
		FacebookSocialFragment fragment = getFacebookSocialFragment();
		if (fragment != null) {
			final String LOG_EVENT_SOCIAL_STREAM_POST_FACEBOOK = "SSPostOnFacebook";
			FlurryAgent.logEvent(LOG_EVENT_SOCIAL_STREAM_POST_FACEBOOK);
			AnalyticsUtil.logEvent(LOG_EVENT_SOCIAL_STREAM_POST_FACEBOOK);
			Bitmap bitmap = null;
			if(!TextUtils.isEmpty(imagePath)) {
				bitmap = BitmapFactory.decodeFile(imagePath);
			}
			if (bitmap != null) {
				fragment.postPhoto(bitmap, message);
			} else {
				fragment.postStatusUpdate(message);
			}
		}
	}

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_TWITTER_CODE && resultCode == RESULT_OK) {
			setSocialSelected(SocialType.Twitter, TwitterAuthActivity.isLoggedIn());
		}
		if (resultCode == RESULT_OK && requestCode == REQ_SETTING) {
			setSocialSelected(SocialType.Twitter, TwitterAuthActivity.isLoggedIn());
		}
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
	}

	/*
	*Post a tweet on twitter
	* */
	private void postOnTwitter(final String message, long replyTo) {
		final String LOG_EVENT_SOCIAL_STREAM_POST_TWITTER = "SSPostOnTwitter";
		FlurryAgent.logEvent(LOG_EVENT_SOCIAL_STREAM_POST_TWITTER);
		AnalyticsUtil.logEvent(LOG_EVENT_SOCIAL_STREAM_POST_TWITTER);
		try {

			File mediaFile = null;
			if (!TextUtils.isEmpty(imagePath)) {
				mediaFile = new File(imagePath);
			}
			if (replyTo != -1) {
				TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), message, mediaFile,
						replyTo, new com.twitter.sdk.android.core.Callback<Tweet>() {
							@Override
							public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
								System.out.println("Tweet sent");
							}

							@Override
							public void failure(TwitterException e) {
								System.out.println("Tweet posting fail");
							}
						});
			} else {
				TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), message, mediaFile,
						new com.twitter.sdk.android.core.Callback<Tweet>() {
							@Override
							public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
								System.out.println("Tweet sent");
							}

							@Override
							public void failure(TwitterException e) {
								System.out.println("Tweet posting fail");
							}
						});
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/*
	*Show the remaining characters of the post
	* */
	private void updateCharLeft(int charLength) {
		int charLeft = maxCharLimit - charLength;
		final String LEFT_LABEL = "%d/%s";
		txtCharleft.setText(String.format(Locale.getDefault(), LEFT_LABEL, charLeft, maxCharLimit));
		if (charLeft <= 20) {
			txtCharleft.setTextColor(Color.RED);
		} else {
			txtCharleft.setTextColor(Color.GRAY);
		}
	}

	/*
   * Get base 64 String from image.
   * @param bitmap : image as a Bitmap
   * @return : Image as a base64 string
   * */
	private String getPic(Bitmap bitmap) {
		return bitmap != null ? CommonUtil.getBitmapBase64(bitmap) : "";
	}

	/*
	* Set the permission for linked in activity
	* */
	public static Scope buildScope() {
		return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.W_SHARE);
	}

	/*
	*Login to Linkedin and store the login state in shared preferences
	* */
	private void doLinkedInLogin() {
		CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
		LISessionManager.getInstance(getApplicationContext()).clearSession();
		setLinkedInUpdateState();
		LISessionManager.getInstance(getApplicationContext()).init(this, buildScope(), new AuthListener() {
			@Override
			public void onAuthSuccess() {
				setLinkedInUpdateState();
				SharedPreferenceUtil.putValue(SHARE_VIA_LINKED_IN, true);
				SharedPreferenceUtil.save();
				// Button and toast changes are posted through a Handler created in the callback,
				// so they run on that thread's looper.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						btnLinkedInShare.setSelected(true);
						btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in_on);
						Toast.makeText(getApplicationContext(), "Login Success ", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onAuthError(LIAuthError error) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						System.out.println("LinkedIn: " + error.toString());
						SharedPreferenceUtil.putValue(SHARE_VIA_LINKED_IN, false);
						SharedPreferenceUtil.save();
						setLinkedInUpdateState();
						btnLinkedInShare.setSelected(false);
						btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in);
						Toast.makeText(SocialStreamPostActivity.this, R.string.error_linked_login_falied,Toast.LENGTH_SHORT).show();

					}
				});
			}
		}, true);
	}

	/*
	* Save whether the LinkedIn session is valid
	* */
	private void setLinkedInUpdateState() {
		// Saves whether the current LinkedIn session is valid as the per-event login flag that
		// isLinkedInLogin and onResume check.
		LISession accessToken = LISessionManager.getInstance(getApplicationContext()).getSession();
		if (accessToken.isValid()) {
			CommonUtil.saveIsLinkedInLogin(true, EventEdgeApplication.EVENT_ID);
			System.out.println("Access TOKEN FIND SUCCESS");
		} else {
			CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
			System.out.println("Access TOKEN NOT FIND FOR LINKEDIN");
		}
	}

	//<editor-fold desc="Async task for Linkedin share feed">
	private class PostOnLinkedIn extends AsyncTask<String, Void, String> {
		String deviceKey;
		String imgStr = "";
		private LinkedInAccessToken accessToken;
		String imageName = null;
		JSONObject jsonObject = new JSONObject();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The device key and the image encoding are prepared before the background step, on
			// the thread that calls execute.
			deviceKey = EventPreferenceUtil.getPreference("device_key", EventEdgeApplication.EVENT_ID);
			if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				if (bitmap != null) {
					imgStr = getPic(bitmap);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				// An image upload failure is only logged, so the share still goes out as text
				// only.
				try {
					if (!TextUtils.isEmpty(imgStr)) {
						imageName = AccountsAPI.imageUploadForLinkedIn(SocialStreamPostActivity.this, imgStr, EventEdgeApplication.PROFILE_ID, deviceKey);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				/**
				 * Add the post text as the "comment" of the share
				 * */
				if (!TextUtils.isEmpty(params[0])) {
					jsonObject.put("comment", params[0]);
				}
				// The content block is added only when the upload returned an image name.
				if (!TextUtils.isEmpty(imageName)) {
					JSONObject json = new JSONObject();
					json.put("title", "LinkedIn Share");
					json.put("description", "LinkedIn");
					json.put("submitted-image-url", imageName);
					json.put("submitted-url", "https://www.conference-app.example");
					jsonObject.put("content", json);
				}
				JSONObject jsonVisibility = new JSONObject();
				jsonVisibility.put("code", "anyone");
				jsonObject.put("visibility", jsonVisibility);
				String string = jsonObject.toString();
				// A built JSONObject never gives an empty string, so null comes back only when
				// building threw.
				if (!TextUtils.isEmpty(string)) {
					return string;
				} else return null;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String postBody) {
			super.onPostExecute(postBody);
			// Success and error both clear imagePath, and an error also closes the activity. A
			// null body only shows a failure toast.
			if (postBody != null) {
				APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
				apiHelper.postRequest(getApplicationContext(), shareUrl, postBody, new ApiListener() {
					@Override
					public void onApiSuccess(ApiResponse s) {
						System.out.println("Share POST RESPONSE sucessfully>>>>>>>>>>>>>" + s.getResponseDataAsJson());
						imagePath = null;
					}

					@Override
					public void onApiError(LIApiError userError) {
						System.out.println("Share POST RESPONSE unsucessfully");
						imagePath = null;
						finish();
					}
				});
			} else {
				Toast.makeText(SocialStreamPostActivity.this, "Linkedin Sharing Failed", Toast.LENGTH_SHORT).show();
			}
		}

	}

	//</editor-fold>

	public static Intent getSocialShareIntent(Context context, Bundle args) {
		Intent intent = new Intent(context, SocialStreamPostActivity.class);
		intent.putExtras(args);
		return intent;
	}
}
