/*
 * Shows the admin topic list for one group that arrives as JSON in the launching intent. onCreate
 * reads the group's name and id from that JSON, sets up the search bar and hosts an
 * AdminTopicListFragment that receives the same extras. Search text and a successful add-topic
 * result are passed on to that fragment, which does all fetching.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminTopicListActivity extends BaseActivity implements
		CustomSearchView.SearchViewListener {
	public static final String ARG_DATA = "arg_data";

	private AdminTopicListFragment topicListFragment;
	private CustomSearchView searchView;
	private View view;
	JSONObject group;
	private String groupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a root is given, inflate attaches the layout and returns that root, so view is the
		// middle content container that setErrorView later empties.
		view = LayoutInflater.from(this).inflate(R.layout.topic_list,
				getMiddleContent());
		setHomeButton();
		setBackButton();
		startFlipping();
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortEnable(false);
		searchView.setIncrementalSearch(false);
		searchView.setSearchListener(this);
		setRightActionBtn1Resource(R.drawable.ic_action_add_new,
				R.drawable.ic_action_add_new_black);

		Bundle args = getIntent().getExtras();
		// If the JSON does not parse, group and groupId stay null and the module name is not set.
		try {
			this.group = new JSONObject(args.getString(ARG_DATA));
			this.setModuleName(this.group.optString("group_name"));
			this.groupId = this.group.optString("group_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		topicListFragment = new AdminTopicListFragment();
		if (args.containsKey(ARG_DATA)) {
			topicListFragment.setArguments(args);
		}

		// On recreation the fragment manager already holds the retained fragment, so the newly
		// built one is dropped and the existing one is looked up instead of being added a second
		// time.
		if (savedInstanceState != null) {
			topicListFragment = (AdminTopicListFragment) getSupportFragmentManager().findFragmentById(R.id.topic_content);
		} else {
			ft.add(R.id.topic_content, topicListFragment).commit();
		}

		Map<String, String> parameters = new HashMap<String, String>();
		// String.valueOf turns a null groupId into the text "null" rather than throwing.
		parameters.put("group_id", String.valueOf(groupId));
		FlurryAgent.logEvent("TopicNum", parameters);
		AnalyticsUtil.logEvent("TopicNum", parameters);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add-topic result reloads the list; a cancelled one leaves it as it is.
		if (resultCode == Activity.RESULT_OK) {
			topicListFragment.refreshFromTop(Load.New);
		}
	}

	@Override
	public void onRightActionButton1Click() {
		Intent n = new Intent(this, AddAdminTopicActivity.class);
		n.putExtra(ARG_DATA, group.toString());
		startActivityForResult(n, 0);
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

	public void setErrorView() {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view;
			parent.removeAllViews();
			parent.addView(new ErrorView(this));
		}
	}

	@Override
	public void onSearch(CharSequence text, int sortItemPosition) {
		topicListFragment.search(text.toString());
	}

	@Override
	public void onSearchClear() {
		// An empty query reloads the unfiltered list.
		topicListFragment.search("");
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {

	}
}
