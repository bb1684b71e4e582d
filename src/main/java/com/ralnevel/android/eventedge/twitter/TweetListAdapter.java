/*
 * Shows a list of Tweet models as rows inflated from twitter_tweetitem, reusing rows through a
 * ViewHolder kept in each row's tag. getView fills the avatar, name, @handle, text and a formatted
 * time for each row. When the tweet's extended entities hold media with a non-empty first URL,
 * setImageViews rebuilds a grid of up to four NetworkImageViews across two inner layouts. Each
 * image carries its index and a JSON string of every media URL as view tags, which the shared
 * click listener reads back to open PhotoStreamDetailActivity at that image. setList swaps the
 * backing list without notifying observers.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.photostream.PhotoStreamDetailActivity;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The Tweet List Adapter
 * 
 */
public class TweetListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Tweet> tweetList;
	private Context context;
	/**
	 * Intent extra key; the image click listener always sends false under it.
	 */
	public static String FLAG_SHOW_BTN = "show_like_download";
	private SimpleDateFormat twitterDateFormat;
	private SimpleDateFormat displayDateFormat;
	/**
	 * One shared params instance with weight 1, given to every created image view, so images
	 * placed in the same inner layout split its width equally.
	 */
	private LinearLayout.LayoutParams param;

	/**
	 * Fixed for the adapter's life; when true every row's text view gets the Linkify.ALL auto-link
	 * mask when the row is first inflated.
	 */
	private boolean toLinkyfy;

	/**
	 * The list starts empty, and both date formats are fetched once here and reused for every row.
	 */
	TweetListAdapter(Context context, boolean toLink) {
		toLinkyfy = toLink;
		this.context = context;
		tweetList = new ArrayList<Tweet>();
		inflater = LayoutInflater.from(context);
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		twitterDateFormat = DateUtil.getTwitterDate();
		displayDateFormat = DateUtil.getTwitterDisplayDate();

	}

	/**
	 * Keeps the given reference as is; a null list is allowed, since getCount then returns 0 and
	 * getItem returns null.
	 */
	public void setList(List<Tweet> tweet) {
		tweetList = tweet;
	}

	@Override
	public int getCount() {
		if (tweetList != null)
			return tweetList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null, but an out-of-range position on a non-null list is passed
		// straight to List.get.
		if (tweetList != null)
			return tweetList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Tweet mTweet = tweetList.get(position);

		// A row is inflated and its views looked up only when no recycled row is offered; a
		// recycled row brings its holder back through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.twitter_tweetitem, null);

			holder = new ViewHolder();
			holder.userImage = (NetworkImageView) convertView
					.findViewById(R.id.iv_userimg);
			holder.username = (TextView) convertView.findViewById(R.id.txt_user);
			holder.userHandle = (TextView) 
					convertView.findViewById(R.id.txt_handle);
			holder.tweet_text = (TextView) convertView.findViewById(R.id.txt_text);
			holder.tweet_time = (TextView) convertView
					.findViewById(R.id.txt_tweet_time);
			holder.lytMedia = (LinearLayout) convertView.findViewById(R.id.lytMedia);

			holder.userImage.setDefaultImageResId(R.drawable.default_people);

			// Set only at inflation, which is enough because toLinkyfy never changes, so recycled
			// rows keep the same mask.
			if (toLinkyfy) {
				int autoLinkMask = Linkify.ALL;
				holder.tweet_text.setAutoLinkMask(autoLinkMask);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text sizes are applied on every bind, not just at inflation, so recycled rows pick up
		// the current TwitterUtil size.
		holder.tweet_text.setTextSize(TwitterUtil.getDefaultTextSize());
		holder.username.setTextSize(TwitterUtil.getDefaultTextSize());
		User user = mTweet.user;
		holder.userImage
				.setImageUrl(user.profileImageUrlHttps, EventEdgeApplication.mImageLoader);
		String handle = user.screenName;

		holder.username.setText(user.name);
		holder.userHandle.setText("@" + handle);
		holder.tweet_text.setText(mTweet.text);

		// createdAt is parsed with the Twitter format and rendered through DateUtil; if parsing
		// fails, the raw createdAt string is shown instead.
		try {
			holder.tweet_time
					.setText(DateUtil.getTWTimeString(context, twitterDateFormat.parse(mTweet.createdAt), displayDateFormat));
		} catch (ParseException e) {
			e.printStackTrace();
			holder.tweet_time.setText(mTweet.createdAt);
		}
		// Only extendedEntities is consulted; if the first media URL is empty the whole media area
		// is hidden, even when later entries have URLs.
		List<MediaEntity> entityMedia = mTweet.extendedEntities != null ? mTweet.extendedEntities.media : null;
		if (entityMedia != null && entityMedia.size() > 0 && !TextUtils.isEmpty(entityMedia.get(0).mediaUrlHttps)) {
			holder.lytMedia.setVisibility(View.VISIBLE);
			setImageViews(entityMedia, holder.lytMedia);
		} else {
			holder.lytMedia.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Both inner layouts are cleared first because a recycled row may still hold images from
	 * another tweet. The layout depends on the count: 1 goes in lyt1 with lyt2 gone, 2 puts one in
	 * each, 3 puts two in lyt1 and one in lyt2, and 4 or more put two in each. For 5 media, 4 are
	 * shown while the JSON array still lists all 5.
	 */
	private void setImageViews(List<MediaEntity> entityMedia, LinearLayout lytMedia) {
		NetworkImageView imageview1 = null, imageview2 = null, imageview3 = null, imageview4 = null;

		LinearLayout lyt1 = (LinearLayout) lytMedia.findViewById(R.id.lyt1);
		LinearLayout lyt2 = (LinearLayout) lytMedia.findViewById(R.id.lyt2);

		lyt1.removeAllViews();
   		lyt2.removeAllViews();

		int size = entityMedia.size();

		// Builds one {"image": url} object per media entity, in list order, so an index in this
		// array matches the index of the displayed image.
		JSONArray array = new JSONArray();
		for (MediaEntity entityMedia1 : entityMedia) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("image", entityMedia1.mediaUrlHttps);
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (size == 1) {
			imageview1 = getImageview(entityMedia.get(0).mediaUrlHttps);
			setListeners(imageview1, 0, array);
			lyt1.addView(imageview1);
			lyt2.setVisibility(View.GONE);
		} else if (size == 2) {
			lyt2.setVisibility(View.VISIBLE);
			imageview1 = getImageview(entityMedia.get(0).mediaUrlHttps);
			imageview2 = getImageview(entityMedia.get(1).mediaUrlHttps);

			// A 5-pixel right or bottom padding leaves a gap between neighbouring images; the last
			// image in each case gets none.
			imageview1.setPadding(0, 0, 5, 0);
			setListeners(imageview1, 0, array);
			setListeners(imageview2, 1, array);
			lyt1.addView(imageview1);
			lyt2.addView(imageview2);
			lyt2.setVisibility(View.VISIBLE);
		} else if (size == 3) {
			imageview1 = getImageview(entityMedia.get(0).mediaUrlHttps);
			imageview2 = getImageview(entityMedia.get(1).mediaUrlHttps);
			imageview3 = getImageview(entityMedia.get(2).mediaUrlHttps);

			imageview1.setPadding(0, 0, 5, 5);
			imageview2.setPadding(0, 0, 5, 0);

			setListeners(imageview1, 0, array);
			setListeners(imageview2, 1, array);
			setListeners(imageview3, 2, array);

			lyt1.addView(imageview1);
			lyt1.addView(imageview2);
			lyt2.addView(imageview3);

			lyt2.setVisibility(View.VISIBLE);
		} else {
			imageview1 = getImageview(entityMedia.get(0).mediaUrlHttps);
			imageview2 = getImageview(entityMedia.get(1).mediaUrlHttps);
			imageview3 = getImageview(entityMedia.get(2).mediaUrlHttps);
			imageview4 = getImageview(entityMedia.get(3).mediaUrlHttps);

			imageview1.setPadding(0, 0, 5, 5);
			imageview2.setPadding(0, 0, 5, 0);
			imageview3.setPadding(0, 0, 0, 5);

			setListeners(imageview1, 0, array);
			setListeners(imageview2, 1, array);
			setListeners(imageview3, 2, array);
			setListeners(imageview4, 3, array);

			lyt1.addView(imageview1);
			lyt1.addView(imageview2);
			lyt2.addView(imageview3);
			lyt2.addView(imageview4);

			lyt2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A fresh view is created on every bind, showing the placeholder drawable until the shared
	 * image loader delivers the picture and also if the load fails.
	 */
	private NetworkImageView getImageview(String url) {
		NetworkImageView imgView = new NetworkImageView(context);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setLayoutParams(param);
		imgView.setDefaultImageResId(R.drawable.social_feed_default_back);
		imgView.setErrorImageResId(R.drawable.social_feed_default_back);
		imgView.setImageUrl(url, EventEdgeApplication.mImageLoader);
		return imgView;
	}

	/**
	 * A single listener serves every image; it reads the position and URL-array string stored by
	 * setListeners and opens the detail screen at that position under feature id 14.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int posn = (Integer) v.getTag(R.id.key_tag_position);
			String array = (String) v.getTag(R.id.key_tag_array);
			Intent intent = new Intent(context, PhotoStreamDetailActivity.class);
			intent.putExtra("photoArray", array);
			intent.putExtra(FLAG_SHOW_BTN, false);
			intent.putExtra("currentIndex", posn);
			intent.putExtra("extra_feature_id", 14);

			context.startActivity(intent);
		}
	};

	/**
	 * Every image of a tweet gets the same serialized array; only the position tag differs.
	 */
	private void setListeners(NetworkImageView imgView, int posn, JSONArray array) {
		imgView.setTag(R.id.key_tag_position, posn);
		imgView.setTag(R.id.key_tag_array, array.toString());
		imgView.setOnClickListener(imageClickListener);
	}

	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView username;
		TextView userHandle;
		TextView tweet_text;
		NetworkImageView userImage;
		TextView tweet_time;
		LinearLayout lytMedia;
	}
}
