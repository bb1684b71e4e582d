/*
 * Lists completed gamification tasks from a local cursor loader while a background task fetches
 * completed-task data from the server and stores it locally. onActivityCreated starts that fetch,
 * and then starts the loader with the fragment arguments, which carry the parent id. If the fetch
 * stored anything and the fragment is still attached, the loader is told its content changed and
 * reloads the list. ListViewBinder formats each row, and a tap opens either the task detail screen
 * or a nested list of sub-tasks, depending on the row's Type column.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompletedListFragment extends BaseCustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	public final static String TAG = "CompletedListFragment";
	public static final String ARG_GROUP_ID = "arg_parent_id";
	static final int LOADER_ID = 1;
	private SimpleCursorAdapter adapter;

	private Cursor cursor;
	private FetchCompletedTask fetchCompleteListTask;

	/**
	 * The parent id travels in the arguments, which load passes to onCreateLoader and from there
	 * to GamificationDAO.getCompletedList.
	 */
	public static CompletedListFragment newInstance(long parent_id) {
		final CompletedListFragment f = new CompletedListFragment();
		final Bundle args = new Bundle();
		args.putLong(ARG_GROUP_ID, parent_id);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		fetchCompleteListTask = new FetchCompletedTask();
		fetchCompleteListTask.execute();
		setListenres();
		// Calling with restart false reuses an existing loader for LOADER_ID, if there is one,
		// rather than recreating it.
		load(false, getArguments());
		
	}

	private void init() {
		setEmptyViewToListFragment(R.string.noinfo,R.drawable.blank_scavenger_hunt);
	}

	private void setListenres() {
		getListView().setFooterDividersEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Shows the progress state until onLoadFinished calls setListShown(true).
		setListShown(false);
		return GamificationDAO.getCompletedList(getActivity(), args);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		setListShown(true);
		// The adapter is built on the first result only. Later loads just swap cursors.
		if (adapter == null) {
			initAdapter();
		}
		
		// The indexes are cached per load for the txtPointTag branch of the binder, which reads
		// these columns directly. getColumnIndex gives -1 when a column is missing.
		if(cursor != null ){
			columnPopular  = cursor.getColumnIndex("popular");
			columnFeatured = cursor.getColumnIndex("featured");
		}
		
		// changeCursor closes the previous cursor, so it must not be used after this call.
		adapter.changeCursor(cursor);
	}



	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	private void initAdapter() {
		// The from and to arrays pair by position. Several views are bound to "_id" only so that
		// the binder gets a call for them, since those branches ignore the value. A flags value of
		// 0 means the adapter registers no content observer, so refreshes come from the loader.
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.gamification_earn_point_item, cursor, 
				new String[] { "task_name",
						"point_value",
						"complete_time",
						"_id",
						"Count",
						"_id",
						"_id",
						"featured"
						} 
				,new int[] { R.id.txtTitle, R.id.txtPoint,  R.id.txtDate ,  R.id.txtlblUPTO,R.id.txtSubTaskLbl, R.id.txtlblUPTO, R.id.lblPoint,
							        R.id.txtPointTag}, 0);

		adapter.setViewBinder(new ListViewBinder());
		setListAdapter(adapter);

	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		
		Cursor parentCursor = adapter.getCursor();
		
		// If Type is null, the first test fails and the second passes, so the row opens
		// CompletedSubTaskActivity. Type "B" rows, matched case-insensitively, do nothing on tap.
		if(parentCursor != null && parentCursor.moveToPosition(position)) {
			String type = parentCursor.getString(parentCursor.getColumnIndex(TASK_TYPE));
			
			if(TASK_TYPE_TASK.equalsIgnoreCase(type)){
				startActivity(GamificationDetailActivity.getIntent(getActivity(), id));
			} else if(!TASK_TYPE_BONUS.equalsIgnoreCase(type)){
				Intent intent = new Intent(getActivity(),CompletedSubTaskActivity.class);
				// id is the row id supplied by the adapter. It becomes the parent id for the
				// nested list screen.
				intent.putExtra(ARG_GROUP_ID, id);
				startActivity(intent);
			} 
	    }
	}

	public int columnPopular;
	private int columnFeatured;
	
	private static final String TASK_TYPE_TASK  = "T";
	private static final String TASK_TYPE_BONUS = "B";
	
	private static final String TASK_TYPE = "Type"; 
	
	/**
	 * Returning true tells SimpleCursorAdapter that the view is already bound. Returning false
	 * lets it apply its default text binding from the column. Each bound view is cast to
	 * CustomTextView.
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
        
		private int colorPopular  = ContextCompat.getColor(getContext(),R.color.color_gamification_green);
		private int colorFeatured = ContextCompat.getColor(getContext(),R.color.color_gamification_red );
		private final SimpleDateFormat dateFormatter = DateUtil.getDbDateParserForServerTime();  
    	private final SimpleDateFormat displayDateFormat = DateUtil.getGamificationDisplayFormat(getContext());


        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        	
        	if (view.getId() == R.id.txtTitle) {
        		String title = cursor.getString(columnIndex);
        		if(title != null && title.length() > 0 ){
    				view.setVisibility(View.VISIBLE);
    				((CustomTextView)view).setText(title);
    			}else{
    				view.setVisibility(View.GONE);
    			}
        		return true;
        	}else if (view.getId() == R.id.txtlblUPTO){
        		view.setVisibility(View.INVISIBLE);
        		return true;
        	}else if (view.getId() == R.id.txtPoint){
        		
        		String taskPoint = cursor.getString(columnIndex);
    			if(!TextUtils.isEmpty(taskPoint)) {
    				
    				view.setVisibility(View.VISIBLE);
    				
    				try {
						// Normalizes integer text, so "0050" becomes "50". A value such as "12.5"
						// fails to parse and is shown unchanged.
						taskPoint = String.format(Locale.getDefault(), "%d",Integer.parseInt(taskPoint));
					} catch(Exception e){
						// keep the raw value when it is not an integer
					}
    				
    				((CustomTextView)view).setText(taskPoint);
    			} else {
    				view.setVisibility(View.GONE);
    			}
        		
        		return true;
        	} else if (view.getId()	== R.id.txtDate){
        		
        		String saveDate = cursor.getString(columnIndex);
        		try {
        			
        			if(!TextUtils.isEmpty(saveDate)) {
        				view.setVisibility(View.VISIBLE);
        				// The stored server-time string is parsed and then re-rendered in the
        				// display format. On a parse failure the branch returns false, so the
        				// adapter's default binding writes the raw column text.
        				String strCompletedDate = getString(R.string.gamification_completed_on, displayDateFormat.format(dateFormatter.parse(saveDate)));
        				((CustomTextView)view).setText(strCompletedDate);
        			} else {
        				view.setVisibility(View.GONE);
        			}
        			
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
        		return true;
        	}else if (view.getId() == R.id.txtSubTaskLbl) {
        		
        		// A count of 3 gives "3" followed directly by the resource string, with no space
        		// added. A count of 0 or less hides the label.
        		int subTaskCount = cursor.getInt(columnIndex);
        		if(subTaskCount > 0 ){
        			view.setVisibility(View.VISIBLE);
        			((CustomTextView)view).setText((subTaskCount + getString(R.string.gmfc_task_completed)));
        		} else {
        			view.setVisibility(View.GONE);
        		}
        		return true;
        		
        	}else if (view.getId() ==  R.id.txtlblUPTO){
        		view.setVisibility(View.INVISIBLE);
        		return true;
        	}else if (view.getId() == R.id.lblPoint) {
        		view.setVisibility(View.VISIBLE);
        		return true;
        		
        	}else if(view.getId() == R.id.txtPointTag){
        		// A "Y" featured flag, in any letter case, wins over popular. The popular tag
        		// shows only when popular equals 1, and otherwise the tag is hidden.
        		String isFeaturedTask = cursor.getString(columnFeatured);
        		
				if(isFeaturedTask != null && isFeaturedTask.equalsIgnoreCase("Y")) {
					view.setVisibility(View.VISIBLE);
					CustomTextView textView = (CustomTextView)view;
					textView.setText(R.string.gamification_tag_featured);
					textView.setBackgroundColor(colorFeatured);
					
				}else if(cursor.getInt(columnPopular) == 1) {
					view.setVisibility(View.VISIBLE);
					CustomTextView textView = (CustomTextView)view;
					textView.setText(R.string.gamification_tag_popular);
					textView.setBackgroundColor(colorPopular);
					
				}  else{ 
        			view.setVisibility(View.GONE);
        		}
        		
        		return true;
        		
        	}
        	return false;
        }
	}
	
	/**
	 * restart true discards the loader and recreates it with the new bundle. forceLoad starts a
	 * load right away. Failures are printed and ignored.
	 */
	public void load(final boolean restart, final Bundle bundle){
		try {
			if (restart) {
				getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    try {
	    	// cancel(true) may interrupt the background thread. A cancelled AsyncTask does not run
	    	// onPostExecute.
	    	if(fetchCompleteListTask!=null)
				fetchCompleteListTask.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private class FetchCompletedTask extends AsyncTask<Void, Void, Boolean> {
		String eventId = null; 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The event id is read on the main thread before the background work starts.
			eventId = EventEdgeApplication.EVENT_ID;
		}
		
		@Override
		protected Boolean doInBackground(final Void... params) {
			JSONObject object = GamificationAPI.getCompletedTaskList(eventId);
			
			Boolean needRefreshDate = false;
			// Only a response with code 200 is processed. Each of the four arrays is stored
			// separately, and the result is true if any of them was non-empty. An exception skips
			// the remaining arrays but keeps the result set by the earlier ones.
			if (object != null && object.optInt("code") == 200) {
				 
				try {
					JSONArray completedTasks = object.optJSONArray("regular_completed_task"); 
					if(completedTasks != null && completedTasks.length() > 0)  {
						GamificationDAO.insertCompletedTask(completedTasks, eventId);
						CommonsDAO.updateLastModified("gmfn_completed_tasks", eventId);
						needRefreshDate = true;
						
					}

					JSONArray completedBonusTasks = object.optJSONArray("bonus_completed_task"); 
					if(completedBonusTasks != null && completedBonusTasks.length() > 0) {
					 
						GamificationDAO.insertBonusPoints(completedBonusTasks, eventId);
						CommonsDAO.updateLastModified("gmfn_bonus_redeem_log", eventId);
						needRefreshDate = true;
					}
					
					JSONArray bonusrule = object.optJSONArray("bonus_rule_redeem_log"); 
					if(bonusrule != null && bonusrule.length() > 0){
						GamificationDAO.insertBonusRulePoints(bonusrule, eventId);
						CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log", eventId);
						needRefreshDate = true;
					}
					
					JSONArray gmfn_bonus_rule_master_count = object.optJSONArray("gmfn_bonus_rule_master_count");
					if(gmfn_bonus_rule_master_count != null && gmfn_bonus_rule_master_count.length() > 0) {
						GamificationDAO.saveBonusRuleMasterCount(gmfn_bonus_rule_master_count);
						CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count", eventId);
						needRefreshDate = true;
					}
					 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return needRefreshDate;
		}

		@Override
		protected void onPostExecute(final Boolean isChanged) {
			super.onPostExecute(isChanged);
			
			// The getActivity check skips the refresh once the fragment is detached.
			// onContentChanged makes the started loader load again and deliver a new cursor to
			// onLoadFinished.
			if(getActivity() != null && isChanged ) {
				// Loader Update
				try {
					getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
