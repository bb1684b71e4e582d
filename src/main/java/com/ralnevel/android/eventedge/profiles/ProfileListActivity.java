/*
 * Lists event profiles in a ViewPager, adding a second contacts tab and a QR connect action only
 * when the contact_swap social feature is available. onCreate runs init, findAllViews,
 * handleExtras and setViewPager in that order. init inflates the view the others search, the
 * search view must exist before prepareFragmentList sets its sort position, and featureId must be
 * read before it goes into the fragments' arguments. Search and sort events from CustomSearchView,
 * and any successful result returned to this activity, call reloadFragments, which tells each kept
 * fragment to load again.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.ArrayList;

public class ProfileListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {	
	
	public CustomSearchView searchView;
	protected ViewPager viewPager;
	/**
	 * Request code for the QR screen; onActivityResult reloads on any RESULT_OK without checking
	 * this code.
	 */
	protected static final int REQ_CONNECT = 10;
	/**
	 * Set in init when contact_swap is available; it controls both the contacts tab and whether
	 * the tab strip is shown.
	 */
	private boolean showMyContact = false;
	private View view;
	private int featureId;
	/**
	 * Holds the same fragment instances the adapter returns, so reloadFragments can reach them
	 * directly.
	 */
	private ArrayList<Fragment> arrayList;
	/**
	 * Shared sort position applied to the search view each time the fragment list is built.
	 */
	public static int SORT_MODE = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		handleExtras();
		setViewPager();
	}

	private void handleExtras() {
		Bundle bundle = getIntent().getExtras();
		// featureId stays 0 when there are no extras or no "extra_feature_id" key.
		if(bundle!=null){
			bundle.getLong("attendeeId");
			if(bundle.containsKey("extra_feature_id")){
				featureId=bundle.getInt("extra_feature_id");
			}
		}
	}

	void init() {
		FlurryAgent.logEvent("AttendeeNum");
		AnalyticsUtil.logEvent("AttendeeNum");
		view = getLayoutInflater().inflate(R.layout.profile_list_main,
				getMiddleContent());
		setHomeButton();
		startFlipping();

		setModuleNameByFeature(26);
		if(CommonsDAO.isSocialFeatureAvailale("contact_swap")){
			showMyContact=true;
			setRightActionTextVisible(true);
			txtRightText.setText(getString(R.string.label_connect));
			txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null, new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.qr_code_icon, R.drawable.qr_code_icon_black), Color.LTGRAY), null);
			txtRightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The QR screen opens unless the saved method is "S"; with no saved value, the
					// default "Q" opens it.
					String connectionMethod=SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
					if(!connectionMethod.equals("S")){						
						Intent intent = new Intent(ProfileListActivity.this, ProfileQRCodeActivity.class);
						startActivityForResult(intent, REQ_CONNECT);
					}
				}
			});
		} else {
			setRightActionTextVisible(false);
		}
	}

	private void setViewPager() {
		viewPager.setAdapter(new SampleFragmentPagerAdapter(prepareFragmentList()));
		// The strip is bound to the pager even when it is then hidden, which happens when only the
		// profile tab exists.
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabStrip);
		tabStrip.setViewPager(viewPager);
		if (!showMyContact) {
			tabStrip.setVisibility(View.GONE);
		}
	}

	private ArrayList<Fragment> prepareFragmentList() {
		searchView.setSortingPosition(SORT_MODE);
		arrayList=new ArrayList<>();
		Bundle bundle=new Bundle();
		// Both fragments get the feature id: the profile list through its arguments, the contacts
		// list through newInstance.
		bundle.putInt("extra_feature_id", featureId);
		ProfileListFragment profileListFragment=ProfileListFragment.newInstance();
		profileListFragment.setArguments(bundle);
		arrayList.add(profileListFragment);
		if (showMyContact) {
			ContactsListFragment contactsListFragment=ContactsListFragment.newInstance(false, featureId);
			arrayList.add(contactsListFragment);
		}
		return arrayList;

	}

	private void findAllViews(){
		searchView=(CustomSearchView) view.findViewById(R.id.search_with_spinner);
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortArray(R.array.attendee_sortby);
		searchView.setSearchListener(this);	
		viewPager=(ViewPager) view.findViewById(R.id.tabviewpager);
		viewPager.setPageMargin(0);
	}

	@Override
	public void onSearchClear() {

	}

	@Override
	public void onImageDownload(int position) {

	}

	@Override
	public void onLeftActionButton1Click() {
		// Pops the fragment back stack instead of finishing the activity.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onLeftActionButton2Click() {
		Intent intent = new Intent(getApplicationContext(), DashBoardActivity.class);
		// CLEAR_TOP returns to an existing dashboard instance, and sync false is passed with it
		// before this activity finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("sync", false);
		startActivity(intent);
		finish();
	}

	@Override
	public void onRightActionButton2Click() {}

	@Override
	public void onRightActionButton1Click() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Reloads each fragment with a null bundle, unlike search and sort, which pass their
			// criteria.
			reloadFragments(null);
		}
	}

	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private String titles[] = null;
		ArrayList<Fragment> arrayList;

		public SampleFragmentPagerAdapter(ArrayList<Fragment> arrayList) {
			super(getSupportFragmentManager());
			this.arrayList=arrayList;
			// Titles are indexed by pager position; the list holds one or two fragments, so
			// positions 0 and 1 always have a title.
			titles=new String[]{CommonsDAO.getModuleNameByFeature(26), getString(R.string.tab_my_contact)};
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

	@Override
	public void onSearch(CharSequence text, int spinnerPosition) {
		Bundle bundle = new Bundle();
		// A text search keeps the sort position currently chosen in the search view.
		bundle.putInt("sortFlag", searchView.getSortingPosition());
		bundle.putString("searchtext", text.toString());
		reloadFragments(bundle);
	}

	@Override
	public void onSort(AdapterView<?> adapter, View v, int position, long id) {
		Bundle bundle = new Bundle();
		// A sort change keeps the text already typed.
		bundle.putInt("sortFlag", position);
		bundle.putString("searchtext", searchView.getText());
		reloadFragments(bundle);
	}
	
	private void reloadFragments(Bundle bundle){
		// Does nothing before setViewPager has built the list; each fragment's load is called with
		// true and the same bundle.
		if(arrayList!=null){
			for (int i = 0; i < arrayList.size(); i++) {
				Fragment fragment=arrayList.get(i);
				if(fragment!=null){
					if(fragment instanceof ProfileListFragment){
						((ProfileListFragment)fragment).load(true, bundle);
					} else if(fragment instanceof ContactsListFragment){
						((ContactsListFragment)fragment).load(true, bundle);
					}
				}
			}
		}
	}
}
