/*
 * Shows a paged, searchable leaderboard in a swipe-to-refresh list. Once the activity exists the
 * fragment builds the adapter, wires the retry, paging and swipe listeners, and starts loading the
 * first page. Each load runs a GetLeaderBoardTask, which asks GamificationAPI for one page using
 * the adapter's nextPage cursor and the current query. On the main thread the task then replaces
 * or appends the adapter's rows and switches between the list, the empty view and the error views.
 * The getLeaderTask field holds the running task until it finishes, and swipes that arrive while
 * it is set are ignored.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardFragment extends BaseFragment {
    private SwipyRefreshLayout refreshLayout;
    private PageListView listView;
    private RetryErrorView retryErrorView;
    private ErrorView errorView;
	private ProgressBar progressBar;
    LeaderBoardBaseAdapter adapter;
    public final static String KEY_ID = "prf_id";
    public final static String KEY_RANK = "rank";
    public final static String KEY_TITLE = "name";
    public final static String KEY_POINT = "pnts";
    public final static String KEY_IMAGE = "img";
    /**
     * Not read anywhere in this class; the page-size test in onPostExecute uses the literal 10.
     */
    private static final int MAX = 7;
    private String query;

    /**
     * Holds the task in flight and is reset to null at the end of onPostExecute; a non-null value
     * blocks new swipe refreshes.
     */
    protected AsyncTask<String, Void, Integer> getLeaderTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout rootLayout = (RelativeLayout) v.findViewById(R.id.root);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);

        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (PageListView) v.findViewById(R.id.listView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        setListeners();
        setErrorView();
        // The first load uses New so that the full-screen progress bar replaces the list until
        // data arrives.
        refreshFromTop(Constants.Load.New);
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Stops a second request from overlapping the running one, because both would
                // write adapter.nextPage and the list.
                if (getLeaderTask != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }

                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        listView.setSelector(android.R.color.transparent);

        // This only clears the error state and the spinner; it does not start a request.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    public void refreshFromTop(Constants.Load load) {
        getLeaderTask = new GetLeaderBoardTask(load);
        getLeaderTask.execute();
    }

    protected void refreshBottomList() {
    	// A Bottom load becomes New inside doInBackground when there is no next-page cursor yet.
    	getLeaderTask = new GetLeaderBoardTask(Constants.Load.Bottom).execute();
    }

    private void init() {
    	showProgress();
        // The adapter is created before any task runs because doInBackground reads
        // adapter.nextPage.
        adapter = new LeaderBoardBaseAdapter(this);
        listView.setAdapter(adapter);
    }

	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

    private void setErrorView() {
        ((ImageView)errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_leaderboard_indicator);
        ((TextView)errorView.findViewById(R.id.txt_err)).setText(
                CommonsDAO.getModuleEmptyText(34, getString(R.string.no_entries)));
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels the running task so it does not go on to update views of a destroyed fragment.
        if (getLeaderTask != null) getLeaderTask.cancel(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class GetLeaderBoardTask extends AsyncTask<String, Void, Integer> {
        private Constants.Load load;
        private JSONObject resultJSON;
        private JSONArray array;
        private int newCount;

        GetLeaderBoardTask(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Top and Bottom loads keep the visible list and show only the swipe spinner.
            if(load == Constants.Load.New) showProgress();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // With no cursor there is nothing to continue from, so the request becomes a
            // first-page load. For example, a Bottom load before any page has arrived turns into
            // New, and onPostExecute then replaces the list instead of appending to it.
            if (TextUtils.isEmpty(adapter.nextPage)) load = Constants.Load.New;
            resultJSON = GamificationAPI.getLeaderboardList(load, adapter.nextPage, query);

            // Any code other than 200 leaves array null and newCount at 0, so onPostExecute
            // changes no rows.
            if (resultJSON.optInt("code") == 200) {
                array = resultJSON.optJSONArray("lead");
                newCount = (array == null) ? 0 : array.length();
                // The cursor moves only when the page had entries, so an empty page leaves the old
                // cursor in place.
                if(newCount > 0) adapter.nextPage = resultJSON.optString("next");
            }
            // The code is read again rather than cached; onPostExecute treats -1 as offline, 200
            // as success and anything else as a server error.
            return resultJSON.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
			hideProgress();
			refreshLayout.setRefreshing(false);
            // Paging is switched off first and switched back on only for a full page further down,
            // so error paths leave paging disabled.
            listView.setHasMoreItems(false);
            retryErrorView.hideError();
            // The spinner and progress views are reset before this check, so they are cleared even
            // when the result is dropped.
            if(getActivity() == null || isCancelled()) return;
            if (result == -1) {
                errorView.setVisibility(View.GONE);
                // The offline screen appears only when there is nothing to show; rows already
                // loaded stay visible.
                if (adapter.getCount() == 0) retryErrorView.showOfflineError();
                if (load == Constants.Load.Bottom) listView.showRetryView();
            } else if (result == 200) {
                retryErrorView.hideError();

                if (array != null) {
                    if (load == Constants.Load.Bottom)
                        adapter.appendList(array);
                    else
                        adapter.setList(array);
                    adapter.notifyDataSetChanged();
                }

                if (newCount == 0) {
                    if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
                    } else if(load == Constants.Load.New) {
                        // A fresh search with no matches must clear the old rows even when the
                        // response had no array.
                        adapter.setList(new JSONArray());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A page with fewer than 10 rows is taken as the last page. For example, 10
                    // rows keep paging on and 7 rows turn it off.
                    if (newCount < 10) listView.setHasMoreItems(false);
                    else listView.setHasMoreItems(true);
                }

                if (adapter.getCount() == 0) errorView.setVisibility(View.VISIBLE);
                else errorView.setVisibility(View.GONE);

            } else {
                retryErrorView.showError(R.drawable.blank_leaderboard_indicator,
                        ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }

            getLeaderTask = null;
        }
    }

	/**
	 * Holds the leaderboard rows as a JSONArray and also carries the nextPage cursor that
	 * GetLeaderBoardTask reads and updates.
	 */
	public class LeaderBoardBaseAdapter extends BaseAdapter {
		private Context context;
        private JSONArray arrayList;
		private LayoutInflater mInflater;
        /**
         * Starts as null, so the first request always runs as a New load.
         */
        private String nextPage = null;
        private StringBuffer buffer;

		LeaderBoardBaseAdapter() {
			context = getContext();
		}

		LeaderBoardBaseAdapter(LeaderBoardFragment mainLeaderBoardFragment) {
			mInflater = LayoutInflater.from(getActivity());
			context = getContext();
		}

		public void setList(JSONArray arrayList) {
			this.arrayList = arrayList;
		}

        /**
         * Needs setList to have been called first, because it adds to the existing array. Entries
         * that are not JSON objects are skipped.
         */
        void appendList(JSONArray arrayList) {
            for (int i=0; i<arrayList.length(); i++) {
                try {
                    this.arrayList.put(arrayList.getJSONObject(i));
                } catch(Exception e){}
            }
        }

        public JSONArray getMemberArrayList() {
            return this.arrayList;
        }

		@Override
		public int getCount() {
            // Before the first setList the array is null, and the list is reported as empty.
            if (this.arrayList == null) return 0;
            else return this.arrayList.length();
		}

		@Override
		public JSONObject getItem(int position) { 
			return this.arrayList.optJSONObject(position);
		}
		@Override
		public long getItemId(int position) {
            return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;

			if (view == null) {
				// New rows are inflated and their views looked up once; the holder stored as the
				// tag lets recycled rows skip the findViewById calls.
				view = mInflater.inflate(R.layout.gamification_leaderboard_item, null);
				holder = new ViewHolder();

				holder.txthashNumber = (TextView) view
						.findViewById(R.id.txthashNumber);
				holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
				holder.txtPointNumber = (TextView) view
						.findViewById(R.id.txtPointNumber);
				holder.img_icon = (RoundedImageView) view
						.findViewById(R.id.img_icon);
				holder.txtPointType = (TextView) view
						.findViewById(R.id.txtPointType);
				// Sets the points label
				holder.txtPointType.setText(R.string.lblpts);
				// Sets default image before actual image shows
				holder.img_icon
						.setDefaultImageResId(R.drawable.default_people_rounded);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			JSONObject product = arrayList.optJSONObject(position);
			// The background is set in both branches so a recycled row does not keep the highlight
			// of the row it last showed.
			if(product.optString(KEY_ID).equalsIgnoreCase("me")) {
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.my_cell_color));
			}else{
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			}

            holder.txthashNumber.setText(getString(R.string.gamification_leaderboard_ranking, product.optInt(KEY_RANK)));
            // The points are formatted with the device locale, so digits follow the user's locale
            // settings.
            holder.txtPointNumber.setText(String.format(Locale.getDefault(), "%d", product.optInt(KEY_POINT)));
            holder.txt_title.setText(product.optString(KEY_TITLE));

			try {
				// The image URL is the base URL, then the profile image path string, then the
				// entry's img value.
				if(!TextUtils.isEmpty(product.optString(KEY_IMAGE))) {
					buffer= new StringBuffer();
					buffer.append(UrlUtil.EE_BASE_URL)
                            .append(getString(R.string.profile_image_path))
                            .append(product.optString(KEY_IMAGE));
					holder.img_icon.setImageUrl(buffer.toString(),
							EventEdgeApplication.mImageLoader);
				} else {
					// Passing null stops a recycled row from keeping the URL of the person it
					// showed before.
					holder.img_icon.setImageUrl(null,
                            EventEdgeApplication.mImageLoader);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		class ViewHolder {
			TextView txthashNumber,txt_title,txtPointNumber,txtPointType;
            RoundedImageView img_icon;
		}

	}

    public void search(String query) {
        // The query is stored even when the fragment is detached, so a later load can still use
        // it.
        this.query = query;
        if(getActivity() == null) return;
        retryErrorView.hideError();
        errorView.setVisibility(View.GONE);
        refreshFromTop(Constants.Load.New);
    }

    @Override
    public void load(boolean forceReload, Bundle args) {
        // Expects a non-null Bundle; when searchText is missing the query becomes null.
        this.query = args.getString("searchText");
        refreshFromTop(Constants.Load.New);
    }

    public String getQuery(){
        return query;
    }
}
