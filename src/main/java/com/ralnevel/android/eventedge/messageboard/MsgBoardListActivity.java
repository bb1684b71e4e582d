/*
 * Hosts the message-board list screen. init sets up the action bar and inflates the layout, and
 * doSearch then either attaches a MsgBoardFragment under its tag or, once one is visible, hands it
 * the search text through load. The search bar's listener feeds each typed key back into doSearch.
 * The add button opens a compose screen, and the text it returns is posted through MsgBoardDAO
 * before the fragment is refreshed. The static instance field holds the latest created activity
 * for use as a context, and each pause marks messages as read.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomSearchView;

public class MsgBoardListActivity extends BaseActivity implements CustomSearchView.SearchViewListener{
	private Bundle bundle;
	private View view;
	private MsgBoardFragment msgboardfragment;
	public static MsgBoardListActivity instance;
	private LinearLayout contentLayout;
	public CustomSearchView searchView;
	/**
	 * Static, so the analytics event is logged once per process rather than once per activity
	 * creation.
	 */
	private static boolean trackMessageBoard=true;
	/**
	 * Request code that onActivityResult checks to recognise a return from the compose screen.
	 */
	private int REQ_MSG_POST = 100;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first because it assigns searchView, which setListeners uses; doSearch("")
		// then attaches the fragment.
		init();
		setListeners();
		doSearch("");
	}
	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortEnable(false);
		searchView.setSearchListener(this);
	}
	void init(){
		if (trackMessageBoard) {
			FlurryAgent.logEvent("MsgNum");
			AnalyticsUtil.logEvent("MsgNum");
			trackMessageBoard = false;
		}
		startFlipping();
		// With feature 9 present the title comes from that feature; otherwise it is the current
		// event's name.
		if (CommonsDAO.hasFeature(9))
			setModuleNameByFeature(9);
		else {
			String eventName = EventDAO.getEventName(this, (EventEdgeApplication.EVENT_ID));
			setModuleName(eventName);
		}
		// Set before any post is made, because onActivityResult passes this static reference to
		// MsgBoardDAO.postMessage.
		instance = this;
		view = LayoutInflater.from(this).inflate(R.layout.msgboard_list, getMiddleContent());
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		contentLayout = (LinearLayout) view.findViewById(android.support.design.R.id.content);
		bundle = this.getIntent().getExtras();
		// The home button is the default; it is replaced by a back button only when the extras
		// carry showBack=true.
		setHomeButton();
		if (bundle != null) {
			// A caller can ask for RESULT_OK to be preset, so leaving with back still reports OK.
			if (bundle.getBoolean("arg_result_ok_on_load", false)) {
				setResult(Activity.RESULT_OK);
			}
			boolean showBack = bundle.getBoolean("showBack", false);
			if (showBack) {
				setBackButton();
			} else {
				setHomeButton();
			}
		}
		// The add button (right action 1) is shown only when the event setting allows user posts.
		if (EventSettings.getBoolean("user_post_message", EventEdgeApplication.EVENT_ID)) {
			setRightActionBtn1Resource(R.drawable.ic_action_add_new, R.drawable.ic_action_add_new_black);
		}
	}
	/**
	 * Shows or hides the search bar.
	 *
	 * @param visible true : visible, false : invisible
	 */

	public void showSearchBar(boolean visible) {
		if(visible){
			searchView.setVisibility(View.VISIBLE);
		}else{
			searchView.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Search message board by texts
	 * @param searchText
	 * 
	 */

	private void doSearch(String searchText) {
		 // On the first call from onCreate no tagged fragment exists, so a new one replaces the
		 // content container and the search text is not used. Later, with the fragment visible,
		 // onSearch("abc") builds a Bundle with key_search="abc" and passes it to load.
		 msgboardfragment = (MsgBoardFragment) getSupportFragmentManager().findFragmentByTag(MsgBoardFragment.TAG);
		 if (msgboardfragment == null || !msgboardfragment.isVisible()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			msgboardfragment = MsgBoardFragment.newInstance(bundle != null && bundle.getBoolean("arg_from_dashboard"));
			ft.replace(android.support.design.R.id.content, msgboardfragment, MsgBoardFragment.TAG);
			ft.commit();
		} else {
			Bundle b = new Bundle();
			b.putString("key_search", searchText);
			msgboardfragment.load(b);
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
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		bundle.putSerializable("sharetype", Constants.Share.ComposeMessage);
		Intent postIntent = SocialStreamPostActivity.getSocialShareIntent(this, bundle);
		startActivityForResult(postIntent, REQ_MSG_POST);
	}
	@Override
	public void onRightActionButton2Click() {
		
	}
	@Override
	public void onSearch(CharSequence key, int type) {
		doSearch(key.toString());
	}
	@Override
	public void onSearchClear() {
	
		
	}
	@Override
	public void onSort(AdapterView<?> adapterview, View view, int type, long id) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refresh runs on any OK result from the post request, even when no message extra came
		// back. A non-empty message is first posted under the current profile's nickname.
		if(requestCode == REQ_MSG_POST && resultCode == Activity.RESULT_OK){
			if(data != null && data.getExtras() != null){
				String message = data.getStringExtra("message");
				if(!TextUtils.isEmpty(message))
					MsgBoardDAO.postMessage(instance, ProfileDAO.getNickName(EventEdgeApplication.PROFILE_ID), message);
			}
			msgboardfragment.refresh();
		}
	}
	public void setContentLayoutBackground(boolean isWhite) {
		if (isWhite) {
			contentLayout.setBackgroundColor(Color.WHITE);
		} else {
			contentLayout.setBackgroundColor(Color.WHITE);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including when the compose screen opens over this one.
		MsgBoardDAO.markMessageAsRead();
	}
}
