/*
 * Hosts the screen where the user picks group chat members: a one-page ViewPager holding a
 * MemberListFragment, under a search box. Callers build the launch Intent with getIntent, passing
 * the already selected and already added profile ids. onCreate must run its steps in order:
 * inflate the layout, read the extras, find the views in that layout, then build the pager,
 * because the fragment is created from the extras and the search view. Search text is passed to
 * the fragment as a reload bundle. Save returns the fragment's selection as RESULT_OK, and cancel
 * just goes back.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

public class MemberListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	
	private View view;
	protected static final int REQ_CONNECT = 10;
	public static int SORT_MODE = 1;
	public CustomSearchView searchView;
	protected ViewPager viewPager;
	private MemberListFragment memberslistfragment;
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;

	
	/**
	 * Both lists travel under the keys that AddUserGroupActivity defines, so the same keys are
	 * read back in handleExtras and in the fragment.
	 */
	public static Intent getIntent(Context context, ArrayList<Integer> selectedList, ArrayList<Integer> addedList){
		Intent intent = new Intent(context, MemberListActivity.class);
		intent.putIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS, selectedList);
		intent.putIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS, addedList);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		handleExtras();
		findAllViews();
		setViewPager();
		setListeners();
	}

	private void handleExtras() {
		// With no extras both lists stay null; the fragment later replaces null lists with empty
		// ones.
		if(getIntent().getExtras() != null) {
			getIntent().getLongExtra("attendeeId", 0);
			selectedMembers = getIntent().getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS);
			addedMembers = getIntent().getIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS);
		}
	}

	void init() {
		// The layout is inflated into the base activity's middle content container, and
		// findAllViews searches this returned view.
		view = getLayoutInflater().inflate(R.layout.member_list_main, getMiddleContent());
		startFlipping();

		setModuleName(getString(R.string.groupchat_members));
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setRightActionBtn1Resource(R.attr.save, false, true);
	}

	private void setViewPager() {
		SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(prepareFragmentList());
		viewPager.setAdapter(adapter);
	}

	private ArrayList<Fragment> prepareFragmentList() {
		// This needs searchView, so findAllViews must already have run.
		searchView.setSortingPosition(SORT_MODE);
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		memberslistfragment = MemberListFragment.newInstance(selectedMembers, addedMembers);
		list.add(memberslistfragment);
		return list;
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.search_with_spinner);
		searchView.setHint(getString(R.string.search_hint, getString(R.string.groupchat_members)));
		searchView.setSortEnable(false);
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		viewPager.setPageMargin(0);
	}

	void setListeners() {
		searchView.setSearchListener(this);
	}

	/**
	 * Fragment page adapter
	 * 
	 */
	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private String[] titles = null;
		ArrayList<Fragment> fragments;
		
		public SampleFragmentPagerAdapter(ArrayList<Fragment> fragments) {
			// Pages are managed by the host activity's support FragmentManager, not by a child
			// manager.
			super(MemberListActivity.this.getSupportFragmentManager());
			this.fragments = fragments;
			titles = new String[] {getString(R.string.groupchat_members)};
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentStatePagerAdapter can hand back a fragment restored from saved state instead
			// of the one built in prepareFragmentList. Re-capturing it keeps memberslistfragment
			// pointing at the page on screen.
			Object item = super.instantiateItem(container, position);
			if (position == 0 && item instanceof MemberListFragment) {
				memberslistfragment = (MemberListFragment) item;
			}
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

	}

	@Override
	public void onSearch(CharSequence query, int sortFlag) {
		Bundle bundle = new Bundle();
		// The sort order comes from the search view's current position, not from the sortFlag
		// argument. The selection is taken from the live fragment so ticks made before searching
		// survive the reload.
		bundle.putInt("sortFlag", searchView.getSortingPosition());
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, memberslistfragment != null ? memberslistfragment.getSelectedList() : selectedMembers);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		bundle.putString("searchtext", query.toString());
		if(memberslistfragment != null){
			memberslistfragment.load(true, bundle);
		}
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onSearchClear() {
	}

	@Override
	public void onImageDownload(int position) {
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		// Without a fragment there is no selection to return, so the save button does nothing.
		if(memberslistfragment != null){
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS, memberslistfragment.getSelectedList());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onRightActionButton2Click() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any SELECTED_MEMBERS or ADDED_MEMBERS extras in the result are copied into a bundle and
		// the first page reloads with them. A missing key leaves that list unchanged in the
		// fragment.
		if(resultCode == RESULT_OK) {
			try {
				Bundle bundle = new Bundle();
				
				if(data != null) {
					if(data.hasExtra(AddUserGroupActivity.SELECTED_MEMBERS))
						bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, data.getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS));
					if(data.hasExtra(AddUserGroupActivity.ADDED_MEMBERS))
						bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, data.getIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS));
			}
			((MemberListFragment)((SampleFragmentPagerAdapter)viewPager.getAdapter()).getItem(0)).load(true, bundle);
			} catch (Exception e) {
			// A failed cast or reload is only logged, so the screen stays as it was.
			e.printStackTrace();
			}
		}
	}
}
