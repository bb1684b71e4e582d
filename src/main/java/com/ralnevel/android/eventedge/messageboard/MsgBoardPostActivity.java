/*
 * Compose screen for a message. It counts characters against a 300 limit and lets the user link
 * Twitter and Facebook before sending. Facebook work goes through a FacebookSocialFragment added
 * under tag "fb" and looked up again by that tag whenever a login or post is needed. Twitter login
 * state is read from TwitterAuthActivity. The right action button calls postMessage, which sends
 * the trimmed text to Facebook and, when logged in, to Twitter. onExit offers post, discard or
 * cancel. Postmessages is a background task that posts through MsgBoardDAO and Twitter and reports
 * the outcome.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.twitter.TwitterAPI;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;

public class MsgBoardPostActivity extends BaseActivity implements
		FacebookSocialFragment.FacebookLoginCallback {
	public static final String TAG = "MsgBoardPostActivity";
	private View view;
	public EditText editMsg;
	private TextView txtCharleft;
	/**
	 * Character limit; updateCharLeft also writes the literal "/300", so both must change
	 * together.
	 */
	private int MAX = 300;
	private ImageView img_twitter = null;
	private ImageView btnFacebookShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must inflate view before findAllViews looks up children in it.
		init();
		findAllViews(savedInstanceState);
		setListener();
		setAllView();
	}

	private void init() {
		view = LayoutInflater.from(this).inflate(R.layout.common_window_posting, getMiddleContent());
	}

	public void onResume() {
		super.onResume();
		// Action button, back button and title are set again on every resume.
		setRightActionBtn1Resource(R.attr.post_icon, false, true);
		setBackButton();
		setModuleName(R.string.module_message_post_title);
	}

	void findAllViews(Bundle savedInstanceState) {
		editMsg = (EditText) view.findViewById(R.id.et_msg);
		txtCharleft = (TextView) view.findViewById(R.id.txt_charleft);
		img_twitter = (ImageView) view.findViewById(R.id.img_twitter);
		this.btnFacebookShare = (ImageView) view.findViewById(R.id.btnFacebookShare);
		// The null check covers a click that arrives before the fragment transaction below has
		// run, since commit is applied asynchronously.
		this.btnFacebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FacebookSocialFragment fSF = getFacebookSocialFragment();
				if (fSF != null) {
					fSF.doLogin();
				}
			}
		});
		// The tag "fb" is what getFacebookSocialFragment searches for. replace swaps out any
		// fragment already in that container.
		FacebookSocialFragment fSF = new FacebookSocialFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.socialShareFacebook, fSF, "fb").commit();
	}

	void setListener() {
		editMsg.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Posting stays enabled while length < MAX. With 299 characters the button is on and 1
			// is left; with 300 it is off and 0 is left.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = s.toString();
				int length = str.length();				
				if(length >= 0 && length < MAX){
					setRightActionBtn1Enabled(true);
				}else{
					setRightActionBtn1Enabled(false);
				}
				updateCharLeft(MAX - length);
			}
		});
		// The grey icon marks an existing Twitter login at creation.
		if (TwitterAuthActivity.isLoggedIn())
			img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_grey_icon));
		img_twitter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (TwitterAuthActivity.isLoggedIn()) {
					showMessage(MsgBoardPostActivity.this,getString(R.string.twitter_already_login));
					img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_grey_icon));
				} else {
					if (NetworkUtil.isOnline(MsgBoardPostActivity.this)) {
						Intent i = new Intent(MsgBoardPostActivity.this,TwitterAuthActivity.class);
						// Request code 10 is not checked in onActivityResult; any RESULT_OK return
						// refreshes the Twitter icon.
						startActivityForResult(i, 10);
					} else {
						showMessage(MsgBoardPostActivity.this,R.string.err_msg_no_internet);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The green icon appears only if the login actually holds after the returned activity.
		if (resultCode == RESULT_OK) {
			if (TwitterAuthActivity.isLoggedIn())
				img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_green_icon));
		}
	}

	private void updateCharLeft(int c) {
		// Counts below zero are clamped, so text over the limit shows 0/300. At 20 or fewer left
		// the counter turns red, e.g. 285 characters gives 15, shown in red.
		if (c < 0)
			c = 0;
		txtCharleft.setText(c + "/300");
		if (c <= 20) {
			txtCharleft.setTextColor(Color.RED);
		} else {
			txtCharleft.setTextColor(Color.GRAY);
		}
	}

	void setAllView() {
		setRightActionBtn1Resource(R.attr.post_icon, false, true);
		updateCharLeft(MAX);
	}

	private void postMessage() {
		hideKeyBoard(editMsg.getWindowToken());
		// Facebook is asked to post whenever its fragment is found. A Twitter success does
		// nothing, a failure shows an error, and thrown exceptions are only printed. The screen
		// stays open afterwards.
		FacebookSocialFragment fSF = getFacebookSocialFragment();
		if (fSF != null) {
			fSF.postStatusUpdate(editMsg.getText().toString().trim());
		}
		if (TwitterAuthActivity.isLoggedIn()) {
			try {
				TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), editMsg.getText().toString().trim(), null, new Callback<Tweet>() {
							@Override
							public void success(Result<Tweet> tweetResult) {
							}
							@Override
							public void failure(TwitterException exception) {
								showMessage(MsgBoardPostActivity.this, R.string.errmsg_cant_post);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private FacebookSocialFragment getFacebookSocialFragment(){
		return  (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb");
	}
	
	protected void onPause() {
		super.onPause();
		hideKeyBoard(editMsg.getWindowToken());
	}

	/**
	 * In the dialog, Yes posts, No finishes without posting, and Cancel matches no case, so it
	 * only closes the dialog.
	 */
	public void onExit() {
		String strMsg = editMsg.getText().toString();
		if ("Event Edge".length() <= 0
				&& (strMsg == null || strMsg.length() <= 0)) {
			finish();
		} else {
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case AlertDialog.BUTTON_NEUTRAL:
						finish();
						break;
					case AlertDialog.BUTTON_POSITIVE:
						postMessage();
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_msg_post)
					.setPositiveButton(R.string.alert_btn_yes, click)
					.setNegativeButton(R.string.alert_btn_cancel, click)
					.setNeutralButton(R.string.alert_btn_no, click).show();
		}
	}

	/**
	 * result starts at -1 and becomes 1 when the board post succeeds; the Twitter callbacks also
	 * write it.
	 */
	class Postmessages extends AsyncTask<String, String, Integer> {
		int result = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		protected Integer doInBackground(String... params) {
			boolean status = false;
			// params[0] and params[1] are passed straight through as MsgBoardDAO.postMessage's
			// second and third arguments, and params[1] is also the tweet text. The list screen's
			// static instance serves as the context.
			status = MsgBoardDAO.postMessage(MsgBoardListActivity.instance,params[0], params[1]);
			if (status)
				result = 1;
			if (TwitterAuthActivity.isLoggedIn()) {
				File pic = null;
				try {
					TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), params[1], pic,new Callback<Tweet>() {
								@Override
								public void success(
										Result<Tweet> tweetResult) {
									result = 1;
								}
								@Override
								public void failure(
										TwitterException exception) {
									result = -1;
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			stopProgressDialog();
			// A result of 1 sets RESULT_OK for the caller and closes the screen; any other value
			// keeps it open with an error.
			if (result.intValue() == 1) {
				showMessage(MsgBoardPostActivity.this,
						R.string.msg_post_success);
				setResult(RESULT_OK);
				finish();
			} else {
				showMessage(MsgBoardPostActivity.this,
						R.string.errmsg_cant_post);
			}
		}
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
		postMessage();
	}

	@Override
	public void onFacebookLogin(boolean success) {
		if (success) {
			btnFacebookShare.setImageResource(R.drawable.social_share_facebook_on);
		} else {
			btnFacebookShare.setImageResource(R.drawable.social_share_facebook);
		}
	}

	@Override
	public void onFacebookPostComplete(boolean success) {

	}
}
