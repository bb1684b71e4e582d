/*
 * Shows one agenda session: its title, date, featured and happening-now markers, and a tab pager
 * holding an info tab, an optional speakers tab and a note tab. onCreate inflates the layout,
 * reads the extras, checks whether the session is in the user's schedule and loads its SessionVO;
 * if none is found, the rest of the setup is skipped. The add/remove button opens
 * MyScheduleDialog, whose outcome comes back as a local broadcast handled only while the screen is
 * resumed. A background task can reveal a live-questions button, and results from child screens
 * are passed on to the info tab.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerListFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleDetailsActivity extends BaseActivity {

	public static final String		TAG					= "ScheduleDetailsActivity";
	protected Typeface				font;
	private CustomTextView			itemtitle, time;
	private View					view;
	private String					scheduleID;
	private ViewPager				viewPager;

	private boolean					isFromMySc;
	public boolean					isInMySc;

	private SampleFragmentPagerAdapter	adapter;

	private SessionVO				sessionVO;

	/**
	 * Reads the "status" extra, which must be present because getExtras() is dereferenced
	 * directly. Status 1 marks the session as added and calls consumeBonusPoints with 4. Status 3
	 * marks it as removed. Status 2 opens sharing. Any other value is ignored. Cases 1 and 3 set
	 * RESULT_OK so the caller sees a change on return, and they redraw the button with animation.
	 */
	private BroadcastReceiver		myscheduleBroadcastReceiver	= new BroadcastReceiver() {

																	@Override
																	public void onReceive(Context context, Intent intent) {
																		int status = intent.getExtras().getInt("status");
																		switch (status) {
																		case 1:
																			CroutonUtil.consumeBonusPoints(ScheduleDetailsActivity.this,
																					4);

																			isInMySc = true;
																			ScheduleDetailsActivity.this.setResult(Activity.RESULT_OK);
																			setRightActionButtons(true);

																			break;
																		case 2:
																			shareSchedule();
																			break;
																		case 3:
																			isInMySc = false;
																			ScheduleDetailsActivity.this.setResult(Activity.RESULT_OK);
																			setRightActionButtons(true);
																			break;
																		}
																	}
																};

	/**
	 * Builds the launch intent with the extras that handleIntentExtras reads back.
	 */
	public static Intent getIntent(Context context, String scheduleId, boolean isInMySchedule) {
		Intent intent = new Intent(context, ScheduleDetailsActivity.class);
		intent.putExtra("scheduleid", scheduleId);
		intent.putExtra("IS_IN_MY_SCHEDULE", isInMySchedule);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters here: init inflates the view that findAllViews searches, and
		// handleIntentExtras sets scheduleID before checkIsInMySchedule and the DAO lookups use
		// it.
		init();
		handleIntentExtras();
		findAllViews();

		checkIsInMySchedule();

		findAllViews();
		// The string concatenation turns a null id into the text "null" instead of passing null.
		boolean isHappeningNow = ScheduleDAO.isHappeningNow("" + scheduleID);

		sessionVO = ScheduleDAO.getSession(this, scheduleID);

		// With no session row, the screen stops here, leaving the title, tabs, action buttons,
		// live check and analytics unset.
		if (sessionVO == null) {
			return;
		}
		if (isHappeningNow && !EventEdgeApplication.hideHappeningNow) {
			view.findViewById(R.id.img_ishappening).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.img_ishappening).setVisibility(View.GONE);
		}
		if (sessionVO.isFeature()) {
			view.findViewById(R.id.tagFeatured).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.tagFeatured).setVisibility(View.GONE);
		}
		itemtitle.setText(sessionVO.getTitle());
		time.setText(sessionVO.getDate());

		setBackButton();
		// Passing false sets the icons without animation and also adds the share button.
		setRightActionButtons(false);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		// Set number of pages that will be retained to either side of the
		// current page in the view hierarchy in an idle state.
		viewPager.setOffscreenPageLimit(2);

		// The adapter constructor reads scheduleID and isFromMySc, so it must be built after
		// handleIntentExtras.
		adapter = new SampleFragmentPagerAdapter();
		viewPager.setAdapter(adapter);
		// Bind the tabs to the ViewPager
		tabs.setViewPager(viewPager);

		setLiveFeature();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("agenda_id", scheduleID);
		FlurryAgent.logEvent("SesDetail", params);
		AnalyticsUtil.logEvent("SesDetail", params);
	}

	private void checkIsInMySchedule() {
		isInMySc = ScheduleDAO.isInMySchedule(scheduleID);
	}

	/**
	 * In custom sharing mode the stored text is sent as it is; otherwise it is merged with the
	 * session title into a formatted string. This needs sessionVO to be non-null. The bundle opens
	 * the social post screen with a new-post action.
	 */
	public void shareSchedule() {
		String message = null;

		String customText = CommonsDAO.getSharingText(1, scheduleID);
		if (CommonsDAO.isSharingTypeCustom()) {
			message = customText;
		} else {
			message = getString(R.string.social_share_schedule, sessionVO.getTitle(), customText);
		}

		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", 1);
		bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		bundle.putString("arg_message", message);

		Intent intent = SocialStreamPostActivity.getSocialShareIntent(this, bundle);
		startActivity(intent);
	}

	/**
	 * isAddRemove is true when membership has just changed: the add button animates, and the share
	 * button, which is set only on the first call, is left alone.
	 */
	public void setRightActionButtons(boolean isAddRemove) {
		// The add/remove button appears only when feature 2 is enabled. Both branches make it
		// visible and differ only in the icon showing whether the session is already added.
		if (CommonsDAO.hasFeature(2)) {
			if (isInMySc) {
				rightActionBtn1.setVisibility(View.VISIBLE);
				rightActionBtn1.setImageResource(R.drawable.addedtomyc);
				if (isAddRemove) {
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
					rightActionBtn1.startAnimation(animation);
				}
			} else {
				rightActionBtn1.setImageResource(R.drawable.addtomysc);
				rightActionBtn1.setVisibility(View.VISIBLE);
				if (isAddRemove) {
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
					rightActionBtn1.startAnimation(animation);
				}
			}
		}
		if (!isAddRemove) {
			if (CommonsDAO.isHasSharing(1)) {
				// Share icon follows the app theme, so it is taken from an attribute
				setRightActionBtn2Resource(R.attr.share, false, true);
			}
		}
	}

	/**
	 * The live check runs only when a profile id is set and the event enables
	 * "show_live_in_agenda_detail".
	 */
	private void setLiveFeature() {
		if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)
				&& EventSettings.getBoolean("show_live_in_agenda_detail",
						EventEdgeApplication.EVENT_ID)) {
			new LiveFeatureTask().execute();
		}
	}

	private void init() {
		// The layout is inflated into the base activity's middle area; the returned root is used
		// for every later view lookup.
		view = inflater.inflate(R.layout.schedule_detail, getMiddleContent());
		font = Typeface.createFromAsset(getAssets(), this.getString(R.string.font_regular));
	}

	private void handleIntentExtras() {
		setDetailModuleName();
		Bundle b = getIntent().getExtras();
		// getExtras() is assumed to be non-null; intents built by getIntent always carry both
		// keys.
		scheduleID = b.getString("scheduleid");
		isFromMySc = b.getBoolean("IS_IN_MY_SCHEDULE");
	}

	private void findAllViews() {
		itemtitle = (CustomTextView) view.findViewById(R.id.txt_itemtitle);
		time = (CustomTextView) view.findViewById(R.id.txt_time);
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
	}

	@Override
	public void onRightActionButton1Click() {
		// When the event has "available_seat" enabled, changing membership needs a connection, so
		// an offline device gets an error and no dialog.
		if (EventSettings.getBoolean("available_seat",
				EventEdgeApplication.EVENT_ID) && !NetworkUtil.isOnline(this)) {
			showOfflineError();
			return;
		}
		if (isInMySc) {
			// The flag is true only when the session is not yet in the schedule, so the dialog
			// adds it; otherwise it removes it.
			MyScheduleDialog.newInstance(scheduleID, false).show(getSupportFragmentManager(), "");
		} else {
			MyScheduleDialog.newInstance(scheduleID, true).show(getSupportFragmentManager(), "");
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
		shareSchedule();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results without data are ignored. A missing survey id arrives as -1.
		if (data != null) {
			long survey_id = data.getLongExtra("extra_survey_id", -1);
			// instantiateItem on FragmentPagerAdapter returns the fragment already added for
			// position 0 (the info tab) when one exists, so the live fragment is reloaded.
			SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) viewPager.getAdapter();
			ScheduleDetailInfoFragment scheduleDetailInfoFragment = (ScheduleDetailInfoFragment) adapter
					.instantiateItem(viewPager, 0);
			if (scheduleDetailInfoFragment != null) {
				scheduleDetailInfoFragment.reloadFragment(survey_id, requestCode);
			}
		}
	}

	/**
	 * Builds a fixed list of fragments whose order must match titles. With feature 4 the order is
	 * info, speakers (titled with that feature's module name) and note; without it, info and note.
	 * All three fragments share one argument bundle.
	 */
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> arrayList;
		private String[]	titles	= null;

		public SampleFragmentPagerAdapter() {
			super(getSupportFragmentManager());
			if (CommonsDAO.hasFeature(4)) {

				titles = new String[] { getString(R.string.tab_info), CommonsDAO.getModuleNameByFeature(4),
						getString(R.string.tab_note) };
				arrayList = new ArrayList<Fragment>(2);
			} else {
				titles = new String[] { getString(R.string.tab_info),
						getString(R.string.tab_note) };
				arrayList = new ArrayList<Fragment>(3);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("extra_feature_id", 4);
			bundle.putString("scheduleid", scheduleID);
			bundle.putBoolean("IS_IN_MY_SCHEDULE", isFromMySc);

			ScheduleDetailInfoFragment detailInfoFragment = new ScheduleDetailInfoFragment();
			detailInfoFragment.setArguments(bundle);
			arrayList.add(detailInfoFragment);

			if (CommonsDAO.hasFeature(4)) {
				SpeakerListFragment speakerListFragment = new SpeakerListFragment();
				speakerListFragment.setArguments(bundle);
				arrayList.add(speakerListFragment);
			}

			ScheduleDetailNoteFragment noteFragment = new ScheduleDetailNoteFragment();
			noteFragment.setArguments(bundle);
			arrayList.add(noteFragment);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	/**
	 * Any failure in the API call leaves the status at 0, so the live button stays hidden. Only
	 * status 1 shows it.
	 */
	private class LiveFeatureTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int isLive = 0;
			try {
				JSONObject apiResult = AccountsAPI.isSessionLive(scheduleID);

				isLive = apiResult.optInt("status");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return isLive;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				TextView textLive = (TextView) findViewById(R.id.textLive);
				GraphicsUtil.setSelector(textLive, ContextCompat
						.getColor(ScheduleDetailsActivity.this, R.color.live_questions_and_poll_button));

				textLive.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.fade));
				textLive.setVisibility(View.VISIBLE);

				textLive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = UrlUtil.EE_BASE_URL + UrlUtil.LIVE_FEATURE_WEB_URL;
						// The live URL is the base plus the live path, with the session id and "1"
						// appended by appendEEParams.
						url = CommonUtil.appendEEParams(url, scheduleID, String.valueOf(1));

						startActivity(WebViewActivityNew.getIntent(ScheduleDetailsActivity.this,
								url, getString(R.string.title_live_que), true));
					}
				});

			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered only between onResume and onPause, so dialog results are
		// handled only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}

	/**
	 * Hides the add/remove button through the base activity's visibility helper.
	 */
	void hideRightActionButton() {
		setRightActionBtn1Visibility(false);
	}

}
