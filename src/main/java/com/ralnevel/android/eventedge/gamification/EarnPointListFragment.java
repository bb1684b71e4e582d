/*
 * Shows a list of gamification tasks from a cursor loader backed by GamificationDAO, binds each
 * row through a custom view binder, and opens a quiz, detail or sub-task screen when a row is
 * clicked. onActivityCreated sets up the date formatters and the empty view, then starts the
 * loader through load. It also starts PopularTask, which fetches popular task ids from the server,
 * writes them through GamificationDAO and makes the loader reload. The adapter is created on the
 * first onLoadFinished, which also records the "popular" and "que" column indexes that both the
 * binder and the click handler read. When a child screen returns RESULT_OK, the list reloads and
 * RESULT_OK is passed up to the host activity.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.gamification.quiz.QuizQuestionActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnPointListFragment extends BaseCustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = EarnPointListFragment.class
            .getSimpleName();
    /**
     * Only the presence of this key is checked: when it is in the arguments and the load returns
     * no rows, the host activity finishes with RESULT_OK.
     */
    public static final String ARG_SUB_TASK = "arg_sub_task";
    public static final String ARG_GROUP_ID = "arg_parent_id";
    /**
     * Static, so every instance of this fragment shares it; init overwrites it from the arguments,
     * and onCreateLoader falls back to it when it gets no bundle.
     */
    public static int SORT_MODE;
    private static final String STATUS_ERROR = "error";
    private static final int REQUEST_TASK_DETAIL = 100;
    private static final String TASK_TYPE = "Type";
    /**
     * Used both to start the loader and to look it up again when a reload is forced from
     * onActivityResult and PopularTask.
     */
    static final int LOADER_ID = 1;
    /**
     * Set in init and read by the binder to parse end_time, so no row may be bound before init has
     * run.
     */
    public SimpleDateFormat dateFormat = null;
    TaskRemainTimeFormatter displayDateFormater;
    private String searchtxt = "";
    private Cursor cursor;
    private SimpleCursorAdapter adapter;
    private String query;
    /**
     * Both indexes come from Cursor.getColumnIndex, so they are -1 when the loaded cursor lacks
     * the column; they are refreshed on every onLoadFinished.
     */
    private int columnPopular;
    private int columnQuestionCounts;

    public EarnPointListFragment() {

    }

    /**
     * All three values are always stored, and load(false, getArguments()) hands this same bundle
     * to the loader, so the DAO sees "sortFlag", "searchText" and the parent group id.
     */
    public static EarnPointListFragment newInstance(int sortIndex,
                                                    String searchText, long parentGroupId) {
        Bundle args;
        args = new Bundle();
        args.putInt("sortFlag", sortIndex);
        args.putString("searchText", searchText);
        args.putLong(ARG_GROUP_ID, parentGroupId);
        EarnPointListFragment fragment = new EarnPointListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before load, because it hides the list until the first result arrives and
        // prepares the date parser that the binder uses.
        init();
        setListenres();
        load(false, getArguments());
        // Runs alongside the loader; when it finishes, the loader is told its content changed, so
        // the rows are queried again with the new popular flags.
        new PopularTask().execute();
        // Keeps this fragment instance, with its adapter and column indexes, across configuration
        // changes.
        setRetainInstance(true);
    }

    private void init() {
        displayDateFormater = new TaskRemainTimeFormatter(getActivity());
        dateFormat = DateUtil.getDbDateParser();
        // The list stays hidden until initAdapter calls setListShown(true) on the first delivered
        // result.
        setListShown(false);
        setEmptyViewToListFragment(
                CommonsDAO.getModuleEmptyText(25, getString(R.string.no_entries)),
                R.drawable.blank_scavenger_hunt);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Only one key is read: when "sortFlag" is present, "searchText" is not copied into
            // searchtxt here.
            if (arguments.containsKey("sortFlag"))
                SORT_MODE = arguments.getInt("sortFlag");
            else if (arguments.containsKey("searchText"))
                searchtxt = arguments.getString("searchText");
        }
    }

    private void setListenres() {
        getListView().setFooterDividersEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Used only when the loader is created without a bundle; it is then rebuilt from the last
        // search text and the shared sort mode.
        if (args == null) {
            args = new Bundle();
            args.putString("searchText", searchtxt);
            args.putInt("sortFlag", SORT_MODE);
        }
        return GamificationDAO.getEarnPointList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is built on the first delivery, so the list becomes visible only once data
        // exists.
        if (adapter == null)
            initAdapter();
        if (data != null) {
            // Sorting is turned off in the host's search view when there are no rows, and only
            // when the host is a GamificationActivity.
            if (getActivity() instanceof GamificationActivity) {
                if (data.getCount() == 0) {
                    ((GamificationActivity) getActivity()).getSearchView().setSortEnable(false);
                } else {
                    ((GamificationActivity) getActivity()).getSearchView().setSortEnable(true);
                }
            }
            columnPopular = data.getColumnIndex("popular");
            columnQuestionCounts = data.getColumnIndex("que");
            // For a sub-task list, an empty result means nothing is left to earn, so the host
            // closes with RESULT_OK and its caller reloads through onActivityResult; returning
            // here skips binding the empty cursor.
            if (data.getCount() == 0 && getArguments() != null && getArguments().containsKey(ARG_SUB_TASK)) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            }
        }
        // CursorAdapter.changeCursor closes the previous cursor, so every new load releases the
        // old one.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
    }

    private void initAdapter() {
        // The "from" and "to" arrays pair up by position; "_id" is listed twice only so the binder
        // is called for txtlblUPTO and lblPoint, and flag 0 leaves reloading to the loader.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.gamification_earn_point_item, cursor, new String[]{
                "task_name", "point_value", "featured", "end_time", "Count", "_id", "_id"}, new int[]{
                R.id.txtTitle, R.id.txtPoint, R.id.txtPointTag, R.id.txtDate, R.id.txtSubTaskLbl, R.id.txtlblUPTO, R.id.lblPoint}, 0);
        // The binder returns true for every mapped view, so none of them fall back to default text
        // binding.
        adapter.setViewBinder(new ListViewBinder());
        setListAdapter(adapter);
        setListShown(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor c = adapter.getCursor();
        // Move to the clicked row; the cursor is otherwise left at the last bound row
        if (c != null && c.moveToPosition(position - l.getHeaderViewsCount())) {
            // Routing order: a positive question count opens the quiz with the row id as a string;
            // otherwise type "T" opens the detail screen, and any other type opens the sub-task
            // list. Every route uses REQUEST_TASK_DETAIL, so onActivityResult reloads afterwards.
            if (columnQuestionCounts > 0 && c.getInt(columnQuestionCounts) > 0)
                startActivityForResult(new Intent(getActivity(), QuizQuestionActivity.class)
                        .putExtra(QuizQuestionActivity.ARG_TASK_ID, String.valueOf(id)), REQUEST_TASK_DETAIL);
            else if (c.getString(c.getColumnIndex(TASK_TYPE)).equalsIgnoreCase("T"))
                startActivityForResult(GamificationDetailActivity.getIntent(getActivity(), id), REQUEST_TASK_DETAIL);
            else
                startActivityForResult(GamificationSubTaskActivity.getIntent(getActivity(), id), REQUEST_TASK_DETAIL);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TASK_DETAIL && resultCode == Activity.RESULT_OK) {
            try {
                // onContentChanged makes the loader query again; the try block keeps a failure
                // here, such as getLoader returning null, from ending the result handling.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passes success up, so a parent list that opened this screen as a sub-task list also
            // reloads.
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * A search restarts the loader with the new bundle and drops the old one, while a normal load
     * reuses an existing loader; forceLoad starts loading right away in both cases. query keeps
     * the search text for getQuery, or null when the bundle has none.
     */
    public void load(boolean isSearch, Bundle bundle) {
        if (bundle != null && bundle.containsKey("searchText")) {
            query = bundle.getString("searchText");
        } else {
            query = null;
        }

        try {
            if (isSearch) {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this)
                        .forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, bundle, this)
                        .forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * Decides visibility and text for each mapped view in a row; the two tag colours are resolved
     * once, when the binder is created.
     */
    private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
        int taskPoint;
        private int colorPopular = ContextCompat.getColor(getContext(), R.color.color_gamification_green);
        private int colorFeatured = ContextCompat.getColor(getContext(), R.color.color_gamification_red);

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.txtTitle) {
                String taskName = cursor.getString(columnIndex);
                if (taskName != null && taskName.length() > 0) {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(taskName);
                } else
                    view.setVisibility(View.GONE);
                return true;
            } else if (view.getId() == R.id.txtPoint) {
                // The stored points are multiplied by the question count when a "que" column
                // exists and is positive, so 10 points with 3 questions shows "30"; a zero or
                // negative total shows "0".
                taskPoint = cursor.getInt(columnIndex);
                if (columnQuestionCounts > 0) {
                    int questionCounts = cursor.getInt(columnQuestionCounts);
                    if (questionCounts > 0) {
                        taskPoint = taskPoint * questionCounts;
                    }
                }
                if (taskPoint > 0)
                    ((CustomTextView) view).setText(String.format(Locale.getDefault(), "%d", taskPoint));
                else
                    ((CustomTextView) view).setText(String.format(Locale.getDefault(), "%d", 0));
                return true;
            } else if (view.getId() == R.id.txtPointTag) {
                String featuredTag = cursor.getString(columnIndex);
                // Featured takes priority over popular, so a row with featured "Y" and popular 1
                // shows only the featured tag; INVISIBLE keeps the tag's space in the layout.
                if (featuredTag != null && featuredTag.equalsIgnoreCase("Y")) {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(R.string.gamification_tag_featured);
                    ((CustomTextView) view).setBackgroundColor(colorFeatured);
                } else if (cursor.getInt(columnPopular) == 1) {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(R.string.gamification_tag_popular);
                    ((CustomTextView) view).setBackgroundColor(colorPopular);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                return true;
            } else if (view.getId() == R.id.txtSubTaskLbl) {
                // The bound column is "Count"; a value of 3 fills the gamification_way_to_earn
                // string with 3, and zero or less hides the label.
                int hasMoreSubTask = cursor.getInt(columnIndex);
                if (hasMoreSubTask > 0) {
                    view.setVisibility(View.VISIBLE);
                    ((CustomTextView) view).setText(getString(R.string.gamification_way_to_earn, hasMoreSubTask));
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            } else if (view.getId() == R.id.txtlblUPTO) {
                view.setVisibility(View.VISIBLE);
                return true;
            } else if (view.getId() == R.id.lblPoint) {
                view.setVisibility(View.VISIBLE);
                return true;
            } else if (view.getId() == R.id.txtDate) {
                // The end time is parsed with the database date parser, and the all-zero date
                // string is treated the same as no date.
                String date = cursor.getString(columnIndex);
                if (date != null && date.length() > 0) {
                    try {
                        Date endDate = dateFormat.parse(date);
                        if (endDate == null || date.equalsIgnoreCase("0000-00-00 00:00:00")) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            ((CustomTextView) view).setText(getString(R.string.ends) + " " + displayDateFormater.getDisplayDate(endDate));
                        }
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            // Any view not handled above gets the adapter's default binding.
            return false;
        }

    }

    /**
     * Fetches the popular task list and refreshes the list loader.
     **/
    private class PopularTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // The popular list is used only when the response code is HTTP 200; any other
            // response, or no response, gives null, and then onPostExecute changes nothing.
            JSONObject result = GamificationAPI.getPopularTaskList();
            if (result != null && result.optInt("code") == HttpURLConnection.HTTP_OK) {
                return result.optJSONArray("popular_tasks");
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
            if (array != null) {
                // Every task is reset to not popular before the returned ones are marked, so tasks
                // that dropped off the server list lose the tag; the loader is then told to
                // reload.
                GamificationDAO.resetPopularWithZero();
                GamificationDAO.updatePopular(array);
                try {
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


}
