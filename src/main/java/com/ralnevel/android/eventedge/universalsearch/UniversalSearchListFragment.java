/*
 * Shows search results in a list with sticky section headers, fed by a cursor loader, and opens,
 * plays or downloads the tapped result depending on its module id. onCreateView builds the list
 * and its empty view, and onActivityCreated then binds an adapter with no cursor. load() stores
 * the caller's bundle and starts or restarts loader LOADER_ID, whose cursor comes from
 * UniversalSearchDAO. onLoadFinished swaps that cursor into the adapter and picks the empty-list
 * message from the stored bundle. Downloads need write-storage permission, and the tapped material
 * id is kept in a field so the permission callback can start the download once access is granted.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.videos.VideoListActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UniversalSearchListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = UniversalSearchListFragment.class.getSimpleName();
    /**
     * Column positions read from each row of the search cursor, for example the module id at index
     * 2 and the row id at index 0.
     */
    public static int COLUMN_INDEX_ID = 0;
    public static int COLUMN_HEADER = 1;
    public static int COLUMN_MODULE_ID = 2;
    public static int COLUMN_TITLE = 3;
    public static int COLUMN_SUBTITLE = 4;
    public static int COLUMN_DESCRIPTION = 5;
    public static int COLUMN_IMAGE_NAME = 6;
    public static int COLUMN_EXHIBITOR_LOCATION = 7;
    public static int COLUMN_EXHIBITOR_LOCATION_MAP = 8;
    public static int ISCONNECTED_COLUMN_INDEX = 7;
    private UniversalSearchAdapter adapter;
    private StickyListHeadersListView stickyList; // needed to use
    // StickyListHeader Lib
    private Bundle bundle;
    private ImageView emptyImageView;
    private TextView emptyTextView;
    private LinearLayout emptyView;
    static final int LOADER_ID = 1; // Loader id
    /**
     * Row id of the material tapped last. It is kept across the permission request so
     * onRequestPermissionsResult can download it, and it stays at the field default 0 until a
     * material row is tapped.
     */
    private long materialId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        emptyImageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        emptyTextView = (TextView) emptyView.findViewById(R.id.txt_err);

        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView); // Grab
        // StickyListHeaderList
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);

        // The list shows this view in place of rows whenever the adapter holds no data, so the
        // empty messages set below are what the user sees before and after an empty search.
        stickyList.setEmptyView((emptyView));
        return view;
    }

    /**
     * Both arguments are resource ids: resId names a string and imageResId a drawable. Only the
     * text and image change; the view's visibility is left to the list.
     */
    private void setEmptyViewToListFragment(int resId, int imageResId) {
        emptyImageView.setImageResource(imageResId);
        emptyTextView.setText(getString(resId));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init uses stickyList, which onCreateView sets up; onActivityCreated runs after
        // onCreateView, so the list exists by then.
        init();
        handleArguments();
    }

    private void init() {
        stickyList.setFastScrollEnabled(false);// FastScroller for ListView
        // The adapter starts with no cursor, so the list stays empty until load() delivers a
        // result through onLoadFinished.
        adapter = new UniversalSearchAdapter(getActivity(), null); // map the
        // UniversalSearchAdapter
        stickyList.setAdapter(adapter); // Set to show UniversalSearchAdapter
        // With a null bundle, setApproriateEmptyView picks the searchAllInformation message, which
        // is shown before any search runs.
        stickyList.setOnItemClickListener(onItemClickListener); // set up the
        // OnItemClickListener
        setApproriateEmptyView(null); // set up the Empty View
    }

    private void handleArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey("searchText")) {
                String searchText = getArguments().getString("searchText");
            }

        }

    }

    // onItemClick listener
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes the adapter's cursor directly. Moving the cursor there
            // lets the columns of that row be read below.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            int moduleId = cursor.getInt(COLUMN_MODULE_ID);
            new Intent();

            // Branches are tested in order and the first match wins. Module 1 is compared
            // directly; every other branch asks DashBoardActivity.checkExtraModule with a second
            // number. For example, moduleId 1 opens the detail screen for the row id in column 0.
            if (moduleId == 1) {
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 8)) {
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID), true);
            } else if (DashBoardActivity.checkExtraModule(moduleId, 11)) {
                // Download the selected material
                materialId = cursor.getLong(
                        UniversalSearchListFragment.COLUMN_INDEX_ID);
                // materialId is saved before the check, so a permission request started here can
                // still download the same material in onRequestPermissionsResult. When access is
                // already granted, the download starts at once.
                if (assertStoragePermission()) {
                    new DownloadFileTask(getActivity(), null).exe(materialId);
                }
            } else if (DashBoardActivity.checkExtraModule(moduleId, 4)) {
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 26)) {
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 6)) {
                // Column 0 gives the video's id, and it is passed along with moduleId so the
                // player knows which module the row came from.
                VideoListActivity.onPlayVideo(getActivity(),
                        cursor.getLong(COLUMN_INDEX_ID),
                        moduleId);
            } else if (DashBoardActivity.checkExtraModule(moduleId, 24)) {
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 18)) {
                // A row whose module matches no branch does nothing on click.
                ModuleUtil.openDetail(getActivity(), moduleId,
                        cursor.getLong(COLUMN_INDEX_ID));
            }
        }

    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        // Arguments are built here only when the loader is started with a null bundle. They then
        // take searchText from the fragment's own arguments; a bundle passed to load() is used
        // unchanged.
        if (args == null) {
            args = new Bundle();
            args.putString("searchText", getArguments().getString("searchText")); // pass
            // searchText
            // to
            // the
            // loader
        }
        // The returned loader runs the search; its cursor comes back through onLoadFinished.
        return UniversalSearchDAO.getSearchCursor(getActivity(), args); // get
        // UniversalSearch
        // Cursor

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A result can arrive after the fragment has detached, and getActivity is null then.
        // Skipping the update avoids touching the adapter and views of a detached fragment.
        if (getActivity() != null) // check fragment is still attached
        {
            adapter.changeCursor(cursor); // change Cursor on Adapter
            // The message is chosen from the bundle stored by load(), so a search that finds
            // nothing shows the right text.
            setApproriateEmptyView(bundle); // set up the Empty View
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to become invalid, so the adapter drops it and the list
        // falls back to the empty view.
        adapter.changeCursor(null); // set the cursor to null on Adapter
        setApproriateEmptyView(bundle); // set up the Empty View
    }

    /**
     * If a started loader already exists, restartLoader is used so the new bundle reaches
     * onCreateLoader. initLoader would reuse the existing loader and ignore new arguments.
     * forceLoad makes it fetch at once. Any exception is printed and swallowed, leaving the list
     * as it was.
     */
    public void load(boolean restart, Bundle b) {
        try {
            this.bundle = b;
            if (getLoaderManager().<Cursor> getLoader(LOADER_ID) != null
                    && getLoaderManager().<Cursor> getLoader(LOADER_ID)
                    .isStarted()) {
                getLoaderManager().restartLoader(LOADER_ID, b, this)
                        .forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, b, this).forceLoad();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases: a null bundle gives searchAllInformation; a bundle whose searchText is
     * non-empty gives noSearchResultfound; a bundle without the key, or with empty text, gives
     * emptySearch. For example, searchText "abc" has length 3, so noSearchResultfound is shown.
     * The image is the same in every case.
     */
    private void setApproriateEmptyView(Bundle bundle) {

        if (bundle != null) // check bundle is null or not
        {
            String keyWord = "";
            if (bundle.containsKey("searchText")) {
                keyWord = bundle.getString("searchText"); // assign value
                // contain in bundle
                // to string
            }

            if (keyWord.length() > 0) // if string length is greater than 0
            {
                setEmptyViewToListFragment(R.string.noSearchResultfound,
                        R.drawable.blank_search_indicator); // set up empty view
                // to
                // noSearchResultfound
                // image
            } else {
                setEmptyViewToListFragment(R.string.emptySearch,
                        R.drawable.blank_search_indicator); // set up empty view
                // to emptySearch
                // image
            }
        } else {
            setEmptyViewToListFragment(R.string.searchAllInformation,
                    R.drawable.blank_search_indicator); // set up empty view to
            // searchAllInformation
            // image
        }
    }

    /**
     * Returns the list to its state before any search. It does nothing if called before init has
     * created the adapter.
     */
    public void setEmptyAdapter() {
        if (adapter != null) // check adapter is null or not
        {
            setApproriateEmptyView(null); // set up empty view
            adapter.changeCursor(null); // set the cursor to null
            adapter.notifyDataSetChanged(); // notify UI change
        }
    }

    /**
     * Assert permission for writing storage
     *
     * @return <br>
     * true - if permission granted <br>
     * false - if permission denied (request permission is initiated)
     */
    private boolean assertStoragePermission() {
        // Returns true only if access is already granted. Otherwise it starts a request, either
        // directly or after a rationale dialog, and returns false; the caller then relies on
        // onRequestPermissionsResult.
        boolean flag = false;
        FragmentActivity activity = getActivity();
        int hasPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 15001;
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // Android returns true here when the user denied the permission before but did not
            // choose to stop being asked. The dialog cannot be cancelled, so OK is its only way
            // out, and OK then requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {

                // Permission Rationale Box
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.material_storage_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The fragment's own requestPermissions routes the answer
                                        // to this fragment's onRequestPermissionsResult, and the
                                        // code matches the one handled there.
                                        requestPermissions(new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                15001);
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // No rationale needed, request directly
                requestPermissions(new String[]{permission},
                        requestCode);
            }
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 15001, used by assertStoragePermission, is handled; any other code is
        // ignored.
        switch (requestCode) {
            case 15001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission granted
                    if (materialId > 0) {
                        // The materialId check skips the download when no material row has been
                        // tapped yet.
                        new DownloadFileTask(getActivity(), null).exe(materialId);
                    }
                } else {
                    // permission denied...
                    FragmentActivity activity = getActivity();
                    // After a denial, a false rationale flag means the system will no longer show
                    // the request, so the user is told how to grant access by hand.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Permission denied and 'Don't ask me again' selected
                        StringBuilder messageBuilder = new StringBuilder();
                        messageBuilder.append(getString(R.string.material_storage_permission_denied_message));
                        // The second string is formatted with the app name and appended after the
                        // denial text, giving a single message for the dialog.
                        messageBuilder.append(getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)));
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.material_storage_permission_denied_title)
                                .setMessage(messageBuilder.toString())
                                .setPositiveButton(R.string.alert_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which
                                            ) {
                                                // Do nothing
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // User denied permission
                        showMessage(activity,
                                R.string.material_storage_permission_denied_simple_msg);
                    }
                }
            }
        }
    }
}
