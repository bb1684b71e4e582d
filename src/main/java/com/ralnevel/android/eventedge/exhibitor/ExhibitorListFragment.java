/*
 * Lists exhibitors in a sticky-header list fed by a cursor loader, with a tap opening the
 * exhibitor's detail screen and a heart icon toggling the favorite flag. onActivityCreated reads
 * the arguments (tab, sort mode, feature id, optional search), then load hands a bundle to the
 * loader. onCreateLoader stamps the feature id into that bundle and records the sort mode, and
 * onLoadFinished gives the cursor to the inner adapter and caches the column indexes that the
 * adapter reads when drawing rows and headers. A favorite click updates the local store, posts the
 * change and reloads, and a local broadcast triggers the same reload.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExhibitorListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static String TAG = ExhibitorListFragment.class.getSimpleName();
	private static final int LOADER_ID = 200;
	private int sortMode;
	private Constants.ListTab tab;
	private ExhibitorListAdapter adapter;
	private StickyListHeadersListView listView;
	/**
	 * Defaults to 8 and is replaced by the "extra_feature_id" argument. It is written into every
	 * loader bundle and sent with each favorite update.
	 */
	int featureID = 8;
	private String imageUrl;
	public static final String CONSTANT_HYPHEN = "-";
	private ImageView e_imageView;
	private TextView e_textView;	
	private String search = "";
	public static final String KEY_SORT_MODE = "sort_mode";
	public static final String KEY_SEARCH = "search";

	/**
	 * These indexes are resolved in onLoadFinished and are 0 until then. getColumnIndex returns -1
	 * for a missing column, which getHeaderView relies on for the category color.
	 */
	private int COLUMN_ID;
	private int COLUMN_FAVORITED;
	private int COLUMN_NAME;
	private int COLUMN_LOGO;
	private int COLUMN_LOCATION;
	private int COLUMN_FEATURED;
	private int COLUMN_CATEGORY_COLOR;
	private int COLUMN_LOCATION_MAP;

	/**
	 * This index is refreshed only when sortMode is not 1, so in that mode it keeps its earlier
	 * value. getView shows this label only when sortMode is 0.
	 */
	private int COLUMN_LABLE1;
	private boolean showHeader = false;

	public static ExhibitorListFragment newInstance(Constants.ListTab tab,
			int sortMode, int featureid) {
		ExhibitorListFragment fragment = new ExhibitorListFragment();
		Bundle args = new Bundle();
		args.putSerializable("extra_list_tab", tab);
		args.putInt(KEY_SORT_MODE, sortMode);
		args.putInt("extra_feature_id", featureid);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_listfragment_layout, null);
		LinearLayout foundEmpty = (LinearLayout) view.findViewById(R.id.empty);
		listView = (StickyListHeadersListView) view
				.findViewById(R.id.listView);
		e_imageView = (ImageView) foundEmpty.findViewById(R.id.img_blank);
		e_textView = (TextView) foundEmpty.findViewById(R.id.txt_err);
		listView.setDrawingListUnderStickyHeader(true);
		listView.setAreHeadersSticky(true);
		// The feature id is read here as well as in handleArgument because the empty-state text
		// depends on it, and that text is set before onActivityCreated runs.
		if (getArguments() != null
				&& getArguments().containsKey("extra_feature_id")) {
			featureID = getArguments().getInt("extra_feature_id");
		}
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureID,getString(R.string.no_entries)),
				R.drawable.blank_exhibitor_indicator);
		// The list shows this layout whenever the adapter count is 0, including before the first
		// load finishes.
		listView.setEmptyView(foundEmpty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: arguments and defaults are resolved before the first load.
		// onCreateLoader then writes the feature id into this same arguments bundle.
		handleArgument();
		init();
		load(getArguments());
		// This receiver is registered here and removed in onDestroy. Any broadcast with this
		// action reloads the list through updateFragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.exhibitor_favorite"));
	}

	private void handleArgument() {
		if (getArguments() != null) {
			tab = (Constants.ListTab) getArguments().getSerializable(
					"extra_list_tab");
			if (getArguments().containsKey("extra_feature_id")) {
				featureID = getArguments().getInt("extra_feature_id");
			}
		}
	}

	private void init() {
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(KEY_SORT_MODE))
				sortMode = args.getInt(KEY_SORT_MODE);

			if (args.containsKey(KEY_SEARCH))
				search = args.getString(KEY_SEARCH);

			if (args.containsKey("extra_feature_id"))
				featureID = args.getInt("extra_feature_id");

			// A non-empty search forces alphabetical mode, so a search for "acme" with sort mode 1
			// runs with 0.
			if (search.length() > 0) {
				sortMode = 0;
			}
		}

		// init always sets this to true before the adapter is built, so the hidden-header branch
		// in getHeaderView is not reached from this fragment.
		showHeader = true;

		// This is the prefix for logo images; getView appends the logo column value to it.
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(R.string.exhibitor_image_url);
	}

	/**
	 * The new bundle keeps the current tab and reaches only the loader. The search field set in
	 * init is not changed, but onCreateLoader resets sortMode from this bundle.
	 */
	public void reloadFragment(String filter, int sortMode, int featureID) {
		Bundle args = new Bundle();
		args.putSerializable("extra_list_tab", tab);
		args.putInt(KEY_SORT_MODE, sortMode);
		args.putString(KEY_SEARCH, filter);
		args.putInt("extra_feature_id", featureID);
		load(args);
	}

	private void initAdapter(Cursor cursor) {
		adapter = new ExhibitorListAdapter(getActivity(), cursor, showHeader);
		listView.setAdapter(adapter);
	}

	private void setEmptyViewToListFragment(String errMsg, int id) {		
		e_imageView.setImageResource(id);
		e_textView.setText(errMsg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				broadcastReceiver);
	}

	/**
	 * The first call creates the loader and later calls restart it, so new arguments take effect.
	 * forceLoad starts the query at once. Any exception is printed and the load is skipped.
	 */
	public void load(Bundle args) {
		Loader<Cursor> loader = null;
		try {
		loader = getLoaderManager().getLoader(LOADER_ID);
		if (loader == null) {
			getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
		} else {
			getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
		}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
		// A null bundle is replaced so the feature id can be written. sortMode is read back here
		// with a default of 0, and it then drives label visibility and which label column is
		// resolved.
		if (args == null) {
			args = new Bundle();
		}
		args.putInt("extra_feature_id", featureID);
		sortMode = args.getInt(KEY_SORT_MODE, 0);
		return ExhibitorDAO.getExhibitorListNew(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first result builds the adapter; later results only swap its cursor.
		if (adapter == null) {
			initAdapter(cursor);
		} else {
			adapter.changeCursor(cursor);
		}
		// Indexes are refreshed only when the cursor has at least one row. An empty result keeps
		// the old indexes, which is harmless because getCount then returns 0.
		if (cursor != null && cursor.moveToFirst()) {
			COLUMN_ID = cursor.getColumnIndex("_id");
			COLUMN_FAVORITED = cursor
					.getColumnIndex("favorited");
			COLUMN_NAME = cursor.getColumnIndex("exhibitor_name");
			COLUMN_LOGO = cursor.getColumnIndex("exhibitor_logo");
			// The "groupby" column supplies both the header text and the header ids.
			int sortColumnIndex = cursor.getColumnIndex("groupby");
			COLUMN_LOCATION = cursor
					.getColumnIndex("exhibitor_location");
			COLUMN_FEATURED = cursor.getColumnIndex("featured");
			COLUMN_CATEGORY_COLOR = cursor
					.getColumnIndex("category_color_code");
			COLUMN_LOCATION_MAP = cursor	
			.getColumnIndex("location_map");
			if (sortMode != 1) {
					COLUMN_LABLE1 = cursor
						.getColumnIndex("category_name");
			}
			adapter.setGroupBy(sortColumnIndex);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// The cursor reference is dropped so rows stop reading a cursor the loader has released,
		// and getCount falls to 0.
		adapter.changeCursor(null);
	}

	/**
	 * onContentChanged makes the existing loader query again with its current bundle. If no loader
	 * exists yet, the null dereference is caught and printed.
	 */
	public void updateFragment() {
		try {
		Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);			
			loader.onContentChanged();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Every call moves the single shared cursor. getItem returns the cursor itself, positioned at
	 * the row, so callers must read it before anything repositions it.
	 */
	private class ExhibitorListAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {
		boolean showHeader = false;
		/**
		 * This flag is read once, when the adapter is built, and chooses between the map location
		 * column and the plain location column.
		 */
		boolean interactive = ExhibitorDAO.isExhibitorWithMap();
		private Cursor cursor;
		private LayoutInflater inflater;
		private int groupBy;

		ExhibitorListAdapter(Context context, Cursor alphaCursor,
				boolean showHeader) {
			this.cursor = alphaCursor;
			inflater = LayoutInflater.from(context);
			this.showHeader = showHeader;
		}

		public void changeCursor(Cursor c) {
			this.cursor = c;
			notifyDataSetChanged();
		}

		public void setGroupBy(int groupBy) {
			this.groupBy = groupBy;
		}

		@Override
		public int getCount() {
			// moveToFirst returns false on an empty cursor, so an empty result counts as 0 rows.
			return cursor != null && cursor.moveToFirst() ? cursor.getCount()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			cursor.moveToPosition(position);
			return cursor;
		}

		@Override
		public long getItemId(int position) {
			// With no cursor, the position itself is used as the row id.
			return cursor == null ? position
					: ((Cursor) getItem(position)).getLong(COLUMN_ID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New row views are inflated once and their child views cached in a ViewHolder tag;
			// recycled views reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.exhibitornew_listitem, null);
				viewHolder.txt_title = (TextView) convertView
						.findViewById(R.id.txt_title);
				viewHolder.txt_label1 = (TextView) convertView
						.findViewById(R.id.txt_label1);
				viewHolder.txt_label2 = (TextView) convertView
						.findViewById(R.id.txt_label2);
				viewHolder.txt_featured = (TextView) convertView
						.findViewById(R.id.img_featured);
				viewHolder.ivFavorited = (ImageView) convertView
						.findViewById(R.id.ivFavorite);
				viewHolder.rootLayout = (RelativeLayout) convertView
						.findViewById(R.id.RelativeLayout1);
				viewHolder.iv_pic = (NetworkImageView) convertView
						.findViewById(R.id.iv_pic);
				viewHolder.iv_pic.setDefaultImageResId(R.drawable.shape_flat_gray_light);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Cursor c = (Cursor) getItem(position);
			String name = c.getString(COLUMN_NAME);
			viewHolder.txt_title.setText(name);
			// The label text is copied into the holder's reusable char buffer, so no new String is
			// made per row. The label shows only when it is non-empty and the sort mode is 0.
			c.copyStringToBuffer(COLUMN_LABLE1, viewHolder.label1Buffer);
			if (viewHolder.label1Buffer.sizeCopied > 0
					&& sortMode == 0) {
				viewHolder.txt_label1.setVisibility(View.VISIBLE);
				viewHolder.txt_label1.setText(viewHolder.label1Buffer.data, 0,
						viewHolder.label1Buffer.sizeCopied);
            } else {
			viewHolder.txt_label1.setVisibility(View.GONE);
		}
		if(interactive){
			String location = c.getString(COLUMN_LOCATION_MAP);
			if (location != null && location.length() > 0) {
					// a trailing hyphen means the location has no second part; drop the hyphens
					String tmp = location;
					// Example: "B-12-" ends with a hyphen, so every hyphen is removed and it shows
					// as "B12"; "B-12" is shown unchanged.
					if(tmp.trim().endsWith(CONSTANT_HYPHEN)){
						tmp = tmp.replace(CONSTANT_HYPHEN, "");
				}
				viewHolder.txt_label2.setText(tmp);
				viewHolder.txt_label2.setVisibility(View.VISIBLE);
			} else {
				viewHolder.txt_label2.setVisibility(View.GONE);
					}
			}else{

				String location = c.getString(COLUMN_LOCATION);
				if (location != null && location.length() > 0) {
					viewHolder.txt_label2.setText(location);
					viewHolder.txt_label2.setVisibility(View.VISIBLE);
				} else {
					viewHolder.txt_label2.setVisibility(View.GONE);
				}
			}
			// The logo URL is the image prefix plus the stored file name. Passing null clears a
			// recycled view so the default gray shape shows instead of another row's logo.
			if (!TextUtils.isEmpty(c.getString(COLUMN_LOGO))) {
				final String url = imageUrl + c.getString(COLUMN_LOGO);
				viewHolder.iv_pic.setImageUrl(url, EventEdgeApplication.mImageLoader);
			} else {
				viewHolder.iv_pic.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}
			// The featured badge shows when the flag equals "Y", ignoring case.
			if (c.getString(COLUMN_FEATURED).equalsIgnoreCase("Y")) {
				viewHolder.txt_featured.setVisibility(View.VISIBLE);
			} else {
				viewHolder.txt_featured.setVisibility(View.GONE);
			}
			// The raw favorited value is stored as a string in the view tag, and the click handler
			// parses it to decide the toggle direction.
			final String exhibitorFavorited = c.getString(COLUMN_FAVORITED);
			if (c.getInt(COLUMN_FAVORITED) == 1) {
				viewHolder.ivFavorited
						.setImageResource(R.drawable.ic_action_favorite_on);
			} else {
				viewHolder.ivFavorited
						.setImageResource(R.drawable.ic_action_favorite_off);
			}
			// The exhibitor id goes under the homeAsUp key on both the icon and the row, and both
			// click listeners read it back from that key.
			viewHolder.ivFavorited.setTag(com.facebook.R.id.homeAsUp, c
					.getString(COLUMN_ID));
			viewHolder.ivFavorited.setTag(R.id.key_tag_actionId,
					exhibitorFavorited);
			viewHolder.ivFavorited.setOnClickListener(onFavoriteClickListener);
			viewHolder.rootLayout.setTag(com.facebook.R.id.homeAsUp, c
					.getString(COLUMN_ID));
			
			viewHolder.rootLayout.setOnClickListener(onLayoutClickLisener);
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			// With headers off, a GONE placeholder is returned, so no header space is drawn.
			if (!showHeader) {
				View emptyView = new View(getActivity());
				emptyView.setVisibility(View.GONE);
				return emptyView;
			}
			Cursor cursor = (Cursor) getItem(position);
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_speaker, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.txtLabel);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			holder.text.setText(cursor.getString(groupBy));
			// When the cursor has a category color column, a non-empty color is applied and an
			// empty one leaves the recycled background unchanged. Without the column, a fixed
			// translucent light gray is used.
			if(COLUMN_CATEGORY_COLOR != -1){
				String color = cursor.getString(COLUMN_CATEGORY_COLOR);
			if(!TextUtils.isEmpty(color)){
				convertView.setBackgroundColor(GraphicsUtil.parseColor(color));
			}
		}else{
				convertView.setBackgroundColor(GraphicsUtil.parseColor("#DDF5F5F5"));
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			if (cursor == null) {
				return 0;
			} else {
				cursor.moveToPosition(position);
				String groupby = cursor.getString(groupBy);
				// Rows with equal ids share one header. If the groupby column is the cursor's
				// first column, the id is the first character: "Acme" and "Apex" both give 65.
				// Otherwise it is the whole string's hash, so each distinct value gets its own
				// header. An empty value gives 0.
				return !TextUtils.isEmpty(groupby) ? groupBy == 0 ? groupby
						.charAt(0) : groupby.hashCode() : 0;
			}
		}

		class HeaderViewHolder {
			TextView text;
		}

		class ViewHolder {
			TextView txt_title, txt_label1, txt_label2, txt_featured;
			RelativeLayout rootLayout;
			NetworkImageView iv_pic;
			ImageView ivFavorited;
			/**
			 * Each holder owns a 128-char buffer that is reused for every row it displays.
			 */
			CharArrayBuffer label1Buffer = new CharArrayBuffer(128);
		}
	}

	private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String exhibitor_id = (String) v.getTag(com.facebook.R.id.homeAsUp);
			// Negative ids are ignored. The detail screen is told to offer the map only when this
			// list is hosted by ExhibitorMapActivity.
			if (Long.parseLong(exhibitor_id) >= 0) {
				boolean showMap = getActivity() instanceof ExhibitorMapActivity? true: false;
				startActivity(ExhibitorDetailActivity.getIntent(getActivity(),
						Long.parseLong(exhibitor_id), showMap));
			}
		}
	};

	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				String exhibitorId = (String) v.getTag(com.facebook.R.id.homeAsUp);
				String isFavorite = (String) v
						.getTag(R.id.key_tag_actionId);
				// A non-numeric id throws NumberFormatException, which is caught and printed, so
				// the click does nothing. The value posted is the reverse of the stored one: "0"
				// posts 1 and "1" posts 0.
				if (Long.parseLong(exhibitorId) >= 0) {
					// toggle: a current value of "0" marks the exhibitor as favorite
					CommonsDAO.updateFavorites(exhibitorId,
							String.valueOf(featureID),
							"0".equals(isFavorite));
					AccountsAPI.postFavorite(getContext(),
							String.valueOf(featureID), exhibitorId,
							Integer.parseInt(isFavorite) == 0 ? 1
									: 0,
							"favorite");
					// The reload makes the icon show the new state.
					updateFragment();
					}
			} catch (NumberFormatException exc) {
				exc.printStackTrace();
			}
		}
	};

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFragment();
		}
	};
}
