/*
 * Shows a paged, searchable list of user groups fetched from the group-chat API, and opens a
 * group's detail screen when a row is tapped. Each load runs in a FetchUserGroup task stored in
 * fetchUserGroup. A New load shows the full-screen progress and replaces the list, a Top load
 * replaces it from a pull-down, and a Bottom load appends the next page using the adapter's
 * nextPage token. onPostExecute uses the response code to choose between updating the list, the
 * empty view, an offline or generic retry view, and a snackbar. A swipe while fetchUserGroup is
 * non-null is ignored, and an OK result from the detail screen reloads the list from scratch.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListFragment extends BaseFragment {
    public static final String TAG = "UserListFragment";
    private SwipyRefreshLayout refreshLayout;
    private RetryErrorView retryErrorView;
    private PageListView listView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private String moduleName;
    private FetchUserGroup fetchUserGroup;
    /**
     * Search text sent with every fetch; it stays null until search is called.
     */
    private String query;
    private UserGroupAdapter adapter;
    private static final int MAX = 7;
    /**
     * Request code for the group detail screen, matched in onActivityResult.
     */
    private int REQ_EDIT_GROUP=101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout params are set explicitly
        // to fill the container.
        View root = inflater.inflate(R.layout.common_swipe_list_layout, null);
        ((RelativeLayout) root.findViewById(R.id.root)).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.retryErrorView = (RetryErrorView) root.findViewById(R.id.offlineView);
        this.refreshLayout = (SwipyRefreshLayout) root.findViewById(R.id.swipe_container);
        this.errorView = (ErrorView) root.findViewById(R.id.errorView);
        this.listView = (PageListView) root.findViewById(R.id.listView);
        this.progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, with its task and adapter, across configuration changes.
        setRetainInstance(true);
        this.moduleName = ((BaseActivity) getActivity()).getModuleName();
        // The adapter starts with an empty array, so getCount is 0 until the first fetch returns.
        this.adapter = new UserGroupAdapter(this.getActivity(), null);
        this.listView.setAdapter(this.adapter);
        setListeners();
        setErrorView();
        showProgress();
        refreshFromTop(Constants.Load.New);
    }

    private void showProgress() {
        // Hides the whole swipe container, not only its indicator, while the full-screen spinner
        // shows.
        this.refreshLayout.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView iv_blank = (ImageView) this.errorView
                .findViewById(R.id.img_blank);
        iv_blank.setImageResource(R.drawable.blank_user_group_indicator);
        TextView txt_empty = (TextView) this.errorView.findViewById(R.id.txt_err);
        // The same id 46 is sent as extra_feature_id when a group is opened.
        txt_empty.setText(CommonsDAO.getModuleEmptyText(46, getString(R.string.no_entries)));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchUserGroup != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a destroyed
            // fragment's views are not updated.
            fetchUserGroup.cancel(true);
        }

    }

    public void refreshBottomList() {
        fetchUserGroup = new FetchUserGroup(Constants.Load.Bottom);
        fetchUserGroup.execute();
    }

    private class FetchUserGroup extends AsyncTask<String, Void, JSONObject> {

        private Constants.Load load;
        /**
         * Number of groups in the page just received; it stays 0 when the response held no groups
         * array.
         */
        int newCount;
        private JSONArray array;

        FetchUserGroup(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread and reads adapter.nextPage, which only onPostExecute
            // updates on the main thread. The current query is sent with it.
            JSONObject response = GroupChatAPI.getGroupList(load, adapter.nextPage, query, "U");
            // Only code 200 extracts the groups; any other code leaves array null, and
            // onPostExecute then takes its error branches.
            if (response.optInt("code") == 200) {
                array = response.optJSONArray("groups");
            }

            return response;

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // These resets run before the cancellation check, so the spinner and retry state are
            // cleared even for a result that is then ignored.
            hideProgress();
            refreshLayout.setRefreshing(false);
            listView.setHasMoreItems(false);
            retryErrorView.hideError();
            if (!isCancelled() && getActivity() != null) {
                if (result.optInt("code") == 200) {
                    if (array != null) {
                        newCount = array.length();
                        // A Bottom load appends to the existing array; New and Top loads replace
                        // it.
                        if (load == Constants.Load.Bottom) {
                            adapter.appendList(array);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.setList(array);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // A page with fewer than 10 groups counts as the last one: 7 new groups turn
                    // paging off, 10 keep it on. nextPage is only advanced when groups arrived.
                    if (newCount > 0) {
                        adapter.nextPage = result.optString("next");
                        if (newCount < 10)
                            listView.setHasMoreItems(false);
                        else
                            listView.setHasMoreItems(true);
                    } else if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView,
                                getString(R.string.err_no_more_data));
                    } else if (load == Constants.Load.New) {
                        adapter.setList(new JSONArray());
                        adapter.notifyDataSetChanged();
                    }

                    // The empty view depends on the adapter's total count, not just the last page.
                    if (adapter.getCount() == 0) {
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        errorView.setVisibility(View.GONE);
                    }
                } else if (result.optInt("code") == -1) {

                    if (adapter.getCount() == 0) {
                        retryErrorView.showOfflineError();
                    }
                    CommonUtil.showSnackbar(getActivity(), listView,
                            getString(R.string.err_msg_no_internet));
                    if (load == Constants.Load.Bottom)
                        listView.showRetryView();
                } else {
                    retryErrorView.showError(
                            R.drawable.blank_user_group_indicator,
                            ErrorsDAO.getErrorMessage(getActivity(), result));
                }

                // Clearing the reference lets the next swipe gesture start a fetch; this only
                // happens on the not-cancelled path.
                fetchUserGroup = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Top and Bottom loads keep the swipe indicator instead of the full-screen spinner.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    /**
     * Starts a new task and stores it in fetchUserGroup, replacing any earlier reference.
     */
    public void refreshFromTop(Constants.Load load) {
        this.fetchUserGroup = new FetchUserGroup(load);
        this.fetchUserGroup.execute();
    }

    // onclick listener
    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The retry view is hidden first so that a New load's progress spinner is what
                // remains visible.
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A swipe is dropped while a task is still referenced, and its indicator is
                // stopped.
                if (fetchUserGroup != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A pull from the top reloads the first page; any other direction loads the next
                // page.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });

        // Fired when the list scrolls to its end, and loads the next page like a bottom swipe.
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A negative id carries no group, so the click returns before getItem is called.
                if (id < 0) {
                    return;
                }
                JSONObject item = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), UserTopicDetailActivity.class);
                intent.putExtra("group_type", "G");
                intent.putExtra("row_id", item.optString("group_id"));
                intent.putExtra("row_title", item.optString("group_name"));
                // The visibility extra is the negation of the group's visibility flag as parsed by
                // CommonUtil.toBoolean.
                intent.putExtra("visibility", !CommonUtil.toBoolean(item.optString("visibility")));
                intent.putExtra("extra_feature_id", 46);
                // The request is started on the activity, so the result reaches the activity's
                // onActivityResult; the handler below runs only if the activity passes the result
                // on.
                getActivity().startActivityForResult(intent, REQ_EDIT_GROUP);
            }
        });
    }

    /**
     * A new query resets both error views and reloads from the first page.
     */
    public void search(String query) {
        this.query = query;
        errorView.setVisibility(View.GONE);
        retryErrorView.hideError();
        refreshFromTop(Constants.Load.New);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the edit request reloads; a cancelled detail screen leaves the
        // list as it is.
        if (REQ_EDIT_GROUP == requestCode && resultCode == Activity.RESULT_OK) {
            refreshFromTop(Constants.Load.New);
        }
    }

    /**
     * Backs the list with a JSONArray of group objects and holds the paging token between fetches.
     */
    private class UserGroupAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private JSONArray userGroupArray = null;
        /**
         * Token for the next page, sent with each fetch; it is null until a page with groups
         * arrives.
         */
        private String nextPage = null;

        UserGroupAdapter(Context context, JSONArray userGroupArray) {
            this.inflater = LayoutInflater.from(context);
            if (userGroupArray == null) {
                this.userGroupArray = new JSONArray();
            } else {
                this.userGroupArray = userGroupArray;
            }
        }

        /**
         * Copies each object into the current array; entries that are not JSON objects are skipped
         * silently.
         */
        void appendList(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    userGroupArray.put(array.getJSONObject(i));
                } catch (Exception ignore) {
                }
            }
        }

        @Override
        public int getCount() {
            if (this.userGroupArray == null) {
                return 0;
            } else {
                return this.userGroupArray.length();
            }
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for an out-of-range or non-object entry, and getView
            // checks for that.
            return userGroupArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject item = userGroupArray.optJSONObject(position);
            if (item != null) {
                // The group id, or 0 when the item has no group_id.
                return item.optLong("group_id");
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.admin_group_item,
                        null);

                holder.name = (TextView) convertView
                        .findViewById(R.id.txtAdminGroupName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = this.getItem(position);
            if (item != null) {
                holder.name.setText(item.optString("group_name"));
                // The group name is stored under a separate tag key, so it sits beside the holder
                // tag without replacing it.
                convertView.setTag(com.facebook.R.id.homeAsUp, item.optString("group_name"));
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name;
        }

        /**
         * Stores the given array itself, so later appendList calls write into that same array.
         */
        public void setList(JSONArray userGroupArray) {
            this.userGroupArray = userGroupArray;
        }

    }

}
