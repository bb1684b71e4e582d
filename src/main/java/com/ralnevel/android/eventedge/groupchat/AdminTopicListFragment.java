/*
 * Lists a group's admin topics in a paged, pull-to-refresh list and opens a topic's stream when it
 * is tapped. Each fetch runs as a FetchAdminTopics task tagged with a Load kind: New for the first
 * page or a search, shown behind a full-screen spinner; Top for pull-to-refresh; Bottom for the
 * next page when scrolling reaches the end. The adapter keeps the rows and the next-page cursor
 * the server returns, and the task reads that cursor and the current query, then replaces or
 * appends rows. The loading and hasMoreRecords flags keep page requests from overlapping or
 * repeating past the end.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.ui.ErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminTopicListFragment extends BaseFragment {
	public static final String TAG = "AdminTopicListFragment";
	public String groupId;

	private FetchAdminTopics fetchAdminTopic;
	private ListView listView;
	private AdminTopicAdapter adapter;
	private View footerView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private ErrorView errorView;
	/**
	 * Set to true on every refresh from the top and cleared only when a Bottom fetch returns no
	 * rows.
	 */
	private boolean hasMoreRecords;

	/**
	 * Raised when the scroll listener starts a Bottom fetch and cleared in onPostExecute, so only
	 * one page request is in flight at a time.
	 */
	private boolean loading;
	/**
	 * Paging starts only once the adapter holds more than this many rows.
	 */
	private static final int MAX = 7;
	private String query;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.groupchat_admin_layout, null);
		RelativeLayout content = (RelativeLayout) root.findViewById(R.id.root);
		content.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		refreshLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.swipe_container);
		errorView = (ErrorView) root.findViewById(R.id.errorView);
		listView = (ListView) root.findViewById(R.id.listView);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		return root;
	}

	// True when the last row is fully on screen and another page may be fetched
	protected boolean load(int firstVisibleItem, int visibleItemCount,
			int totalCount) {
		// Example: with first 4, 4 visible and 8 in total, 4 + 4 == 8 counts as the end; the last
		// visible child's bottom must also lie within the list height, so a last row that is cut
		// off does not count.
		boolean reachedEnd = (firstVisibleItem + visibleItemCount) == totalCount;
		boolean footerVisible = (reachedEnd
				&& listView.getChildAt(visibleItemCount - 1) != null && listView
				.getChildAt(visibleItemCount - 1).getBottom() <= listView
				.getHeight());
		// With 8 rows and MAX 7 this passes; with 7 or fewer it fails, so a short first page never
		// asks for more.
		boolean hasItems = adapter.getCount() > MAX;

		return hasMoreRecords && hasItems && footerVisible;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance lets the hosting activity find this same fragment after a
		// configuration change.
		setRetainInstance(true);
		Bundle args = getArguments();
		// Without arguments, groupId stays null and is passed to the API that way.
		if (args != null) {
			try {
				JSONObject group = new JSONObject(args
						.getString(AdminTopicListActivity.ARG_DATA));
				this.groupId = group.optString("group_id");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		adapter = new AdminTopicAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.footer, null);
		setListeners();
		// Sets the empty-state image and text once; whether they are visible is decided after each
		// fetch.
		setErrorView();
		showProgress();
		refreshFromTop(Load.New);
	}

	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void setErrorView() {
		ImageView imgErr = ((ImageView) errorView.findViewById(R.id.img_blank));
		imgErr.setImageResource(R.drawable.blank_user_group_indicator);
		((TextView) errorView.findViewById(R.id.txt_err))
				.setText(CommonsDAO.getModuleEmptyText(46,
						getString(R.string.no_entries)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the pending fetch keeps its result from reaching the views of a destroyed
		// fragment.
		if (fetchAdminTopic != null) {
			fetchAdminTopic.cancel(true);
		}
	}

	public void refreshBottomList() {
		fetchAdminTopic = new FetchAdminTopics(Load.Bottom);
		fetchAdminTopic.execute();
	}

	public void refreshFromTop(Load fromTop) {
		// Resetting the end-of-list state lets scrolling page again after a reload or a new
		// search.
		hasMoreRecords = true;
		fetchAdminTopic = new FetchAdminTopics(fromTop);
		fetchAdminTopic.execute();
	}

	private void setListeners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFromTop(Load.Top);
			}
		});

		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
				android.R.color.holo_green_dark,
				android.R.color.holo_red_dark);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (!loading
						&& load(firstVisibleItem, visibleItemCount,
								totalItemCount)) {
					// The flag is raised before the request so that scroll callbacks, which keep
					// firing while the footer shows, do not start a second page.
					loading = true;
					listView.addFooterView(footerView);
					refreshLayout.setRefreshing(false);
					refreshBottomList();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the topic's social stream with group type T and the topic's id and title.
				JSONObject topic = adapter.getItem(position);
				Intent n = new Intent(getActivity(), SocialStreamActivity.class);
				n.putExtra("group_type", "T");
				n.putExtra("row_id", topic.optString("topic_id"));
				n.putExtra("row_title", topic.optString("title"));
				n.putExtra("extra_feature_id", 46);
				getActivity().startActivity(n);
			}
		});
	}

	public void search(String query) {
		// The query is kept in a field because every later fetch, Bottom pages included, reads it
		// from there.
		this.query = query;
		refreshFromTop(Load.New);
	}

	private class FetchAdminTopics extends AsyncTask<String, Void, JSONObject> {
		private Load load;
		/**
		 * Stays 0 when the response has no topics array, and the empty-result branches below rely
		 * on that.
		 */
		int newCount;

		FetchAdminTopics(Load load) {
			this.load = load;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Without a cursor there is no next page to request, so the task becomes a New load;
			// onPostExecute then treats the result as a first page and replaces the list.
			if (TextUtils.isEmpty(adapter.nextPage)) {
				load = Load.New;
			}

			return GroupChatAPI.getAdminTopicList(load,
					adapter.nextPage, query, groupId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (load == Load.New) {
				showProgress();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A detached fragment has no activity, so its views and getActivity calls must not be
			// used.
			if (isCancelled() || getActivity() == null) {
				return;
			}

			if (load == Load.Top) {
				refreshLayout.setRefreshing(false);
			} else if (load == Load.New) {
				refreshLayout.setRefreshing(false);
				hideProgress();
			} else if (load == Load.Bottom) {
				listView.removeFooterView(footerView);
				loading = false;

			}
			// A non-200 code keeps the existing rows and cursor and only shows the server error in
			// a snackbar.
			if (result.optInt("code") == 200) {
				adapter.nextPage = result.optString("next");
				JSONArray list = result.optJSONArray("topics");
				if (list != null) {
					this.newCount = list.length();
					if (load == Load.Bottom) {
						adapter.appendList(list);
					} else {
						adapter.setList(list);
					}
				}

				// Example: a Bottom page of 0 topics sets hasMoreRecords to false so scrolling
				// stops fetching, and a New load of 0 clears the list so the empty view shows.
				if (this.newCount > 0) {
					adapter.notifyDataSetChanged();
				} else if (load == Load.Bottom) {
					hasMoreRecords = false;
				} else if (load == Load.New) {
					adapter.setList(null);
					adapter.notifyDataSetChanged();
				}

			} else {
				ErrorsDAO.showSnackbarError(getActivity(), listView, result);
			}

			// Dropping the finished task leaves onDestroy nothing stale to cancel.
			fetchAdminTopic = null;

			if (adapter != null && adapter.getCount() > 0) {
				errorView.setVisibility(View.GONE);
			} else {
				errorView.setVisibility(View.VISIBLE);
			}
		}

	}

	private class AdminTopicAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * The cursor from the last successful response; when it is null or empty, the next fetch
		 * becomes a New load.
		 */
		private String nextPage = null;

		private JSONArray adminTopicArray = null;

		AdminTopicAdapter(Context context, JSONArray list) {
			inflater = LayoutInflater.from(context);
			if (list == null) {
				this.adminTopicArray = new JSONArray();
			} else {
				this.adminTopicArray = list;
			}
		}

		/**
		 * Items that are not JSON objects throw and are skipped, so the list only gains objects.
		 */
		void appendList(JSONArray list) {
			for (int i = 0; i < list.length(); i++) {
				try {
					adminTopicArray.put(list.getJSONObject(i));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public int getCount() {
			// setList(null) is allowed, so a null array counts as zero rows.
			return adminTopicArray == null ? 0 : adminTopicArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return adminTopicArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			JSONObject data = adminTopicArray.optJSONObject(position);
			// optLong gives 0 when topic_id is missing or not numeric.
			return data != null ? data.optLong("topic_id") : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row is inflated once and its text views are cached in a ViewHolder tag, then
			// reused as the list recycles rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.admin_topic_item, null);
				holder = new ViewHolder();
				holder.name = ((TextView) convertView
						.findViewById(R.id.txtTopicName));
				holder.txt_description = ((TextView) convertView
						.findViewById(R.id.txt_msg));
				holder.txt_usrname = ((TextView) convertView
						.findViewById(R.id.txt_usrname));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject data = getItem(position);
			if (data != null) {
				holder.name.setText(data.optString("title"));
				holder.txt_description.setText(data.optString("description"));
				// Falls back to a fixed string when profile_name is empty or missing.
				holder.txt_usrname
						.setText(getString(R.string.created_by)
								+ (TextUtils.isEmpty(data
										.optString("profile_name")) ? getString(R.string.group_chat_admin_topic_by)
										: data.optString("profile_name")));
			}
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView txt_description;
			TextView txt_usrname;
		}

		public void setList(JSONArray list) {
			this.adminTopicArray = list;
		}

	}
}
