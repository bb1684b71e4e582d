/*
 * Twitter feed screen that inflates a tab pager into the base activity's middle area, with an
 * all-tweets tab and an admin-term tab. On create, if the user is not logged in and the "notshow"
 * preference is still true, a dialog offers sign-in or later, and either button stores the
 * opposite of the checkbox. Login and settings screens are started for result. A successful login
 * only refreshes the login button; any other result asks each added tab fragment, cast to
 * TwitterUpdater, to rebuild its list. The second right button either shares or shows a tweet or
 * login icon, and its click opens the post screen when logged in or the login screen otherwise.
 */
package com.ralnevel.android.eventedge.twitter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.SortingPopup;

/**
 * 
 * The Twitter feed Activity
 * 
 */
public class TwitterActivity extends BaseActivity {

	private ViewPager pager;
	private TabHost tabhost;
	private View view;

	/**
	 * Static, so it outlives each activity instance; the TwNum event is logged only the first time
	 * the screen is created in the process.
	 */
	private static boolean trackTwitter = true;

	private SortingPopup popup;

	/**
	 * Request code for the login screen; the settings screen uses 100, which falls into the
	 * refresh branch of onActivityResult.
	 */
	private int REQ_LOGIN = 1021;
	private ViewPagerFragmentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before setViewPager, because it creates the inflated view and the adapter
		// that setViewPager uses.
		init();
		setHomeButton();
		setModuleNameByFeature(14);
		startFlipping();
		setViewPager();

		final View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.twitter_dialog, null);
		final CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.checkBox1);
		checkbox.setText(R.string.not_show_again);
		checkbox.setTextColor(Color.GRAY);

		// Defaults to true, meaning show the dialog; ticking the checkbox stores false, so the
		// dialog is not shown again.
		boolean shown = SharedPreferenceUtil.getBoolean("notshow", true);

		if (shown && !TwitterAuthActivity.isLoggedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(CommonsDAO.getModuleNameByFeature(14)).setView(checkboxLayout)
					.setMessage(getString(R.string.twiiter_dialog_text))
					.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferenceUtil.putValue("notshow", !checkbox.isChecked());
							SharedPreferenceUtil.save();
							dialog.cancel();
						}
					}).setPositiveButton(getString(R.string.settings_title_signin), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferenceUtil.putValue("notshow", !checkbox.isChecked());
							SharedPreferenceUtil.save();
							if (NetworkUtil.isOnline(TwitterActivity.this)) {
								Intent i = new Intent(TwitterActivity.this, TwitterAuthActivity.class);
								startActivityForResult(i, REQ_LOGIN);
							} else {
								showMessage(TwitterActivity.this, R.string.err_msg_no_internet);
							}
						}
					});

			// show() is called here to get the dialog, because its buttons exist only once it is
			// shown; only then can the negative button be recoloured.
			Button negativeButton = builder.show().getButton(AlertDialog.BUTTON_NEGATIVE);
			negativeButton.setTextColor(Color.GRAY);
		}
	}

	private void init() {
		view = getLayoutInflater().inflate(R.layout.tab_pager_layout, getMiddleContent());
		adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager());
		setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
		if (trackTwitter) {
			FlurryAgent.logEvent("TwNum");
			AnalyticsUtil.logEvent("TwNum");
			trackTwitter = false;
		}
	}

	private void setViewPager() {
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

		GraphicsUtil.setThemeColor(tabs);
		
		// With two pages, a limit of 2 keeps both tab fragments alive while switching.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);

		tabs.setViewPager(pager);
	}

	public class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * Filled in the constructor but overwritten in instantiateItem, so after state restore the
		 * array holds the fragments the manager actually recreated, which onActivityResult relies
		 * on.
		 */
		Fragment[] fragments = new Fragment[2];

		ViewPagerFragmentAdapter(FragmentManager fm) {
			super(fm);

			fragments[0] = new TwitterAllTabFragment();
			fragments[1] = new TwitterAdminTabFragment();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page 0 uses a fixed string; page 1 uses the configured admin term for the current
			// event.
			if (position == 0)
				return getString(R.string.tab_all_tweet);
			else
				return SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When feature 14 has sharing, the button shows the share icon; otherwise it reflects the
		// login state.
		if (CommonsDAO.isHasSharing(14)) {
			setRightActionBtn2Resource(R.attr.share, false, true);
		} else {
			setTwitterLoginButton();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful login result just updates the button; anything else, such as returning
		// from settings (code 100) or a cancelled login, refreshes both tabs that are currently
		// added.
		if (requestCode == REQ_LOGIN && resultCode == Activity.RESULT_OK) {
			setTwitterLoginButton();
		} else {
			// Both tab fragments must implement TwitterUpdater, or these casts throw.
			if (adapter.fragments != null) {
				if (adapter.fragments[0] != null && adapter.fragments[0].isAdded()) {
					((TwitterUpdater) adapter.fragments[0]).createList();
				}

				if (adapter.fragments.length > 1) {
					if (adapter.fragments[1] != null && adapter.fragments[1].isAdded()) {
						((TwitterUpdater) adapter.fragments[1]).createList();
					}
				}
			}
		}
	}

	/**
	 * Shows the tweet icon when logged in and the login icon otherwise.
	 */
	public void setTwitterLoginButton() {
		if (TwitterAuthActivity.isLoggedIn()) {
			setRightActionBtn2Resource(R.drawable.tweet, true, false);
		} else {
			setRightActionBtn2Resource(R.drawable.twlogin, true, false);
		}

	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		// The popup has a single settings entry, so any item click opens settings for result code
		// 100.
		popup = new SortingPopup(this, new String[] { getString(R.string.menu_settings) });
		popup.getPopupWindow().setWidth(DeviceUtil.convertDpToPixel(150.0F, this));
		popup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.hidePopup();
				Intent intent = new Intent(TwitterActivity.this, SettingActivity.class);
				startActivityForResult(intent, 100);
			}
		});

		popup.showPopup(rightActionBtn1, -1);
	}

	@Override
	public void onRightActionButton2Click() {

		// The configured post term pre-fills the message, and a missing term becomes an empty
		// string.
		if (TwitterAuthActivity.isLoggedIn()) {
			String defaultMessage = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
			shareOnTwitter(defaultMessage != null ? defaultMessage : "");
		} else {
			if (NetworkUtil.isOnline(this)) {
				Intent i = new Intent(TwitterActivity.this, TwitterAuthActivity.class);
				startActivityForResult(i, REQ_LOGIN);
			} else {
				showMessage(TwitterActivity.this, R.string.err_msg_no_internet);
			}
		}
	}

	/**
	 * Opens the social post screen as a new post for feature 14, with the message pre-filled.
	 */
	private void shareOnTwitter(String defaultMessage) {

		Bundle extras = new Bundle();
		extras.putInt("extra_feature_id", 14);
		extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		extras.putString("arg_message", defaultMessage);

		startActivity(SocialStreamPostActivity.getSocialShareIntent(TwitterActivity.this, extras));

	}

	/**
	 * Implemented by the tab fragments so the activity can rebuild their lists after returning
	 * from another screen.
	 */
	public interface TwitterUpdater {
		void createList();
	}

}
