/*
 * Shows the members chosen for a user group in a sticky-header list backed by a cursor from a
 * LoaderManager loader. newInstance packs the selected and added member id lists into the
 * arguments, onActivityCreated copies them into fields, and load can replace them before starting
 * or restarting the loader. onCreateLoader adds the non-empty lists to the loader arguments and
 * asks ProfileListsDAO for the attendee cursor. onLoadFinished builds the adapter on first use,
 * stores the cursor's column positions in static INDEX fields, reports the row count to
 * AddUserGroupActivity and hands the cursor over. onCreateView must run before init, because init
 * reads getView() and the empty-view children.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectedMemberListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private LinearLayout emptyView;
	private StickyListHeadersListView stickyList;
	private SelectedStickyHeaderAdpter adapter;

	public static final String ID = "_id";
	public static String TAG = "SelectedMemberListFragment";
	public static final String FNAME = "first_name";
	public static final String LNAME = "last_name";
	public static final String TYPE_NAME = "designation";
	public static final String COMPANY = "company";
	public static final String IMAGE = "picture";
	public static final String GROUP_BY = "group_by";
	public static final String NICK_NAME = "nick_name";
	public static final String SALUTATION = "salutation";
	public static final String RESPONCE_NEEDED = "response_needed";
	public static final String IS_CONNECTED = "mstatus";
	/**
	 * These fields are static, so each onLoadFinished overwrites the column positions for every
	 * instance. getColumnIndex gives -1 for a column the cursor lacks.
	 */
	public static int INDEX_ID, INDEX_FNAME, INDEX_LNAME, INDEX_TYPE, INDEX_COMPANY, INDEX_IAMGE, INDEX_GROUP, INDEX_FAVORITED, INDEX_NICK_NAME,
			INDEX_SALUTATION, INDEX_STATUS, INDEX_RESPONCE_NEEDED;
	/**
	 * Starting sort mode, which load replaces when its arguments carry "sortFlag".
	 */
	public int sortBy = MemberListActivity.SORT_MODE;

	protected Bitmap defaultBitmap;
	private String imageUrl = "";

	private TextView mDialogText;

	ImageView e_imageView;
	int count;
	TextView e_textView;
	AddUserGroupActivity addUserGroupActivity;

	/**
	 * The lists travel in the fragment arguments, which the framework restores when it re-creates
	 * the fragment, unlike constructor parameters.
	 */
	public static SelectedMemberListFragment newInstance(ArrayList<Integer> selectedMembers,
			ArrayList<Integer> addedMembers) {

		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		bundle.putBoolean(AddUserGroupActivity.isFromUserGroup, true);
		SelectedMemberListFragment memberListFragment = new SelectedMemberListFragment();
		memberListFragment.setArguments(bundle);
		return memberListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.new_listfragment_layout, null);

		emptyView = (LinearLayout) v.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);

		stickyList = (StickyListHeadersListView) v.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);

		stickyList.setDivider(getResources().getDrawable(R.drawable.shape_listview_divider));

		// init sets the message and icon again with a different drawable, so the values from init
		// are the ones that show.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)),
				R.drawable.blank_speaker_indicator);
		stickyList.setEmptyView(emptyView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		setAllViews();
		setListeners();

		// The argument lists are read after init, and a later call to load may still replace them.
		if (getArguments() != null && getArguments().containsKey(AddUserGroupActivity.SELECTED_MEMBERS)) {
			selectedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
		}

		if (getArguments() != null && getArguments().containsKey(AddUserGroupActivity.ADDED_MEMBERS)) {
			addedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity reference is kept only when the host is an AddUserGroupActivity; otherwise
		// it stays null.
		if (activity instanceof AddUserGroupActivity) {
			addUserGroupActivity = (AddUserGroupActivity) activity;
		}

	}

	private void setAllViews() {
	}

	private void setListeners() {
	}

	private void init() {
		LayoutInflater lInflater = LayoutInflater.from(getActivity());
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
		// The URL is built once here and later passed to the adapter in initAdapter, so init must
		// run before the first load finishes.
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);

		mDialogText = (TextView) lInflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		// getView() is non-null only after onCreateView has returned, which is already the case by
		// onActivityCreated.
		hideKeyBoard(getView().getWindowToken());

		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)),
				R.drawable.blank_attendees_indicator);
	}

	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;

	private void initAdapter() {
		// The adapter starts without a cursor; onLoadFinished supplies one through changeCursor
		// right afterwards.
		adapter = new SelectedStickyHeaderAdpter(getActivity(), null, sortBy, imageUrl);
		if (selectedMembers != null) {
			adapter.setSelectedMembers(selectedMembers);
		}
		if (addedMembers != null) {
			adapter.setAddedMembers(addedMembers);
		}
		adapter.isFromUserGroup(true);
		stickyList.setAdapter(adapter);

	}

	private void setEmptyViewToListFragment(String message, int resourceId) {

		e_imageView.setImageResource(resourceId);
		e_textView.setText(message);

	}

	@Override
	public void hideKeyBoard(IBinder windowToken) {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Defaults apply only when the caller passes no bundle. A caller's bundle is used as it
		// is, with no sort or search defaults added.
		if (args == null) {
			args = new Bundle();
			args.putInt("sortFlag", sortBy);
			args.putString("searchtext", "");
		}

		// Null or empty lists are left out of the loader arguments entirely instead of being
		// passed empty.
		if (addedMembers != null && addedMembers.size() > 0) {
			args.putIntegerArrayList("added_profiles", addedMembers);
		}

		if (selectedMembers != null && selectedMembers.size() > 0) {
			args.putIntegerArrayList("selected_profiles", selectedMembers);

		}

		return ProfileListsDAO.getAttendeesListCursor(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The adapter is created only on the first finished load, so lists that change later are
		// not pushed to it here.
		if (adapter == null)
			initAdapter();

		INDEX_ID = cursor.getColumnIndex(ID);
		INDEX_FNAME = cursor.getColumnIndex(FNAME);
		INDEX_LNAME = cursor.getColumnIndex(LNAME);
		INDEX_TYPE = cursor.getColumnIndex(TYPE_NAME);
		INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
		INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
		INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
		INDEX_NICK_NAME = cursor.getColumnIndex(NICK_NAME);
		INDEX_STATUS = cursor.getColumnIndex(IS_CONNECTED);
		INDEX_SALUTATION = cursor.getColumnIndex(SALUTATION);
		INDEX_RESPONCE_NEEDED = cursor.getColumnIndex(RESPONCE_NEEDED);

		// The group column's index, not its name, is what the adapter receives.
		adapter.setGroupBy(INDEX_GROUP);
		adapter.setSortBy(sortBy);

		// The parent activity gets the total row count before the list is refreshed with the new
		// cursor.
		if (getActivity() != null && getActivity() instanceof AddUserGroupActivity) {
			((AddUserGroupActivity) getActivity()).setAddedTotalCount(cursor.getCount());
		}
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	static final int LOADER_ID = 1;

	/**
	 * Values present in args replace the member lists and the sort mode before the loader runs.
	 * forceReload restarts the loader so the new args reach onCreateLoader, while initLoader
	 * reuses an existing loader and its earlier args. In both cases forceLoad starts loading at
	 * once, and any exception is printed and dropped.
	 */
	public void load(boolean forceReload, Bundle args) {
		try {
			if (args != null && args.containsKey(AddUserGroupActivity.ADDED_MEMBERS)) {
				addedMembers = args.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
			}
			if (args != null && args.containsKey(AddUserGroupActivity.SELECTED_MEMBERS)) {
				selectedMembers = args.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
			}
			if (args != null && args.containsKey("sortFlag")) {
				sortBy = args.getInt("sortFlag");
			}
			if (forceReload) {
				getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateFragment() {
		try {
			// getLoader returns null until load has created the loader, and the resulting
			// NullPointerException lands in the catch. Otherwise onContentChanged makes a started
			// loader reload.
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
