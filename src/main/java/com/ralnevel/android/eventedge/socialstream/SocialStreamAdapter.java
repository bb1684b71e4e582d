/*
 * Shows a social stream in a RecyclerView: each row renders one JSON feed object from an in-memory
 * JSONArray, and an optional last row shows a loading spinner or a retry button. Binding the last
 * position calls the load-more listener; the owner adds results through appendToFeeds and then
 * calls notifyDataChanged, which clears the loading flag. FeedHolder binds each feed and turns
 * taps into local broadcasts or activity launches. Favorite and report taps change the feed object
 * at once, then run a background task that clears the progress flags and broadcasts the server
 * result. The constructor fills static URLs and resources that the static bind helpers read, so an
 * adapter must exist before those helpers run.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.misc.AsyncTask;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.TagSpan;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed row type is 0 and the loading row type is 1; the loading row exists only while more
 * data is available.
 */
public class SocialStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context context;
	public final static String EXTRA_FEED = "extra_feed";
	public final static String EXTRA_FEED_POSITION = "extra_feed_position";
	public final static String EXTRA_ACTION = "extra_action";
	public final static String EXTRA_RESULT = "extra_result";
	public final static String EXTRA_FROM_TAB = "extra_from_tab";

	/**
	 * These statics are overwritten by every constructor call, so all adapters share the values
	 * from the most recently created one.
	 */
	private static String mediaBaseUrl;
	private static String mediaThumbBaseUrl;
	private static String profileBaseUrl;
	/**
	 * Placeholder drawable passed to the image loader for feed media.
	 */
	private static Drawable defaultDtawable;
	private static String adminName;
	private static String replyPrefix;
	/**
	 * When true, disabled favorite and report icons are hidden instead of shown dimmed; each
	 * constructor resets it to false.
	 */
	public static boolean hideFavReportOnAdmin;


	/**
	 * Feed JSON objects in display order. Several methods replace this array rather than changing
	 * it in place, so callers should not keep a reference from getFeeds across updates.
	 */
	private JSONArray feeds;

	/**
	 * Cache from profile id to display name, shared by all adapters; "-" marks a missing entry.
	 */
	public static SparseArray<String> profiles;

	private final int TYPE_FEED = 0;
	private final int TYPE_LOAD = 1;
	private final String groupType;

	/**
	 * Stops onBindViewHolder from requesting more pages while one is pending; notifyDataChanged
	 * and setLoading reset it.
	 */
	private boolean isLoading = false;
	private boolean isMoreDataAvailable = false;
	private OnLoadMoreListener loadMoreListener;

	private View.OnClickListener retryListener;
	private boolean showErrorView;
	private final SocialStreamFragment.SocialTab tab;

	/**
	 * Shared formatter that bindData passes to DateUtil to build each row's date text.
	 */
	private static SimpleDateFormat displayDateFormat;

	SocialStreamAdapter(Context context,
			SocialStreamFragment.SocialTab tab, String groupType) {
		this.context = context;
		this.tab = tab;
		this.groupType = groupType;
		this.feeds = new JSONArray();

		mediaBaseUrl = UrlUtil.EE_BASE_URL
				+ context.getString(R.string.social_stream_media_path);

		mediaThumbBaseUrl = UrlUtil.EE_BASE_URL
				+ context.getString(R.string.social_stream_media_thumbs_path);

		profileBaseUrl = UrlUtil.EE_BASE_URL
				+ context.getString(R.string.profile_image_path);

		defaultDtawable = ContextCompat.getDrawable(context,
				R.drawable.speakerstandard);

		adminName = context.getString(R.string.ss_admin);
		replyPrefix = " " + context.getString(R.string.ss_re);

		hideFavReportOnAdmin = false;
		// display date format
		displayDateFormat = DateUtil.getFeedDisplayDate();
	}

	/**
	 * Looks the name up in the lazily created cache and falls back to ProfileDAO on a miss, then
	 * caches the result. A name that is literally "-" counts as a miss, so it is fetched again on
	 * every call.
	 */
	private static String getProfileName(int profileId) {
		if (profiles == null) {
			profiles = new SparseArray<String>();
		}

		String name = profiles.get(profileId, "-");

		if (name.equals("-")) {
			name = ProfileDAO.getName(String.valueOf(profileId));
			profiles.put(profileId, name);
		}

		return name;
	}

	public static void clearProfileNameArray() {
		if (profiles != null) {
			profiles.clear();
		}
	}

	/**
	 * The retry listener is attached only when a loading row is created, so setRetryListener must
	 * run before that row first appears; later changes do not reach holders already created.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (viewType == TYPE_FEED) {
			return new FeedHolder(context, inflater.inflate(
					R.layout.social_feed_item_new, parent, false), this);
		} else {
			LoadHolder holder = new LoadHolder(inflater.inflate(
					R.layout.page_listview_loading, parent, false));

			holder.setRetryListener(retryListener);

			return holder;
		}
	}

	/**
	 * The trigger fires on the last adapter position. For example, with 20 feeds and more data
	 * available the count is 21, so binding position 20 (the loading row) calls onLoadMore once.
	 * isLoading is set even while the error view is shown, so no further load starts until the
	 * flag is reset.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading
				&& loadMoreListener != null) {
			isLoading = true;

			if (!showErrorView) {
				loadMoreListener.onLoadMore();
			}
		}

		if (getItemViewType(position) == TYPE_FEED) {
			((FeedHolder) holder).bindData(position,
					feeds.optJSONObject(position));
		} else {
			((LoadHolder) holder).bindData(showErrorView);
		}
	}

	/**
	 * Index feeds.length() is one past the last feed, which is the extra loading row that
	 * getItemCount adds.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == feeds.length()) {
			return TYPE_LOAD;
		} else {
			return TYPE_FEED;
		}
	}

	@Override
	public int getItemCount() {
		return isMoreDataAvailable ? feeds.length() + 1 : feeds.length();
	}

	/**
	 * Enabling more data also drops any error state, so the loading row comes back as a spinner.
	 */
	void setMoreDataAvailable(boolean moreAvailable) {
		isMoreDataAvailable = moreAvailable;

		if (isMoreDataAvailable) {
			showErrorView = false;
		}
	}

	/**
	 * Besides refreshing, this ends the pending-load state, so call it after each page is
	 * appended.
	 */
	void notifyDataChanged() {
		notifyDataSetChanged();

		isLoading = false;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * Switches the loading row between retry button and spinner, then refreshes.
	 */
	void showErrorView(boolean showErrorView) {
		this.showErrorView = showErrorView;

		notifyDataChanged();
	}

	void setRetryListener(View.OnClickListener retryListener) {
		this.retryListener = retryListener;
	}

	/**
	 * Returns null when the list is empty; a feed without "ts" gives an empty string.
	 */
	String getLastFeedTimestamp() {
		JSONObject feed = feeds.optJSONObject(feeds.length() - 1);

		return feed != null ? feed.optString("ts") : null;
	}

	/**
	 * Index 1 matters in the Detail tab, where appendToFeeds keeps element 0 in place above newer
	 * items.
	 */
	String getTopFeedTimestamp(boolean getSecondItem) {
		JSONObject feed = feeds.optJSONObject(getSecondItem ? 1 : 0);

		return feed != null ? feed.optString("ts") : null;
	}

	JSONArray getFeeds() {
		return this.feeds;
	}

	/**
	 * Only the first feed with the matching id is updated, followed by a full refresh.
	 */
	synchronized void updateLikeStatus(int feedId, boolean liked) {
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);

			if (feed.optInt("id") == feedId) {
				try {
					feed.put("fav", liked ? 1 : 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyDataChanged();
				break;
			}
		}
	}

	/**
	 * If "cnt" is missing, getInt throws, the count stays unchanged, and the row is still
	 * refreshed. Only that one row is redrawn.
	 */
	synchronized void updateReplyCount(int feedId) {
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);

			if (feed.optInt("id") == feedId) {
				try {
					feed.put("cnt", feed.getInt("cnt") + 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Stores reportStatus as 1 or 0 in "rptd" on the first matching feed, then refreshes the whole
	 * list.
	 */
	synchronized void updateReportStatus(int feedId, boolean reportStatus) {
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);

			if (feed.optInt("id") == feedId) {
				try {
					feed.put("rptd", reportStatus ? 1 : 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyDataChanged();
				break;
			}
		}
	}

	/**
	 * Items arrive newest first except for group type "G", whose pages are reversed before
	 * insertion. With feeds [P, a, b] and array [x, y]: the Detail tab prepends to get [P, x, y,
	 * a, b], keeping its first element on top; other tabs get [x, y, P, a, b]; "G" appending gives
	 * [P, a, b, y, x]. This method does not notify the adapter, so the caller must.
	 */
	void appendToFeeds(JSONArray array, boolean toEnd) {
		if (TextUtils.isEmpty(groupType) || !groupType.equals("G")) {
			if (toEnd) {
				for (int i = 0; i < array.length(); i++) {
					feeds.put(array.optJSONObject(i));
				}
			} else {
				if (tab == SocialStreamFragment.SocialTab.Detail) {
					JSONArray newFeeds = new JSONArray();

					try {
						// With an empty list, get(0) throws, the exception is caught, and feeds
						// stays unchanged, so nothing is prepended.
						newFeeds.put(feeds.get(0));

						for (int i = 0; i < array.length(); i++) {
							newFeeds.put(array.get(i));
						}

						for (int i = 1; i < feeds.length(); i++) {
							newFeeds.put(feeds.get(i));
						}

						feeds = newFeeds;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						feeds = concatArray(array, feeds);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (toEnd) { //reverse order
				for (int i = array.length() - 1; i >= 0; i--) {
					feeds.put(array.optJSONObject(i));
				}
			} else {
				try {
					// First put array in reverse order and then array from top
					JSONArray sorted = new JSONArray();

					for (int i = array.length() - 1; i >= 0; i--) {
						sorted.put(array.optJSONObject(i));
					}

					feeds = concatArray(sorted, feeds);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a new array holding each input's elements in argument order; the inputs are not
	 * changed.
	 */
	private JSONArray concatArray(JSONArray... arrs) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONArray arr : arrs) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	/**
	 * Inserts the favorited feed before the first feed with a smaller "ts", keeping descending
	 * time order. For example, ts [300, 200, 100] with 250 gives [300, 250, 200, 100]; with 50 the
	 * last-index branch appends it at the end. Equal timestamps place it after the existing ones.
	 */
	void appendFavorited(JSONObject favorited) {
		boolean added = false;
		int favTs = favorited.optInt("ts");
		int index = 0;
		JSONArray array = new JSONArray();

		if (feeds.length() == 0) {
			array.put(favorited);
		} else {
			index = feeds.length() - 1;

			for (int i = 0; i < feeds.length(); i++) {
				JSONObject obj = feeds.optJSONObject(i);

				if (added) {
					array.put(obj);
				} else if (favTs > obj.optInt("ts")) {
					array.put(favorited);
					array.put(obj);
					added = true;
				} else {
					array.put(obj);

					if (i == index) {
						array.put(favorited);
					}
				}
			}
		}

		feeds = array;

		notifyDataChanged();
	}

	/**
	 * Drops every feed with the id and records a matched index in pos for the remove animation.
	 * After 800 ms a full refresh runs, which also clears isLoading; with a null handler only the
	 * removal is notified.
	 */
	void removeFeed(Handler handler, int feedId) {
		final JSONArray array = new JSONArray();
		int pos = 0;

		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);

			if (feedId == feed.optInt("id")) {
				pos = i;
			} else {
				array.put(feed);
			}
		}

		feeds = array;

		// refresh only the removed feed
		notifyItemRemoved(pos);

		if (handler != null) {
			// full refresh once the removal has been shown
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyDataChanged();
				}
			}, 800);
		}
	}

	/**
	 * Does not notify the view; a refresh must follow.
	 */
	void resetFeeds() {
		feeds = new JSONArray();
	}

	interface OnLoadMoreListener {
		void onLoadMore();
	}

	public static class FeedHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener,
			View.OnCreateContextMenuListener {

		/**
		 * Compared against the name so that a name stored as the text "null" shows the admin
		 * label.
		 */
		private static final String NULL = "null";

		private final Context context;
		private final View progress;
		private final SocialStreamFragment.SocialTab tab;
		private final SocialStreamAdapter adapter;
		private final String groupType;

		private final RoundedImageView profilePic;
		private final CustomTextView txtTitle, txtJob;
		private final TextView txtDate;
		private final LinkEnabledTextView txtFeed;
		private final ImageView media;
		private final CustomTextView txtReplyCount;
		private final CustomTextView txtCompany;
		private final CustomTextView txtReplies;

		private final ImageView iv_favourite;
		private final ImageView imgReport;

		/**
		 * Reused for every bind to turn the feed's "ts" into a Date.
		 */
		private Calendar calendar = Calendar.getInstance();

		/**
		 * User and profile id 0 marks posts by the admin.
		 */
		public static final int ADMIN = 0;
		private final boolean isUserGroupChat;

		// this will be true when click event handled for txtFeed clickable
		// links
		private boolean linkClicked = false;
		/**
		 * Set by bindData; every listener acts on the feed and position last bound to this
		 * recycled holder.
		 */
		private JSONObject feed;
		private int pos;

		private final Drawable replyOn;
		private final Drawable replyOff;

		/**
		 * Listeners are wired once here and read the current feed when fired. The row itself is
		 * clickable only outside the Detail tab.
		 */
		FeedHolder(Context context, View itemView,
				SocialStreamAdapter adapter) {
			super(itemView);

			this.context = context;
			this.adapter = adapter;
			this.tab = adapter.tab;
			this.groupType = adapter.groupType;

			profilePic = (RoundedImageView) itemView
					.findViewById(R.id.iv_userPic);
			txtTitle = (CustomTextView) itemView.findViewById(R.id.txtTitle);
			txtJob = (CustomTextView) itemView.findViewById(R.id.txtSubTitle1);
			txtDate = (TextView) itemView.findViewById(R.id.txtDate);
			txtFeed = (LinkEnabledTextView) itemView
					.findViewById(R.id.txtDetail);
			media = (ImageView) itemView.findViewById(R.id.imgPhoto);
			txtReplyCount = (CustomTextView) itemView
					.findViewById(R.id.replyCount);
			txtCompany = (CustomTextView) itemView
					.findViewById(R.id.txtSubTitle2);
			txtReplies = (CustomTextView) itemView
					.findViewById(R.id.txtReplies);

			profilePic.setOnClickListener(this);
			txtTitle.setOnClickListener(this);
			txtFeed.setMovementMethod(LinkMovementMethod.getInstance());
			txtFeed.setOnTextLinkClickListener(textLinkClickListener);

			if (tab != SocialStreamFragment.SocialTab.Detail) {
				itemView.setOnClickListener(this);
			}

			// A tap on a link sets linkClicked first, so this handler swallows that tap instead of
			// also opening the detail view through itemView.
			txtFeed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!linkClicked) {
						itemView.performClick();
					} else {
						linkClicked = false;
					}
				}
			});

			media.setOnClickListener(mediaClickListener);

			iv_favourite = (ImageView) itemView
					.findViewById(R.id.iv_favourite);
			iv_favourite.setOnClickListener(favoriteClickListener);

			imgReport = (ImageView) itemView.findViewById(R.id.iv_report);
			imgReport.setOnClickListener(reportClickListener);

			txtReplyCount.setOnClickListener(replyClickListener);

			progress = itemView.findViewById(R.id.progress);

			replyOn = ContextCompat.getDrawable(context,
					R.drawable.social_reply_icon);
			replyOff = ContextCompat.getDrawable(context,
					R.drawable.social_reply_icon_off);
			// Group chat rows hide the reply count and disable favorites in bindData.
			isUserGroupChat = SocialStreamFragment.isUserGroupChat(groupType);
		}

		/**
		 * Set Company / Organization
		 */
		static void setCompany(CustomTextView txtCompany, JSONObject feed) {
			// The company line is hidden when the value is empty or absent.
			String comp = feed.optString("company");

			if (!TextUtils.isEmpty(comp)) {
				txtCompany.setText(comp);
				txtCompany.setVisibility(View.VISIBLE);
			} else {
				txtCompany.setVisibility(View.GONE);
			}
		}

		/**
		 * Set Job title
		 */
		static void setJob(CustomTextView txtJob, JSONObject feed) {
			// The job title line is hidden when the value is empty or absent.
			String title = feed.optString("job_title");

			if (!TextUtils.isEmpty(title)) {
				txtJob.setText(title);
				txtJob.setVisibility(View.VISIBLE);
			} else {
				txtJob.setVisibility(View.GONE);
			}
		}

		/**
		 * Display profile picture
		 */
		static void setProfilePicture(RoundedImageView profilePic,
				boolean isAdmin, JSONObject feed) {
			// person's profile picture
			String pic = feed.optString("pic");

			// The default image is set before the URL, so a null URL or a failed load shows the
			// admin or people placeholder.
			profilePic
					.setDefaultImageResId(isAdmin ? R.drawable.app_launcher_flat
							: R.drawable.default_people);

			if (!TextUtils.isEmpty(pic)) {
				profilePic.setImageUrl(
						profileBaseUrl + feed.optString("pic"),
						EventEdgeApplication.mImageLoader);
			} else {
				profilePic.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}
		}

		/**
		 * Display media (attachment)
		 */
		static void setFeedMedia(ImageView media, JSONObject feed) {
			// The tag holds the thumbnail URL, or an empty string when there is no media; the tap
			// handler builds the full-size URL separately from mediaBaseUrl.
			String imageUrl = feed.optString("media");

			// Media (image / gif)
			if (!TextUtils.isEmpty(imageUrl)) {
				media.setVisibility(View.VISIBLE);

				imageUrl = mediaThumbBaseUrl + imageUrl;

				EventEdgeApplication.mImageLoader.get(imageUrl, media,
						defaultDtawable);

				media.setTag(imageUrl);
			} else {
				media.setVisibility(View.GONE);

				// No media: request with no URL, leaving the default drawable
				EventEdgeApplication.mImageLoader.get(null, media,
						defaultDtawable);

				media.setTag("");
			}
		}

		/**
		 * Builds a reply prefix from the parent profile: admin parents use "admin_nm", others use
		 * the cached profile name, and -1 means no prefix. The prefix is replyPrefix + name + " ",
		 * and anything over 45 characters is cut to 45 plus "...". It is stored in "replying_to"
		 * so later binds skip the lookup.
		 */
		static void setFeedText(final LinkEnabledTextView txtFeed,
				JSONObject feed) {
			int profileId = feed.optInt("p_profile_id");
			String feedText = feed.optString("feed");
			String prefix = feed.optString("replying_to");

			if (TextUtils.isEmpty(prefix)) {
				if (profileId == ADMIN) {
					prefix = replyPrefix + feed.optString("admin_nm") + " ";
				} else if (profileId != -1) {
					prefix = replyPrefix + getProfileName(profileId) + " ";
				}

				if (!TextUtils.isEmpty(prefix)) {
					// Limit the recipient name length
					if (prefix.length() > 45) {
						prefix = prefix.substring(0, 45) + "...";
					}

					// Put this value into Json Object so that this process
					// won't perform twice if the feed List Item is not changed
					try {
						feed.put("replying_to", prefix);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Links from the text this recycled view showed before are cleared before new text is
			// set and scanned again.
			txtFeed.clearLinks();

			// Add the recipient name as prefix at the Feed Display
			if (!TextUtils.isEmpty(prefix)) {
				txtFeed.setText(prefix + " " + feedText);
			} else {
				txtFeed.setText(feedText);
			}

			txtFeed.gatherLinksForText();

			if (!TextUtils.isEmpty(prefix)) {
				Spannable formattedContent = new SpannableString(
						txtFeed.getText());
				// The text is prefix + " " + feed, so both spans cover only the prefix, not the
				// joining space.
				int endPosition = prefix.length();
				// Smaller text size for the recipient prefix
				formattedContent.setSpan(new RelativeSizeSpan(0.92f), 0,
						endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Tag background behind the recipient prefix
				formattedContent.setSpan(new TagSpan(0xFFECECEC,
						Color.BLACK), 0, endPosition,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				txtFeed.setText(formattedContent);
			}

			// Hides the view when both feed text and prefix are empty.
			if (txtFeed.getText().length() == 0) {
				txtFeed.setVisibility(View.GONE);
			} else {
				txtFeed.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Toggles "rptd" right away and sets "fav_progress" so later binds show the spinner and
		 * disable both buttons. When reporting with auto-hide on, "progress_defuse" dims the row
		 * to 0.4 alpha. ReportFeedTask clears both flags when the request completes.
		 */
		private void doReport() {
			int rptd = feed.optInt("rptd") == 1 ? 0 : 1;

			try {
				feed.put("rptd", rptd);
				feed.put("fav_progress", true);

				if (rptd == 1 && CommonsDAO.isFeedAutoHideOnReport()) {
					feed.put("progress_defuse", true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			progress.setVisibility(View.VISIBLE);

			imgReport.setEnabled(false);
			imgReport.setImageResource(rptd == 1 ? R.drawable.social_report_icon_on
					: R.drawable.social_report_icon);

			adapter.notifyDataChanged();

			new ReportFeedTask(context, feed, rptd == 1, tab)
					.execute(new Void[0]);
		}

		/**
		 * isAdmin matches usr_id "0"; isMyPost compares usr_id with the signed-in profile id.
		 * These decide the context menu, the name fallback, and whether favorite and report are
		 * active.
		 */
		void bindData(int pos, JSONObject feed) {
			this.pos = pos;
			this.feed = feed;
			boolean isAdmin = feed.optString("usr_id").equalsIgnoreCase(
					String.valueOf(ADMIN));

			boolean isMyPost = !isAdmin
					&& feed.optString("usr_id").equalsIgnoreCase(
							EventEdgeApplication.PROFILE_ID);

			// Context menu only for own posts outside the detail tab

			itemView.setOnCreateContextMenuListener(tab != SocialStreamFragment.SocialTab.Detail
					&& isMyPost ? this
					: null);

			// Set Profile Picture
			// person's profile picture
			setProfilePicture(profilePic, isAdmin, feed);

			// Set Job title
			setJob(txtJob, feed);

			// Set Company / Organization
			setCompany(txtCompany, feed);

			// name
			String title = feed.optString("usr_nm");
			
			if (isAdmin) {
				txtTitle.setText(TextUtils.isEmpty(title) || NULL.equals(title) ? adminName
						: title);
			} else {
				txtTitle.setText(title);
			}

			// Date
			calendar.setTimeInMillis(feed.optLong("ts") * 1000L);
			txtDate.setText(DateUtil
					.getFeedTimeString(context, calendar.getTime(),
							displayDateFormat));

			// Feed Text
			setFeedText(txtFeed, feed);

			// Media (image / gif)
			setFeedMedia(media, feed);

			int favProgressInt = 0;
			boolean fp = feed.optBoolean("fav_progress");

			if (fp) {
				progress.setVisibility(View.VISIBLE);

				favProgressInt = 1;
			} else {
				progress.setVisibility(View.INVISIBLE);

				favProgressInt = 0;
			}

			// Admin posts and group chats show a disabled favorite icon, and hide it when
			// hideFavReportOnAdmin is set or the row is a group chat.
			if (!isAdmin && !isUserGroupChat) {
				int fv = feed.optInt("fav");

				// Favorite
				iv_favourite
						.setImageResource(fv == 1 ? R.drawable.social_like_icon_on
								: R.drawable.social_like_icon);
				iv_favourite.setEnabled(true);

				if (hideFavReportOnAdmin) {
					iv_favourite.setVisibility(View.VISIBLE);
				}
			} else {
				iv_favourite.setImageResource(R.drawable.social_like_icon_off);
				iv_favourite.setEnabled(false);

				if (hideFavReportOnAdmin || isUserGroupChat) {
					iv_favourite.setVisibility(View.GONE);
				}
			}

			// A reported feed that is pending auto-hide stays dimmed until the task clears the
			// flag.
			if (feed.optBoolean("progress_defuse")) {
				itemView.setAlpha(0.4f);
			} else {
				itemView.setAlpha(1);
			}

			// Reporting is offered only on other users' non-admin posts outside the Announcement
			// tab.
			if (!isAdmin && !isMyPost
					&& tab != SocialStreamFragment.SocialTab.Announcement) {
				// Report Content
				imgReport.setVisibility(View.VISIBLE);
				imgReport.setEnabled(true);
				imgReport.setAlpha(1f);

				if (feed.optInt("rptd") == 1) {
					imgReport.setImageResource(R.drawable.social_report_icon_on);
				} else {
					imgReport.setImageResource(R.drawable.social_report_icon);
				}
			} else {
				imgReport.setImageResource(R.drawable.social_report_icon_off);
				imgReport.setEnabled(false);
				imgReport.setAlpha(0.5f);

				if (hideFavReportOnAdmin) {
					imgReport.setVisibility(View.GONE);
				}
			}

			// While a favorite or report request is pending, both buttons stay disabled, whatever
			// the branches above set.
			if (favProgressInt == 1) {
				iv_favourite.setEnabled(false);
				imgReport.setEnabled(false);
			}

			// Reply container (Count and Reply button)
			// p_id = 0 is original feed, else it is a reply

			int pid = feed.optInt("p_id");

			// In the Detail tab the parent feed shows a replies label; every other row shows a
			// numeric count, or empty text when the count is 0.
			if (pid == 0 && tab == SocialStreamFragment.SocialTab.Detail) {
				txtReplies.setVisibility(View.VISIBLE);

				int replyCount = feed.optInt("cnt");

				if (replyCount > 0) {
					txtReplies.setText(context.getString(
							R.string.ss_replies,
							feed.optString("cnt")));
					txtReplies.setEnabled(true);
				} else {
					txtReplies.setEnabled(false);
					txtReplies.setText(R.string.lbl_no_replies);
				}
			} else {
				txtReplies.setVisibility(View.GONE);

				int count = feed.optInt("cnt");

				if (count > 0) {
					txtReplyCount.setVisibility(View.VISIBLE);
					txtReplyCount.setText(String.format(Locale.getDefault(),
							"%d", count));
				} else {
					txtReplyCount.setText("");
				}
			}

			if (isUserGroupChat) {
				txtReplyCount.setVisibility(View.GONE);
			} else {
				// Replies cannot be replied to, so their reply control is disabled and shows the
				// off icon.
				if (pid > 0) {
					txtReplyCount.setEnabled(false);
					txtReplyCount.setCompoundDrawablesWithIntrinsicBounds(
							replyOff, null, null, null);
				} else {
					txtReplyCount.setCompoundDrawablesWithIntrinsicBounds(
							replyOn, null, null, null);
					txtReplyCount.setEnabled(true);
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_userPic:
			case R.id.txtTitle:
				int profId = feed.optInt("usr_id");

				if (profId > 0
						&& ProfileDAO.isProfileSearchable(String
								.valueOf(profId))) {
					context.startActivity(ProfileDetailActivity.getIntent(
							context, String.valueOf(profId)));
				}
				break;
			default:
				Intent intent = new Intent(
						"SocialStreamActivity.BROADCAST_ACTION");
				intent.putExtra(EXTRA_ACTION, Action.Detail);
				intent.putExtra(EXTRA_FEED, feed.toString());
				LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
				break;
			}
		}

		@Override
		public boolean onLongClick(View view) {

			return false;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu
					.add(pos, R.string.option_edit, this.tab.ordinal(),
							context.getString(R.string.option_edit));

			menu.add(pos, R.string.option_delete, this.tab.ordinal(),
					context.getString(R.string.option_delete));
		}

		/**
		 * Hashtags and mentions start an in-app search through a broadcast; any other link text
		 * opens in the web view activity.
		 */
		private TextLinkClickListener textLinkClickListener = new TextLinkClickListener() {
			@Override
			public void onTextLinkClick(View textView, String clickedString) {
				linkClicked = true;
				if (clickedString.startsWith("#")
						|| clickedString.startsWith("@")) {
					Intent intent = new Intent(
							"SocialStreamActivity.BROADCAST_START_SEARCH");
					intent.putExtra("extra_search_text",
							clickedString);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
				} else {
					context.startActivity(WebViewActivityNew.getIntent(
							context, clickedString, null, true));
				}
			}
		};

		/**
		 * Broadcasts a Reply action with the feed JSON for the hosting screen to handle.
		 */
		private View.OnClickListener replyClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"SocialStreamActivity.BROADCAST_ACTION");
				intent.putExtra(EXTRA_ACTION, Action.Reply);
				intent.putExtra(EXTRA_FEED, feed.toString());
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(intent);
			}
		};

		/**
		 * Opens the full-size image, not the thumbnail shown in the row, with the feed text as its
		 * caption.
		 */
		private View.OnClickListener mediaClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = mediaBaseUrl + feed.optString("media");

				context.startActivity(ImageViewActivity.getIntent(context,
						url, feed.optString("feed")));
			}
		};

		/**
		 * Toggles "fav" at once, swaps the icon, plays a pulse and shows the spinner. FavoriteTask
		 * then sends the new value and clears the progress flag when the request completes.
		 */
		private View.OnClickListener favoriteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int favInt = feed.optInt("fav");
				int val = favInt == 1 ? 0 : 1;

				try {
					feed.put("fav", val);
					feed.put("fav_progress", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				iv_favourite.setImageResource(favInt == 1 ? R.drawable.social_like_icon
						: R.drawable.social_like_icon_on);

				Animation animation = AnimationUtils.loadAnimation(FeedHolder.this.context,R.anim.social_anim_pulse);
				iv_favourite.startAnimation(animation);
				
				progress.setVisibility(View.VISIBLE);

				iv_favourite.setEnabled(false);
				imgReport.setEnabled(true);

				new FavoriteTask(FeedHolder.this.context, feed, val == 1, tab)
						.execute(new Void[0]);
			}
		};

		/**
		 * The confirmation wording depends on whether the feed is already reported, and an extra
		 * sentence is added when auto-hide on report is on. Only Yes calls doReport; No just
		 * closes the dialog.
		 */
		private View.OnClickListener reportClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg;

				if (feed.has("rptd") && feed.optInt("rptd") == 1) {
					msg = context.getString(R.string.alert_report_remove_feed1);
				} else {
					msg = context.getString(R.string.alert_report_feed1);
				}

				if (CommonsDAO.isFeedAutoHideOnReport()) {
					msg += context.getString(R.string.alert_report_feed2);
				}

				new AlertDialog.Builder(context)
						.setTitle(R.string.alert_confirm_report)
						.setMessage(msg)
						.setCancelable(true)
						.setPositiveButton(R.string.alert_btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										doReport();
									}
								})
						.setNegativeButton(R.string.alert_btn_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

									}
								}).show();
			}
		};
	}

	/**
	 * Sends 1 or 0 for the feed's id under the "fav" type. Because the task holds the same
	 * JSONObject that sits in the adapter's array, clearing the flags in onPostExecute is seen by
	 * the next bind. The broadcast carries the tab, id, new state, server result and updated feed.
	 */
	private static class FavoriteTask extends AsyncTask<Void, Void, JSONObject> {
		private final JSONObject feed;
		private final Context context;
		private final boolean liked;
		private final SocialStreamFragment.SocialTab tab;

		FavoriteTask(Context context, JSONObject feed, boolean liked,
				SocialStreamFragment.SocialTab tab) {
			this.context = context;
			this.feed = feed;
			this.liked = liked;
			this.tab = tab;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... nothing) {
			return SocialStreamAPI.markFavoriteOrReport(liked ? 1 : 0,
					feed.optInt("id"), "fav");
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			super.onPostExecute(jObj);

			try {
				feed.put("fav_progress", false);
				feed.put("progress_defuse", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(
					"SocialStreamFragment.BROADCAST_FAVORITE");
			Bundle bundle = new Bundle();
			bundle.putSerializable(EXTRA_FROM_TAB, tab);
			bundle.putInt("extra_id", feed.optInt("id"));
			bundle.putBoolean(EXTRA_ACTION, liked);
			bundle.putString(EXTRA_RESULT, jObj.toString());
			bundle.putString(EXTRA_FEED, feed.toString());
			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Sends 1 or 0 under the "rpt" type for the feed's id. On completion it clears both progress
	 * flags on the shared feed object and broadcasts the tab, id, requested state, server result
	 * and feed.
	 */
	private static class ReportFeedTask extends
			AsyncTask<Void, Void, JSONObject> {
		private final JSONObject feed;
		private final Context context;
		private final SocialStreamFragment.SocialTab tab;
		private final boolean reported;

		ReportFeedTask(Context context, JSONObject feed, boolean reported,
				SocialStreamFragment.SocialTab tab) {
			this.context = context;
			this.feed = feed;
			this.reported = reported;
			this.tab = tab;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			return SocialStreamAPI.markFavoriteOrReport(reported ? 1 : 0,
					feed.optInt("id"), "rpt");
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			super.onPostExecute(jObj);

			try {
				feed.put("fav_progress", false);
				feed.put("progress_defuse", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(
					"SocialStreamFragment.BROADCAST_REPORT");
			Bundle bundle = new Bundle();
			bundle.putSerializable(EXTRA_FROM_TAB, tab);
			bundle.putInt("extra_id", feed.optInt("id"));
			bundle.putBoolean(EXTRA_ACTION, reported);
			bundle.putString(EXTRA_RESULT, jObj.toString());
			bundle.putString(EXTRA_FEED, feed.toString());
			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Holds the trailing row's spinner and retry button, only one of which is visible at a time.
	 */
	private static class LoadHolder extends RecyclerView.ViewHolder {
		private final View progressBar;
		private final View btnRetry;

		LoadHolder(View itemView) {
			super(itemView);

			progressBar = itemView.findViewById(R.id.progrressBar);
			btnRetry = itemView.findViewById(R.id.btnRetry);
		}

		void setRetryListener(View.OnClickListener listener) {
			btnRetry.setOnClickListener(listener);
		}

		void bindData(boolean showErrorView) {
			if (showErrorView) {
				progressBar.setVisibility(View.GONE);
				btnRetry.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Values sent as EXTRA_ACTION in broadcasts; this adapter sends Detail and Reply.
	 */
	public enum Action {
		Detail, New, Reply, Edit, Delete
	}
}
