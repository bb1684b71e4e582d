/*
 * Lets the user connect or disconnect Twitter, LinkedIn and Facebook for the current event.
 * onCreate inflates the layout, then each setup method either hides its row, when the per-event
 * SocialSettings flag is off, or paints the row's status label and attaches a click handler.
 * Clicking a connected row opens a confirm dialog whose request code comes back to
 * onPositiveButtonClicked. Clicking a disconnected row starts a login, but only when online.
 * Results from onActivityResult, the Facebook fragment callback and the LinkedIn AuthListener all
 * repaint the label by reading login state back from CommonUtil or TwitterAuthActivity, not from
 * local fields.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

public class SocialSettingActivity extends BaseActivity implements
		ISimpleDialogListener, FacebookSocialFragment.FacebookLoginCallback {

	/**
	 * Dialog request codes used by onPositiveButtonClicked to tell which service the user
	 * confirmed logging out of; they must stay distinct.
	 */
	private final static int REQUEST_LINKED_IN = 1;
	private final static int REQUEST_FACEBOOK = 2;
	private final static int REQUEST_TWITTER = 3;

	private LinearLayout lytTwitter;
	private LinearLayout lytFacebook;

	private LinearLayout lytLinkedIn;

	private CustomTextView lblFacebookConnected;
	private CustomTextView lbltwitterConnected;
	private CustomTextView lblLinkedInConnected;
	/**
	 * Background of a status label when not connected; the next constant is used once connected.
	 * Both are parsed in setLayoutColor.
	 */
	public static String CONNECT_BACK_COLOR = "#e0e0e0";

	public static String CONNECTED_BACK_COLOR = "#81c784";

	private FacebookSocialFragment facebookSocialFragment;
	private View view;

	private int REQ_FLICKR_CODE = 11;
	/**
	 * Request code for TwitterAuthActivity, separate from the dialog code REQUEST_TWITTER; only
	 * this value triggers the Twitter repaint in onActivityResult.
	 */
	private int REQ_TWITTER_CODE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setBackButton();
		setHomeButton();
		setModuleName(getString(R.string.social_setting));
		init();
	}

	private void init() {

		LayoutInflater inflater = LayoutInflater.from(this);
		// With a non-null root, inflate attaches the layout and returns that root, so view is the
		// middle content container and findViewById searches inside it.
		view = inflater.inflate(R.layout.social_setting, getMiddleContent());
		setTwitterLayout();
		setLinkedIn();
		setFacebookLayout();

	}

	private void setLinkedIn() {

		// When the event disables LinkedIn the row is hidden and the label field stays null; this
		// is safe only because the dialog and login paths that repaint it start from clicking this
		// row.
		if (!SocialSettings
				.getBoolean("ss_linkedin", EventEdgeApplication.EVENT_ID)) {
			view.findViewById(R.id.lytLinkedIn).setVisibility(View.GONE);
			return;
		}

		lytLinkedIn = (LinearLayout) view.findViewById(R.id.lytLinkedIn);
		lblLinkedInConnected = (CustomTextView) lytLinkedIn
				.findViewById(R.id.lblLinkedInConnected);
		setLayoutColor(lblLinkedInConnected,
				CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), false);
		lytLinkedIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Already logged in: ask to confirm logout, and the answer arrives in
				// onPositiveButtonClicked with REQUEST_LINKED_IN. Otherwise log in if online, or
				// show a short toast.
				if (CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID)) {
					SimpleDialogFragment
							.createBuilder(SocialSettingActivity.this,
									getSupportFragmentManager())
							.setTitle(R.string.social_setting_lbl_linkedin)
							.setMessage(R.string.alert_message_logout)
							.setPositiveButtonText(R.string.alert_btn_ok)
							.setNegativeButtonText(R.string.alert_btn_cancel)
							.setRequestCode(REQUEST_LINKED_IN).show();
				} else {
					if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
						
						doLinkedInLogin();
					} else {
						Toast.makeText(SocialSettingActivity.this,
								R.string.err_msg_no_internet, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

	}

	private void setTwitterLayout() {

		if (!SocialSettings.getBoolean("ss_twitter", EventEdgeApplication.EVENT_ID)) {
			view.findViewById(R.id.lytTwitter).setVisibility(View.GONE);
			return;
		}
		lytTwitter = (LinearLayout) view.findViewById(R.id.lytTwitter);
		lbltwitterConnected = (CustomTextView) lytTwitter
				.findViewById(R.id.lbltwitterConnected);
		setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(),
				false);

		lytTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The check is the reverse of the other rows: here the login branch comes first
				// and the logout dialog second.
				if (!TwitterAuthActivity.isLoggedIn()) {
					if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
						Intent intent = new Intent(SocialSettingActivity.this,
								TwitterAuthActivity.class);
						startActivityForResult(intent, REQ_TWITTER_CODE);
					} else {
						Toast.makeText(SocialSettingActivity.this,
								R.string.err_msg_no_internet, Toast.LENGTH_SHORT)
								.show();
					}
				} else {

					SimpleDialogFragment
							.createBuilder(SocialSettingActivity.this,
									getSupportFragmentManager())
							.setTitle(R.string.social_setting_lbl_twitter)
							.setMessage(R.string.alert_message_logout)
							.setPositiveButtonText(R.string.alert_btn_ok)
							.setNegativeButtonText(R.string.alert_btn_cancel)
							.setRequestCode(REQUEST_TWITTER).show();
				}
			}
		});
	}

	private void setFacebookLayout() {
		if (!SocialSettings.getBoolean("ss_facebook", EventEdgeApplication.EVENT_ID)) {
			view.findViewById(R.id.lytFacebook).setVisibility(View.GONE);
			return;
		}
		lytFacebook = (LinearLayout) view.findViewById(R.id.lytFacebook);
		lblFacebookConnected = (CustomTextView) lytFacebook
				.findViewById(R.id.lblFacebookConnected);
		setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(),
				false);

		// The fragment is added once under the tag fb_social. The click handler and
		// getFacebookSocialFragment look it up by that tag rather than by the field. replace swaps
		// out any fragment already in the container.
		if (facebookSocialFragment == null) {
			facebookSocialFragment = new FacebookSocialFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.facebookFragmentcontainer,
							facebookSocialFragment, "fb_social").commit();
		}

		lytFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (CommonUtil.isFacebookLoggedIn()) {
					SimpleDialogFragment
							.createBuilder(SocialSettingActivity.this,
									getSupportFragmentManager())
							.setTitle(R.string.social_setting_lbl_facebook)
							.setMessage(R.string.alert_message_logout)
							.setPositiveButtonText(R.string.alert_btn_ok)
							.setNegativeButtonText(R.string.alert_btn_cancel)
							.setRequestCode(REQUEST_FACEBOOK).show();
				} else {
					if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
						((FacebookSocialFragment)getSupportFragmentManager()
								.findFragmentByTag("fb_social")).doLogin();
					} else {
						showMessage(SocialSettingActivity.this,
								R.string.err_msg_no_internet);
					}
				}
			}
		});

	}

	/**
	 * Sets the label to the connected or connect text and colour. Callers pass animateScale false
	 * for the first paint and true after a state change, so the scale_up animation marks only
	 * changes.
	 */
	private void setLayoutColor(CustomTextView textView, boolean isConnected,
			boolean animateScale) {
		if (!isConnected) {
			textView.setBackgroundColor(GraphicsUtil
					.parseColor(CONNECT_BACK_COLOR));
			textView.setText(getString(R.string.social_setting_lbl_connect));
		} else {
			textView.setBackgroundColor(GraphicsUtil
					.parseColor(CONNECTED_BACK_COLOR));
			textView.setText(getString(R.string.social_setting_lbl_connected));
		}
		if (animateScale) {
			Animation animScale = AnimationUtils.loadAnimation(this,
					R.anim.scale_up);
			textView.startAnimation(animScale);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled Twitter login, or any other non-OK result, leaves the label unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_TWITTER_CODE) {
				setLayoutColor(lbltwitterConnected,
						TwitterAuthActivity.isLoggedIn(), true);
			} 
		}
		// Every result, whatever its code, is handed to the LinkedIn session manager so the SDK
		// can finish the login it started in doLinkedInLogin.
		LISessionManager.getInstance(getApplicationContext()).onActivityResult(
				this, requestCode, resultCode, data);

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// For LinkedIn only the saved flag is cleared; the SDK session itself is cleared at the
		// next login attempt in doLinkedInLogin. Each branch re-reads state after the change, so
		// the label shows what was actually stored.
		if (requestCode == REQUEST_LINKED_IN) {
			CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
			setLayoutColor(lblLinkedInConnected,
					CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), true);
		} else if (requestCode == REQUEST_FACEBOOK) {
			getFacebookSocialFragment().doLogOut();
			setLayoutColor(lblFacebookConnected,
					CommonUtil.isFacebookLoggedIn(), true);
		} else if (requestCode == REQUEST_TWITTER) {
			// Marks this activity's result as OK for whichever activity started it, so it can
			// react to the Twitter logout.
			setResult(RESULT_OK);
			TwitterAuthActivity.logoutTwitter(this);
			setLayoutColor(lbltwitterConnected,
					TwitterAuthActivity.isLoggedIn(), true);
		}

	}

	/**
	 * Cancel needs no action; the dialog closes and login state is untouched.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	private FacebookSocialFragment getFacebookSocialFragment() {

		return (FacebookSocialFragment) getSupportFragmentManager()
				.findFragmentByTag("fb_social");

	}
	

	/**
	 * Called by FacebookSocialFragment. The result is persisted first, then read back to repaint
	 * with animation.
	 */
	@Override
	public void onFacebookLogin(boolean isLogin) {
	
		CommonUtil.saveIsFacebookLogin(isLogin);
		setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(),
				true);
	}
	
	
	/**
	 * Action button hooks from BaseActivity are left empty, so these buttons do nothing on this
	 * screen.
	 */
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

	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {

	}
	
	/**
	 * Permissions requested at LinkedIn login: basic profile, email address and writing shares.
	 */
	public static Scope buildScope() {
		return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS,
				Scope.W_SHARE);
	}
	
	/**
	 * Clearing the flag and the session first means a stale token cannot leave the row showing
	 * connected. The following setLinkedInUpdateState therefore stores false until the SDK reports
	 * a valid session.
	 */
	private void doLinkedInLogin() {
		CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
		LISessionManager.getInstance(getApplicationContext()).clearSession();
		setLinkedInUpdateState();
		LISessionManager.getInstance(getApplicationContext()).init(this,
				buildScope(), new AuthListener() {
					@Override
					public void onAuthSuccess() {
						setLinkedInUpdateState();
						SharedPreferenceUtil.putValue("share_on_linkedin", true);
						SharedPreferenceUtil.save();
						// A Handler created here is bound to the current thread's looper, so the
						// repaint and toast run later from its message queue.
						new Handler().post(new Runnable() { 
					        @Override
					        public void run() {
					        	setLayoutColor(lblLinkedInConnected,
										CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), true);
					        	Toast.makeText(getApplicationContext(), "Login Success ",
										Toast.LENGTH_LONG).show();
					        }
					    });
					}

					@Override
					public void onAuthError(LIAuthError error) {
						
						// On failure, sharing to LinkedIn is switched off and the flag is
						// recomputed from the session. The label is repainted without animation,
						// since it normally stays at connect, and a short error toast is shown.
						new Handler().post(new Runnable() { 
					        @Override 
					        public void run() { 
					        	System.out.println("LinkedIn: "+error.toString());
								SharedPreferenceUtil.putValue("share_on_linkedin", false);
								SharedPreferenceUtil.save();
					            setLinkedInUpdateState();
								setLayoutColor(lblLinkedInConnected,CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), false);
								Toast.makeText(SocialSettingActivity.this, R.string.error_linked_login_falied, Toast.LENGTH_SHORT).show();
					        } 
					    }); 
					}
				}, true);
	}
	
	  /**
	   * Derives the LinkedIn login flag from the SDK session's validity and saves it for the
	   * current event. It is called before init and again after success or error, so the stored
	   * flag follows the session.
	   */
	  private void setLinkedInUpdateState() {
	        LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
	        boolean accessTokenValid = session.isValid();
	        if(accessTokenValid){
	        	CommonUtil.saveIsLinkedInLogin(true, EventEdgeApplication.EVENT_ID);
	        	System.out.println("Access TOKEN FIND SUCCESS");
	        }else{
	        	CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
	        	System.out.println("Access TOKEN NOT FIND FOR LINKEDIN");
	        }
	    }

	/**
	 * Facebook post results are ignored on this screen.
	 */
	@Override
	public void onFacebookPostComplete(boolean isPostSuccess) {
		
		
	}
}
