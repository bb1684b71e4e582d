/*
 * Shows one tweet passed entirely through Intent extras: names, text, date, source, the avatar,
 * and an optional media image. The right action button rebuilds the tweet's twitter.com address
 * from the screen-name and tweet-id extras and opens it with ACTION_VIEW.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;

/**
 * One tweet from the Twitter lists (extras tweetid, username, userscreenname, tweettext,
 * tweetsource, imageurl, createddate, media); the right button opens it on twitter.com.
 */
public class TweetDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.activity_tweet_detail, getMiddleContent());
		setModuleNameByFeature(14);
		setBackButton();
		// Puts the share icon on right action button 1, which onRightActionButton1Click handles.
		setRightActionBtn1Resource(R.attr.share, false, true);
		Intent intent = getIntent();
		((TextView) view.findViewById(R.id.tweetUserName)).setText(intent.getStringExtra("username"));
		((TextView) view.findViewById(R.id.tweetScreenName)).setText("@" + intent.getStringExtra("userscreenname"));
		((TextView) view.findViewById(R.id.tweetText)).setText(intent.getStringExtra("tweettext"));
		((TextView) view.findViewById(R.id.tweetDate)).setText(intent.getStringExtra("createddate"));
		// The source arrives as HTML; it is shown as plain text and only when non-empty, otherwise
		// the view keeps its layout text.
		String source = intent.getStringExtra("tweetsource");
		if (!TextUtils.isEmpty(source)) {
			((TextView) view.findViewById(R.id.tweetSource)).setText(Html.fromHtml(source).toString());
		}
		// The image loader fetches the avatar asynchronously into the view.
		EventEdgeApplication.mImageLoader.get(intent.getStringExtra("imageurl"), (ImageView) view.findViewById(R.id.tweetUserImage));
		ImageView media = (ImageView) view.findViewById(R.id.tweetMedia);
		// The media view is made visible only when a "media" extra exists; otherwise it keeps the
		// layout's visibility.
		if (intent.hasExtra("media")) {
			media.setVisibility(View.VISIBLE);
			EventEdgeApplication.mImageLoader.get(intent.getStringExtra("media"), media);
		}
	}

	@Override
	public void onRightActionButton1Click() {
		Intent intent = getIntent();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + intent.getStringExtra("userscreenname")
				+ "/status/" + intent.getLongExtra("tweetid", 0))));
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}
}
