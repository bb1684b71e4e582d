/*
 * Shows a paged, searchable list of teams that is fetched from GamificationTeamAPI in background
 * FetchTeamTask runs and held by TeamAdapter as a JSONArray of team objects. A fetch is started on
 * first creation, on search, on retry, on a swipe at either end, on the list's load-more callback
 * and whenever a started activity returns RESULT_OK. Each run reads and advances the adapter's
 * nextPage cursor, then on the main thread either replaces or appends the rows, updates the list's
 * has-more flag and chooses between the list, the empty view and the retry view. The fetchTeamTask
 * field marks a run in flight and is set back to null only at the end of a completed
 * onPostExecute.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamListFragment extends BaseFragment {

	public static final String TAG = "TeamListFragment";
	private static final int MAX = 7;
	private SwipyRefreshLayout refreshLayout;
	private TeamAdapter adapter;
	private PageListView listView;

	private ProgressBar progressBar;
	private ErrorView errorView;
	private RetryErrorView retryErrorView;
	private FetchTeamTask fetchTeamTask;
	private String query;

	public TeamListFragment() {

	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the root's layout params are set here to
		// fill the container.
		View view = inflater.inflate(R.layout.common_swipe_list_layout, null);
		((RelativeLayout) view.findViewById(R.id.root)).setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		refreshLayout = ((SwipyRefreshLayout) view
				.findViewById(R.id.swipe_container));
		errorView = ((ErrorView) view.findViewById(R.id.errorView));
		listView = ((PageListView) view
				.findViewById(R.id.listView));
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		retryErrorView = (RetryErrorView) view
				.findViewById(R.id.offlineView);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The create and detail activities both use request code 1 and the code is not checked, so
		// any OK result from either reloads the list from the first page.
		if (resultCode == Activity.RESULT_OK) {
			refreshFromTop(Load.New);
		}
	}

	/**
	 * Builds the 60dp filled circle in the team's colour that sits behind each row's points.
	 */
	private GradientDrawable getRoundedDrawable(int color) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(color);
		gradientDrawable.setShape(GradientDrawable.OVAL);
		gradientDrawable.setSize(
				DeviceUtil.convertDpToPixel(60f, getActivity()),
				DeviceUtil.convertDpToPixel(60f, getActivity()));
		return gradientDrawable;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment, with its adapter, cursor and running task, is kept across configuration
		// changes.
		setRetainInstance(true);
		adapter = new TeamAdapter(getActivity(), null);
		// the way to create a team: a row below the teams
		View create = LayoutInflater.from(getActivity()).inflate(R.layout.overflow_menu_item_simple, listView, false);
		((TextView) create.findViewById(R.id.txtMenuItem)).setText(R.string.team_create_team);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), TeamAddEditActivity.class), 1);
			}
		});
		// The footer is added before setAdapter because older Android versions reject footers
		// added after an adapter is set; its row reports id -1, which the item click handler
		// skips.
		listView.addFooterView(create);
		listView.setAdapter(adapter);
		setListeners();
		setErrorView();
		refreshFromTop(Load.New);
	}

	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setRefreshing(false);
		refreshLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void setErrorView() {
		((ImageView) errorView.findViewById(R.id.img_blank))
				.setImageResource(R.drawable.blank_team_indicator);
		((TextView) errorView.findViewById(R.id.txt_err)).setText(CommonsDAO
				.getModuleEmptyText(31, getString(R.string.no_entries)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fetchTeamTask != null) {
			// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no view of
			// this destroyed fragment is touched.
			fetchTeamTask.cancel(true);
		}
	}

	/**
	 * Neither refresh method checks for a fetch in flight; each one starts a new task and
	 * overwrites the field, and only the swipe handler checks it first.
	 */
	public void refreshBottomList() {
		fetchTeamTask = new FetchTeamTask(Load.Bottom);
		fetchTeamTask.execute();
	}

	public void refreshFromTop(Load load) {
		fetchTeamTask = new FetchTeamTask(load);
		fetchTeamTask.execute();
	}

	public void search(String query) {
		if(getActivity() == null) return;

		// The query is kept in a field, so every later fetch, including load-more pages, is
		// filtered by it until search is called again.
		this.query = query;
		retryErrorView.hideError();
		errorView.setVisibility(View.GONE);
		refreshFromTop(Load.New);
	}

	private void setListeners() {

		retryErrorView.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryErrorView.hideError();
				refreshFromTop(Load.New);
			}
		});

		listView.setPagingableListener(new PageListView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				refreshBottomList();
			}
		});

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout
				.OnRefreshListener() {
					@Override
					public void onRefresh(
							SwipyRefreshLayoutDirection direction) {
						// A swipe while a fetch is still running only stops the spinner, so two
						// runs are never started from a swipe.
						if (fetchTeamTask != null) {
							refreshLayout.setRefreshing(false);
							return;
						}
						if (direction == SwipyRefreshLayoutDirection.TOP) {
							refreshFromTop(Load.Top);
						} else {
							refreshBottomList();
						}
					}
				});

		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_dark,
				android.R.color.holo_green_dark,
				android.R.color.holo_red_dark);

		listView.setRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler only clears the offline view and the spinner; it starts no fetch
				// itself.
				retryErrorView.hideError();
				refreshLayout.setRefreshing(false);
			}
		});

		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Footer rows report a negative id, so the create row does not open a
						// detail screen.
						if (id < 0) {
							return;
						}
						JSONObject member = adapter.getItem(position);

						final Intent intent = new Intent(
								getActivity(), TeamDetailActivity.class);
						// The team is handed over as its JSON text under "arg_data".
						intent.putExtra("arg_data", member.toString());
						startActivityForResult(intent, 1);
					}
				});
	}

	private class TeamAdapter extends BaseAdapter {

		/**
		 * Paging cursor taken from the response's "next" field; FetchTeamTask reads it to pick the
		 * load mode and sends it with each request.
		 */
		private String nextPage = null;

		private JSONArray teamArray = null;

		private LayoutInflater inflater;

		private int myTeamBackColor;
		private String maxCount;

		TeamAdapter(Context context, JSONArray teamArray) {
			inflater = LayoutInflater.from(context);
			if (teamArray == null) {
				this.teamArray = new JSONArray();
			} else {
				this.teamArray = teamArray;
			}
			myTeamBackColor = ContextCompat.getColor(context, R.color.my_cell_color);
			// Team size text from the event settings, with "" as the default, shown on rows whose
			// members count is 0.
			maxCount = EventSettings.getString("team_size", EventEdgeApplication.EVENT_ID, "");
		}

		/**
		 * Entries that are not JSON objects are skipped without notice.
		 */
		void appendList(JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				try {
					teamArray.put(array.getJSONObject(i));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public int getCount() {
			if (teamArray == null) {
				return 0;
			} else {
				return teamArray.length();
			}
		}

		@Override
		public JSONObject getItem(int position) {
			return teamArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the team's "id", or 0 when the row or the field is missing.
			JSONObject object = teamArray.optJSONObject(position);
			if (object != null) {
				return object.optLong("id");
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.team_list_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.txtTeamName);
				holder.desc = (TextView) convertView
						.findViewById(R.id.txtTeamDesc);
				holder.points = (TextView) convertView
						.findViewById(R.id.txtTeamPoint);
				holder.tag = (TextView) convertView
						.findViewById(R.id.txtTeamTag);
				holder.txtRequestedTag = convertView
						.findViewById(R.id.txtRequestedTag);
				holder.teamColorLayout = (LinearLayout) convertView
						.findViewById(R.id.layoutTeamPoints);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject object = getItem(position);
			if (object != null) {
				holder.name.setText(object.optString("nm"));
				holder.desc.setText(object.optString("desc"));
				// Points are formatted as a whole number in the device locale.
				holder.points.setText(String.format(Locale.getDefault(), "%d", object.optInt("points")));
				if (CommonUtil.toBoolean(object.optString("is_req")))
					holder.txtRequestedTag.setVisibility(View.VISIBLE);
				else
					holder.txtRequestedTag.setVisibility(View.GONE);

				// Rows are recycled, so both branches set the background: the team the user
				// belongs to is highlighted and any other row is reset to 0, so it does not keep a
				// highlight from an earlier binding.
				if (CommonUtil.toBoolean(object.optString("my_team"))) {

					holder.tag.setText(R.string.team_my_team);
					convertView.setBackgroundColor(myTeamBackColor);
				} else {

					int members = object.optInt("members");
					// With members 0 the team size is shown; with members 3 the plural string is
					// chosen for quantity 3 and also formatted with 3.
					if (members == 0) {

						holder.tag.setText(getResources().getString(R.string.team_members_count, maxCount));
					} else {

						holder.tag.setText(getResources().getQuantityString(R.plurals.team_spots_available, members, members));
					}

					convertView.setBackgroundColor(0);
				}

				// Any exception while parsing or applying the colour is ignored, so the row is
				// still shown.
				try {
					GraphicsUtil.setBackground(holder.teamColorLayout, getRoundedDrawable(GraphicsUtil.parseColor(object.optString("color"))));
				} catch (Exception e) {

				}
			}

			return convertView;
		}

		/**
		 * The array is replaced by reference and nothing is notified; callers call
		 * notifyDataSetChanged themselves.
		 */
		public void setList(JSONArray array) {
			this.teamArray = array;
		}

		private class ViewHolder {
			TextView name;
			TextView desc;
			TextView tag;
			TextView points;
			View txtRequestedTag;
			LinearLayout teamColorLayout;
		}

	}

	/**
	 * Runs one request for the given load mode; the response and page array are kept in fields so
	 * onPostExecute can read what doInBackground stored.
	 */
	private class FetchTeamTask extends AsyncTask<String, Void, Integer> {

		private JSONObject resultJSON;

		private JSONArray array;
		int newCount = 0;
		private Load load;

		FetchTeamTask(Load load) {
			this.load = load;
		}

		@Override
		protected Integer doInBackground(String... params) {

			// Without a cursor every request becomes New, so a Top or Bottom request made before
			// any page has loaded replaces the list; onPreExecute has already run with the
			// requested mode, so no full progress is shown in that case.
			if (TextUtils.isEmpty(adapter.nextPage))
				load = Load.New;


			resultJSON = GamificationTeamAPI.getTeamList(load,
					adapter.nextPage, query);
			// Code 200 is success and -1 is treated as having no connection; any other code is
			// shown as an error from the response.
			int statusCode = resultJSON.optInt("code");

			if (statusCode == 200) {
				array = resultJSON.optJSONArray("team");
				if (array != null) {
					if (array.length() > 0) {
						// The cursor moves only on a non-empty page; a response without "next"
						// gives "", which turns the next request into New.
						adapter.nextPage = resultJSON.optString("next");
					}
				}
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			super.onPostExecute(statusCode);

			if (isCancelled()) {
				return;
			}
			if (getActivity() == null) {
				return;
			}
			hideProgress();
			refreshLayout.setRefreshing(false);
			retryErrorView.hideError();
			// With no connection, the full-screen offline view appears only when nothing is
			// listed; a failed load-more also shows the list's retry row.
			if (statusCode == -1) {
				if (adapter.getCount() == 0) {
					retryErrorView.showOfflineError();
				}
				CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
				if (load == Load.Bottom) {
					listView.showRetryView();
				}
			} else if (statusCode == 200) {
				if (array != null) {
					if (array.length() > 0) {
						newCount = array.length();
						if (load == Load.Bottom) {
							adapter.appendList(array);
						} else {
							adapter.setList(array);
						}
						adapter.notifyDataSetChanged();
					}
				}
				// An empty page ends paging for Bottom, clears the list for New and leaves it
				// unchanged for Top.
				if (newCount <= 0) {
					if (load == Load.Bottom) {
						listView.setHasMoreItems(false);

						CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
					} else if (load == Load.New) {
						adapter.setList(new JSONArray());
						adapter.notifyDataSetChanged();
					}
				} else if (newCount < 10) {
					listView.setHasMoreItems(false);
				} else {
					listView.setHasMoreItems(true);
				}

				if (adapter.getCount() == 0) {
					errorView.setVisibility(View.VISIBLE);
				} else {
					errorView.setVisibility(View.GONE);
				}
			} else {
				retryErrorView.showError(R.drawable.blank_team_indicator,
						ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
			}

			// Clearing the field is what allows the next swipe refresh to start a fetch.
			fetchTeamTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only New hides the list behind the progress bar; Top and Bottom loads rely on the
			// swipe spinner.
			if (load == Load.New) {
				showProgress();
			}

		}
	}
}
