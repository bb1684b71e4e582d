/*
 * Shows one event module's materials as a list with sticky headers, fed by a cursor loader and
 * filtered and sorted through a search view. onCreate builds the views and then loads once. Each
 * later search or sort change restarts loader LOADER_ID with the search text, sort position and
 * feature id. onLoadFinished caches the cursor's column indices in static fields and installs a
 * fresh adapter. A tap downloads the row's file through DownloadFileTask. A long press, when the
 * feature allows sharing, opens the share context menu if the file is already on disk and
 * otherwise downloads it first with isShare set. The fields materialId, materialsVO and isShare
 * carry the chosen row between the click handlers, the download callback, the permission result
 * and the menu selection.
 */
package com.ralnevel.android.eventedge.materials;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MaterialListActivity extends BaseActivity implements DownloadFileTask.DownloadCallBack, LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener {
	public static String TAG = MaterialListActivity.class.getSimpleName();
	/**
	 * Column names the loader's cursor is expected to expose; onLoadFinished resolves them into
	 * the static COLUMN_* indices.
	 */
	private static final String FILE = "file";
	private static final String TITLE = "title";
	private static final String DOWNLOAD_STATUS = "download_status";
	private static final String ID = "_id";
	private static final String GROUP_BY = "group_by";
	/**
	 * Set in init and used there to inflate the materials layout into the base activity's middle
	 * content area.
	 */
	protected static  LayoutInflater inflater;
	public static final String KEY_SORT_MODE = "sort_mode";
	public static final String KEY_SEARCH = "search";

	/**
	 * The same id is used by load to create or restart the loader and by onDownload to find it
	 * again.
	 */
	private static final int LOADER_ID = 400;
	private MaterialListHeaderAdapter adapter;
	private StickyListHeadersListView listView;
	private CustomSearchView searchView;
	private LinearLayout errorView;
	private View view;
	/**
	 * True while a long-press share is waiting on a download, so onDownload knows to open the
	 * share menu; it is reset after every download callback.
	 */
	private boolean isShare = false;
	/**
	 * Id and value object of the last tapped or long-pressed row, read later by
	 * onRequestPermissionsResult, onContextItemSelected and shareMaterial.
	 */
	private long materialId;
	private MaterialsVO materialsVO;
	/**
	 * Default feature id, kept when the intent carries no "extra_feature_id" int extra; it drives
	 * the module name, analytics, search hint, empty text and sharing.
	 */
	private int featureId = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: init inflates the layout and creates the adapter, findAllViews looks
		// views up inside that layout, setListenres needs searchView, and setValues loads using
		// the search view's sort position.
		init();
		findAllViews();
		setListenres();
		setValues();

	}

	private void init() {
		setHomeButton();
		startFlipping();
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.materials_list, getMiddleContent());
		adapter = new MaterialListHeaderAdapter(this, null);
		if (getIntent().getExtras() != null) {
			featureId = getIntent().getExtras().getInt("extra_feature_id", 11);
		}
		setModuleNameByFeature(featureId);
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("feature_id", String.valueOf(featureId));

		FlurryAgent.logEvent("MaterialNum", flurryParams);
		AnalyticsUtil.logEvent("MaterialNum", flurryParams);
	}

	/**
	 * Initial sort position. The BY_* values are compared with the search view's selected
	 * position, so their order must match the entries of the material_sortby array.
	 */
	public static final int SORT_MODE =0;
	public static final int BY_NAME = 0;
	public static final int BY_CATEGORY = 1;
	public static final int BY_DOWNLOADED = 2;

	private void setListenres() {
		searchView.setSortArray(getResources().getStringArray(R.array.material_sortby));
		searchView.setSearchListener(this);
		searchView.setSortingPosition(SORT_MODE);
	}

	private void findAllViews() {
		listView = (StickyListHeadersListView) view.findViewById(R.id.listview);
		listView.setDrawingListUnderStickyHeader(true);
		listView.setAreHeadersSticky(true);
		listView.setAdapter(adapter);
		listView.setSelector(new ColorDrawable(0x00000000));
		searchView = (CustomSearchView) view.findViewById(R.id.CustomSearchView);
		searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				// When sharing is off for this feature, the long press still returns true but does
				// nothing; it returns false only when the adapter has no cursor.
				if (CommonsDAO.isHasSharing(featureId)) {
					isShare = true;
					Cursor c = adapter.getCursor();
					if (c != null) {
						// The adapter's cursor is shared, so it is moved to the pressed row before
						// reading it through the static column indices.
						c.moveToPosition(position);
						materialsVO = getVoFromCursor(c);
						materialId = c.getLong(COLUMN_ID);
						getAndShareFile(materialsVO.getFile(), materialsVO.getMaterial_id());
					} else {
						return false;
					}
				}
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Cursor c = adapter.getCursor();
				if (c != null) {
					c.moveToPosition(position);
					isShare = false;
					materialsVO = getVoFromCursor(c);

					materialId = c.getLong(COLUMN_ID);

					// Downloads with this activity as callback; isShare was just cleared, so
					// onDownload will not open the share menu.
					DownloadFileTask dm = new DownloadFileTask(MaterialListActivity.this, MaterialListActivity.this);
					dm.exe(materialId);
				}

			}

		});

		errorView = (LinearLayout) view.findViewById(R.id.errorView);

		initEmptyView();

		// Registering the list lets openContextMenu(listView) show the share menu built in
		// onCreateContextMenu.
		registerForContextMenu(listView);
	}

	/**
	 * Reads whichever row the cursor currently points at, so the caller must position it first;
	 * relies on indices cached by onLoadFinished.
	 */
	private MaterialsVO getVoFromCursor(Cursor c) {
		MaterialsVO materialsVO = new MaterialsVO();
		materialsVO.setMaterial_id(c.getLong(COLUMN_ID));
		materialsVO.setTitle(c.getString(COLUMN_TITLE));
		materialsVO.setFile(c.getString(COLUMN_FILE));
		materialsVO.setDownloadStatus(c.getInt(COLUMN_DOWNLOAD_STATUS));
		return materialsVO;
	}

	private void initEmptyView() {
		ImageView imgblank = (ImageView) errorView.findViewById(R.id.img_blank);
		imgblank.setImageResource(R.drawable.blank_material_indicator);
		TextView txtError = (TextView) errorView.findViewById(R.id.txt_err);
		txtError.setText(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)));
		listView.setEmptyView(errorView);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		// Gives MaterialsDAO a non-null bundle even when initLoader or restartLoader was called
		// without arguments.
		if (args == null) {
			args = new Bundle();
		}
		return MaterialsDAO.getMaterialsList(this, args);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	/**
	 * Filled by onLoadFinished from the latest non-empty cursor and shared by the adapter and the
	 * click handlers. After an empty result they keep their previous values, which are 0 before
	 * any load.
	 */
	public static int COLUMN_ID;
	public static int COLUMN_TITLE;
	public static int COLUMN_FILE;
	public static int COLUMN_DOWNLOAD_STATUS;
	public static int COLUMN_GROUP_BY;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new adapter is built per load instead of swapping the cursor, so the sort mode read
		// from the search view below is fixed for this result.
		adapter = new MaterialListHeaderAdapter(this, cursor);

		// Indices are refreshed only when the cursor has at least one row.
		if (cursor != null && cursor.moveToFirst()) {
			COLUMN_GROUP_BY = cursor.getColumnIndex(GROUP_BY);
			COLUMN_TITLE = cursor.getColumnIndex(TITLE);
			COLUMN_FILE = cursor.getColumnIndex(FILE);
			COLUMN_DOWNLOAD_STATUS = cursor.getColumnIndex(DOWNLOAD_STATUS);
			COLUMN_ID = cursor.getColumnIndex(ID);
		}
		
		adapter.setSortMode(searchView.getSortingPosition());
		adapter.setGroupBy(COLUMN_GROUP_BY);
		listView.setAdapter(adapter);
	}


	/**
	 * Load the materials list
	 */
	private void load(String searchString) {
		// The search text, sort position and feature id (as a String) are what MaterialsDAO
		// receives through onCreateLoader.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_SEARCH, searchString);
		bundle.putInt(KEY_SORT_MODE, searchView.getSortingPosition());
		bundle.putString("extra_feature_id", String.valueOf(featureId));
		// restartLoader is needed once the loader exists so the new bundle takes effect; the first
		// call uses initLoader.
		Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
		if (loader != null) {
			getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);
		}
	}

	

	/**
	 * Open the share menu if the material file exists, otherwise download it first
	 */
	private void getAndShareFile(String path, long materialId) {
		// The local path is built from the material id, the selected language of the current event
		// and the stored file name.
		File file = new File(MaterialsDAO.getMaterialFullPathLanguageWise(String.valueOf(materialId), LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID), path));
		if (file != null && file.exists()) {
			// The file is already present, so the menu opens now and isShare is cleared because no
			// download callback will follow.
			openContextMenu(listView);
			isShare = false;
		} else {
			isShare = true;
			DownloadFileTask dm = new DownloadFileTask(MaterialListActivity.this, MaterialListActivity.this);
			// Passing isShare true here lets onDownload open the share menu once the file arrives.
			dm.exe(materialId, isShare);
		}
	}

	private void setValues() {
		listView.setEmptyView(errorView);
		// Every branch starts with an empty search, with or without extras.
		if (getIntent().getExtras() == null) {
			load("");
		} else {
			if (!getIntent().getExtras().containsKey("materialid")) {
				load("");
			} else {
				load("");
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	public void onDownload(boolean isSuccess, File file) {
		// Analytics and the reload happen only on success; isShare is cleared afterwards in either
		// case.
		if (isSuccess) {
			if (isShare && file != null && file.exists())
				openContextMenu(listView);
			
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("material_id", String.valueOf(materialId));
			FlurryAgent.logEvent("MaterialDownload", flurryParams);
			AnalyticsUtil.logEvent("MaterialDownload", flurryParams);

			Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
			if (loader != null) {
				// Forces the loader to requery so the row's download indicator reflects the new
				// status.
				loader.onContentChanged();
			}
		}
		isShare = false;
	}

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {
		// load reads the sort position from searchView itself.
		load(text.toString());
	}

	@Override
	public void onSort(AdapterView<?> adapterView, View view, int position, long id) {
		// Scrolls back to the top before reloading with the current search text under the new sort
		// order.
		listView.setSelection(0);
		load(searchView.getText());
	}

	@Override
	public void onSearchClear() {
		// Do Nothing
	}

	@Override
	public void onLeftActionButton1Click() {
		// Do Nothing
	}

	@Override
	public void onLeftActionButton2Click() {
		// Do Nothing
	}

	@Override
	public void onRightActionButton1Click() {
		// Do Nothing
	}

	@Override
	public void onRightActionButton2Click() {
		// Do Nothing
	}


	/**
	 * Reads rows straight from the cursor by list position. Headers are grouped by getHeaderId
	 * using the group column chosen in onLoadFinished.
	 */
	private class MaterialListHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private Cursor cursor;
		private LayoutInflater inflater;
		private int sortMode;
		private int groupBy;

		MaterialListHeaderAdapter(Context context, Cursor cursor) {
			this.cursor = cursor;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * @return the cursor
		 */
		public Cursor getCursor() {
			return cursor;
		}

		/**
		 * @param sortMode
		 *            the sortMode to set
		 */
		public void setSortMode(int sortMode) {
			this.sortMode = sortMode;
		}

		/**
		 * @param groupBy
		 *            the groupBy column to set
		 */
		public void setGroupBy(int groupBy) {
			this.groupBy = groupBy;
		}

		@Override
		public int getCount() {
			// Reports 0 when the cursor is null or empty. moveToFirst also repositions the shared
			// cursor.
			if (cursor != null && cursor.moveToFirst())
				return cursor.getCount();
			else
				return 0;
		}

		/**
		 * The position itself stands in for the item; getItemId likewise returns the position.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		public void changeCursor(Cursor cursor) {
			this.cursor = cursor;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Moves the shared cursor, which is why the click handlers reposition it themselves
			// before reading.
			cursor.moveToPosition(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.materials_list_item, null);
				holder.indicator_downloaded = (ImageView) convertView.findViewById(R.id.indicator_downloaded);
				holder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtTitle.setText(cursor.getString(COLUMN_TITLE));

			try {
				// A download status of 1 shows the downloaded indicator; any other value hides it.
				boolean isDownloaded = (cursor.getInt(COLUMN_DOWNLOAD_STATUS) == 1);
				if (isDownloaded) {
					holder.indicator_downloaded.setVisibility(View.VISIBLE);
				} else {
					holder.indicator_downloaded.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			cursor.moveToPosition(position);
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_speaker, null);
				holder.textHeader = (TextView) convertView.findViewById(R.id.txtLabel);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// Header text depends on the sort mode. In category mode an empty group shows a blank
			// header and the group value "ZZ!@" is shown as "Other".
			if (sortMode == BY_CATEGORY) {
				// view is the activity's inflated materials layout field, not the header being
				// built.
				view.setVisibility(View.VISIBLE);
				String group = cursor.getString(groupBy);
				if (group != null && group.length() > 0) {
					if (sortMode == BY_CATEGORY && group.equals("ZZ!@")) {
						holder.textHeader.setText("Other");
					} else {
						holder.textHeader.setText(cursor.getString(groupBy));
					}

				} else {
					holder.textHeader.setText("");
				}
			} else if (sortMode == BY_NAME) {
				view.setVisibility(View.VISIBLE);
				holder.textHeader.setText(cursor.getString(groupBy));
			} else if (sortMode == BY_DOWNLOADED) {
				view.setVisibility(View.VISIBLE);
				// In downloaded mode the group column holds 1 for downloaded rows and picks one of
				// two string resources.
				holder.textHeader.setText(cursor.getInt(groupBy) == 1 ? R.string.material_sortby_downloaded
						: R.string.material_sortby_not_downloaded);
			} else {
				view.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			cursor.moveToPosition(position);
			if (TextUtils.isEmpty(cursor.getString(groupBy)))
				return 0;
			else
				return (sortMode == BY_CATEGORY) ? cursor.getString(groupBy).hashCode() : cursor.getString(groupBy).charAt(0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class HeaderViewHolder {
			TextView textHeader;
		}

		class ViewHolder {
			ImageView indicator_downloaded;
			CustomTextView txtTitle;
		}
	}

	/************************************************* PERMISSION **********************************************************/
	
	private boolean assertStoragePermission() {
		// Returns true only when the permission is already granted. Otherwise it requests it with
		// code 15001, after a rationale dialog if needed, and returns false; the answer arrives in
		// onRequestPermissionsResult.
		boolean hasPermission = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Explain to the user why the permission is needed
				new AlertDialog.Builder(this).setTitle(R.string.permission_required_title).setMessage(R.string.material_storage_permission_required_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(MaterialListActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										15001);
							}
						}).setCancelable(false).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 15001);
			}
		} else {
			hasPermission = true;
		}
		return hasPermission;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 15001 matches the request code used in assertStoragePermission.
		if (requestCode == 15001) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Request for
																									// permissions

				if (materialId > 0) { // was granted.
					if (isShare) {
						getAndShareFile(materialsVO.getFile(), materialsVO.getMaterial_id());
					} else {
						DownloadFileTask dm = new DownloadFileTask(this, this);
						dm.exe(materialId);
					}
				}
			} else { // Even after being rejected by the User on permission request, check for ever mark
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Permission rejected for ever
					new AlertDialog.Builder(this).setTitle(R.string.material_storage_permission_denied_title) //
							.setMessage(getString(R.string.material_storage_permission_denied_message) //
									+ getString(R.string.permission_grant_howto_hint, getString(R.string.app_name))) //
							.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}
							}) //
							.setCancelable(false).create().show();
				} else { // Normal denial
					showMessage(this, R.string.material_storage_permission_denied_simple_msg);
				}
			}
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.material_share_action_title);
		// Item ids 1 and 2 are the ones dispatched in onContextItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.material_share_action_send);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.material_share_action_share);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Log the share event
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("material_id", String.valueOf(materialId));
		FlurryAgent.logEvent("MaterialShare", flurryParams);
		AnalyticsUtil.logEvent("MaterialShare", flurryParams);

		// Item 1 sends the downloaded file itself via an intent, using the same language-aware
		// path as getAndShareFile. Item 2 composes a social stream post.
		if (item.getItemId() == 1) {
			if (materialsVO != null)
				ModuleUtil.shareViaIntent(this, MaterialsDAO.getMaterialFullPathLanguageWise(String.valueOf(materialId), LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID), materialsVO.getFile()));
		} else if (item.getItemId() == 2) {
			shareMaterial();
		}

		// The share event above is logged for any selected item, including ids other than 1 and 2.
		return super.onContextItemSelected(item);
	}

	public void shareMaterial() {
		if (materialsVO != null) {
			// The sharing text comes from CommonsDAO for this feature and material. Unless the
			// sharing type is custom, it is wrapped in the social_share_material format together
			// with the title.
			String shareMsg = CommonsDAO.getSharingText(featureId, materialId + "");
			if (!CommonsDAO.isSharingTypeCustom()) {
				shareMsg = getString(R.string.social_share_material, materialsVO.getTitle(), shareMsg);
			}
			Bundle extras = new Bundle();
			extras.putInt("extra_feature_id", featureId);
			// SocialStreamPostActivity receives the feature id, a New action and the prepared
			// message.
			extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
			extras.putString("arg_message", shareMsg);

			startActivity(SocialStreamPostActivity.getSocialShareIntent(this, extras));
		}
	}
}
