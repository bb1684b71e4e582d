/*
 * Shows the attendee list in a sticky-header list and lets the user tick and untick members for a
 * group chat. On attach it keeps the host MemberListActivity. onCreateView builds the list and its
 * empty view, then onActivityCreated reads the id lists from the arguments and starts the first
 * load. The cursor comes from ProfileListsDAO through a Loader. onLoadFinished creates the adapter
 * on first use, caches the cursor's column positions in static fields and swaps in the cursor.
 * Later searches call load(true, bundle), which restarts the loader with the new sort and search
 * values. Ids in addedMembers are locked. Ids in selectedMembers toggle on tap, except the user's
 * own profile, which cannot be removed.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MemberListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private StickyListHeadersListView stickyList;
	private MemberStickyHeaderAdpter adapter;

	public static String TAG = "MemberListFragment";

	static final int LOADER_ID = 1;

	public static final String ID = "_id";

	public static final String TYPE_NAME= "designation";
	public static final String FNAME = "first_name";
	public static final String LNAME = "last_name";
	public static final String COMPANY = "company";
	public static final String SALUTATION = "salutation";
	public static final String GROUP_BY = "group_by";
	public static final String IS_CONNECTED = "mstatus";
	public static final String IMAGE = "picture";
	public static final String NICK_NAME = "nick_name";
	public static final String RESPONCE_NEEDED = "response_needed";

	/**
	 * Column positions found on the latest cursor. They are public static and rewritten on every
	 * onLoadFinished, and a missing column gives -1.
	 */
	public static int INDEX_ID;
	public static int INDEX_TYPE;
	public static int INDEX_FNAME;
	public static int INDEX_LNAME;
	public static int INDEX_COMPANY;
	public static int INDEX_SALUTATION;
	public static int INDEX_GROUP;
	public static int INDEX_FAVORITED;
	public static int INDEX_STATUS;
	public static int INDEX_IAMGE;
	public static int INDEX_NICK_NAME;
	public static int INDEX_RESPONCE_NEEDED;
	
	/**
	 * Starts from the activity's static sort mode and is overwritten by any sortFlag passed to
	 * load.
	 */
	public int sortBy = MemberListActivity.SORT_MODE;
	public String searchtext = "";
	private TextView mDialogText;

	
	ImageView e_imageView;
	TextView e_textView;
	protected Bitmap defaultBitmap;
	private String imageUrl = "";
	private MemberListActivity memberListActivity;
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;
	
	public static MemberListFragment newInstance(ArrayList<Integer> selectedList, ArrayList<Integer> addedList){
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedList);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedList);
		MemberListFragment fragment = new MemberListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views built here are used by init's setEmptyViewToListFragment call, which therefore has
		// to run after this method, as onActivityCreated does.
		View view = inflater.inflate(R.layout.new_listfragment_layout, null);  
        LinearLayout emptyLayout = (LinearLayout) view.findViewById(R.id.empty);  
  
       e_imageView = (ImageView) emptyLayout.findViewById(R.id.img_blank);
       e_textView = (TextView) emptyLayout.findViewById(R.id.txt_err);

        
        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.shape_listview_divider));
     
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)), R.drawable.blank_speaker_indicator);
        stickyList.setEmptyView(emptyLayout);
        
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		if(getArguments() != null && getArguments().containsKey(AddUserGroupActivity.SELECTED_MEMBERS)){
			selectedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
		}
		if(getArguments() != null && getArguments().containsKey(AddUserGroupActivity.ADDED_MEMBERS)){
			addedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
		}
		// Null and empty lists are both replaced with fresh ArrayLists, so the click handler
		// always has a non-null list to add to.
		if(selectedMembers == null || (selectedMembers != null && selectedMembers.size() == 0)) {
			selectedMembers = new ArrayList<Integer>();
		}
		if(addedMembers == null || (addedMembers != null && addedMembers.size() == 0)) {
			addedMembers = new ArrayList<Integer>();
		}
		setAllViews();
		setListeners();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(getActivity() instanceof MemberListActivity){
			memberListActivity = (MemberListActivity) getActivity();
		}
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		defaultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.speakerstandard);
		imageUrl = UrlUtil.EE_BASE_URL + this.getString(R.string.profile_image_path);
		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Because onActivityCreated follows onCreateView, this replaces the speaker indicator set
		// there with the attendee indicator.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)), R.drawable.blank_attendees_indicator);
	}

	private void setAllViews() {
		// The arguments bundle is passed as the loader args; it carries only the id lists, so sort
		// and search values come from whatever the DAO uses for missing keys.
		load(false, getArguments());
	}
	
	private void initAdapter(){
		// The adapter starts with no cursor; onLoadFinished supplies one right after this.
		adapter = new MemberStickyHeaderAdpter(getActivity(), null, sortBy, imageUrl);
		adapter.setSelectedMembers(selectedMembers);
		adapter.setAddedMembers(addedMembers);
		stickyList.setAdapter(adapter);
	}
	

	/**
	 * This is used to set empty view to list.
	 * 
	 * @param text
	 * @param listIndicatorDrawableId
	 */
	private void setEmptyViewToListFragment(String text, int listIndicatorDrawableId) {
		e_imageView.setImageResource(listIndicatorDrawableId);
		e_textView.setText(text);
	}

	private void setListeners() {		
		AdapterView.OnItemClickListener ee_sticky_listener = new AdapterView.OnItemClickListener() {
			
			@Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The row id is read as a profile id. For example, tapping id 42 when it is not
				// selected adds 42; tapping it again removes it.
				int pId = (int) id;	
				if (addedMembers.contains(pId)) return;
				int actualpId = Integer
						.parseInt(EventEdgeApplication.PROFILE_ID);
				// The user's own profile cannot be deselected
				if (selectedMembers.contains(pId)) {
					if(pId != actualpId)
					{
					     // Integer.valueOf makes remove match by value. remove(int) would instead
					     // remove the element at position pId.
					     selectedMembers.remove(Integer.valueOf(pId));
					}
				} else {
					selectedMembers.add(pId);
				}
				// The adapter is told again about the possibly replaced list and redrawn so the
				// tick marks follow the change.
				adapter.setSelectedMembers(selectedMembers);
				adapter.notifyDataSetChanged();
				
			}
			
        };
        stickyList.setOnItemClickListener(ee_sticky_listener);
	}

	@Override
	public void hideKeyBoard(IBinder token) {
		InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(memberListActivity != null) {
			memberListActivity.setModuleName(getString(R.string.groupchat_members));
			try {
				// The search box shows only while the first pager page is current. Errors reaching
				// the host's views are logged and ignored.
				if(memberListActivity.viewPager.getCurrentItem() == 0){
					memberListActivity.searchView.setVisibility(View.VISIBLE);
				} else {
					memberListActivity.searchView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without args the query uses the current sort and an empty search, which lists all
		// attendees.
		if(args == null) {
			args = new Bundle();
			args.putInt("sortFlag", sortBy);
			args.putString("searchtext", "");
		}
		return ProfileListsDAO.getAttendeesListCursor(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Creating the adapter lazily means the first load also creates the adapter, before the
		// indexes below are read.
		if(adapter == null) {
			initAdapter();
		}
		INDEX_ID = cursor.getColumnIndex(ID);
		INDEX_FNAME = cursor.getColumnIndex(FNAME);
		INDEX_LNAME = cursor.getColumnIndex(LNAME);
		INDEX_TYPE= cursor.getColumnIndex(TYPE_NAME);
		INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
		INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
		INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
		INDEX_NICK_NAME = cursor.getColumnIndex(NICK_NAME);
		INDEX_STATUS = cursor.getColumnIndex(IS_CONNECTED);
		INDEX_SALUTATION = cursor.getColumnIndex(SALUTATION);
		INDEX_RESPONCE_NEEDED = cursor.getColumnIndex(RESPONCE_NEEDED);
		
		
		// The group column index and sort order are pushed before changeCursor so the new rows are
		// grouped and labelled with them.
		adapter.setGroupBy(INDEX_GROUP);
		adapter.setSortBy(sortBy);
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor stops the adapter from reading a cursor the loader is about to
		// close.
		adapter.changeCursor(null);
	}

	/**
	 * Each key in the bundle is optional and replaces only its own field. A new selection reaches
	 * the adapter at once, before the query returns.
	 */
	public void load(boolean isRefresh, Bundle bundle) {
		try {
			if(bundle != null && bundle.containsKey("sortFlag")) {
				sortBy = bundle.getInt("sortFlag");
			}
			if(bundle != null && bundle.containsKey(AddUserGroupActivity.ADDED_MEMBERS)) {
				addedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
			}
			if(bundle != null && bundle.containsKey(AddUserGroupActivity.SELECTED_MEMBERS)) {
				selectedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
				if(adapter != null) {
					adapter.setSelectedMembers(selectedMembers);
					adapter.notifyDataSetChanged();
				}
			}
			if(isRefresh) {
				// restartLoader drops the old loader so the new bundle's sort and search values
				// are used. initLoader reuses an existing loader and keeps its first args.
				// forceLoad starts the query right away in both cases.
				getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The live list is returned rather than a copy, so the activity sees every tick made so far.
	 */
	public ArrayList<Integer> getSelectedList(){
		return selectedMembers;
	}
}
