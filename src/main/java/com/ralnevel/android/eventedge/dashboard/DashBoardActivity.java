/*
 * Shows the current event's home grid of modules loaded by DashBoardDAO.getDashboardIcons and
 * turns a tapped tile into a screen through CommonsDAO.getBaseFeatureId. Two features open as
 * fragments inside the dashboard's own container, and the grid is hidden while such a fragment is
 * on the back stack. While the activity is resumed, a Timer runs SyncUpdates every 30 seconds,
 * starting at once when syncNow is set; its state callbacks drive the progress bar and reload the
 * grid, and a finished sync flushes the QueueDAO offline queue. Intent extras can log out, force
 * or suppress the sync, or reload the modules.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutActivity;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.chat.RecentListFragment;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.gamification.GamificationActivity;
import com.ralnevel.android.eventedge.gamification.team.TeamListFragment;
import com.ralnevel.android.eventedge.groupchat.GroupChatActivity;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialListActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.photostream.PhotoStreamActivity;
import com.ralnevel.android.eventedge.pod.PodListActivity;
import com.ralnevel.android.eventedge.profiles.ProfileListActivity;
import com.ralnevel.android.eventedge.qr.MainQRActivity;
import com.ralnevel.android.eventedge.rss.RssListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.social.MainProfileActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.survey.SurveyMainListActivity;
import com.ralnevel.android.eventedge.twitter.TwitterActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Event home screen: one tile per active module of table event_home_page.
 */
public class DashBoardActivity extends BaseActivity implements SyncUpdates.UpdateListener,
		AdapterView.OnItemClickListener {

	/**
	 * Milliseconds: 30 s is both the sync period and the first delay when no immediate sync is
	 * due.
	 */
	private static final long SYNC_PERIOD = 30 * 1000;

	// true until the current event had its first sync on the dashboard
	private static boolean syncPending = true;

	private GridView gridView;
	private TextView emptyView;
	private ModuleAdapter adapter;
	private Timer timer;
	/**
	 * Set by handleExtras and read and cleared by the next onResume, so an extra only affects the
	 * first timer start after it arrives.
	 */
	private boolean syncNow;

	/**
	 * Called when the user changes event: drops the sponsor list shared through BaseActivity and
	 * re-arms syncPending, so the next dashboard resume syncs the new event at once.
	 */
	public static void switchEvent() {
		BaseActivity.sponsorsList = null;
		syncPending = true;
	}

	/**
	 * True for the feature itself and for its extra modules (featureId * 1000 + 1 .. + 1000).
	 */
	public static boolean checkExtraModule(int moduleId, int featureId) {
		// Example with featureId 9: moduleId 9 and 9001..10000 match, while 9000 and 10001 do not.
		return moduleId == featureId || (moduleId >= featureId * 1000 + 1 && moduleId <= featureId * 1000 + 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The logout check runs before anything is inflated, so a logout intent finishes the
		// activity without building the grid; onResume then sees isFinishing and starts no timer.
		if (handleLogout(getIntent())) {
			return;
		}
		inflater.inflate(R.layout.activity_dashboard, getMiddleContent());
		gridView = (GridView) findViewById(R.id.dashboardGrid);
		emptyView = (TextView) findViewById(R.id.dashboardEmpty);
		adapter = new ModuleAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		// Fragments from showModuleFragment go on the back stack; the grid is hidden while any is
		// shown and comes back when the last one is popped.
		getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				gridView.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE);
			}
		});

		setModuleName(EventDAO.getEventName(this, EventEdgeApplication.EVENT_ID));
		// With several events the left button opens the event list; a single-event app hides it.
		if (!EventEdgeApplication.singleEvent) {
			setLeftActionBtn1Resource(android.R.drawable.ic_menu_agenda, false, false);
		} else {
			setLeftActionBtn1Visibility(false);
		}
		setRightActionBtn1Resource(android.R.drawable.ic_menu_search, false, false);
		setRightActionBtn2Resource(android.R.drawable.ic_menu_myplaces, false, false);

		// Only on a first creation: after a restore the fragment manager brings back the existing
		// bottom bar, and replacing it would discard that restored instance.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.dashboardBottomBar, new BottomBarFragment(), BottomBarFragment.TAG).commit();
		}
		// Only decides whether to sync; the sync itself starts in onResume, which follows
		// onCreate.
		handleExtras(getIntent());
		loadModules();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning this newest intent instead of the one that first
		// started the activity.
		setIntent(intent);
		if (handleLogout(intent)) {
			return;
		}
		handleExtras(intent);
		// The grid reloads only on request; the sync decision from handleExtras is applied by the
		// onResume that follows.
		if (intent.getBooleanExtra("arg_reload", false)) {
			loadModules();
		}
	}

	private boolean handleLogout(Intent intent) {
		if (intent.getBooleanExtra("key_logout", false)) {
			Intent splash = new Intent(this, SplashScreen2.class);
			// CLEAR_TASK together with NEW_TASK empties the task, so back from the splash screen
			// cannot return to this dashboard.
			splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(splash);
			finish();
			return true;
		}
		return false;
	}

	private void handleExtras(Intent intent) {
		// Any of the four sources turns the immediate sync on; for example, after switchEvent
		// syncPending alone makes it true with no extras.
		syncNow = syncPending || intent.getBooleanExtra("ARG_FROM_SPASH_SCREEN", false)
				|| intent.getBooleanExtra("sync_dashboard", false) || intent.getBooleanExtra("arg_relogin", false);
		// An explicit "sync" extra of false overrides every source above; onResume still clears
		// syncPending afterwards.
		if (!intent.getBooleanExtra("sync", true)) {
			syncNow = false;
		}
	}

	private void loadModules() {
		ArrayList<ModuleVO> modules = DashBoardDAO.getDashboardIcons();
		adapter.setModules(modules);
		// An event without active modules shows the empty text instead of a blank grid.
		emptyView.setVisibility(modules.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// A new Timer for each resume, since the one cancelled in onPause cannot schedule again.
		timer = new Timer();
		// Delay 0 for an immediate sync, else 30000 ms, then every 30000 ms; the third argument is
		// the negation of syncNow.
		timer.schedule(new SyncUpdates(this, this, !syncNow), syncNow ? 0 : SYNC_PERIOD, SYNC_PERIOD);
		// Both flags are cleared, so coming back from a module waits a full period instead of
		// syncing again.
		syncNow = false;
		syncPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling on pause stops all syncing while the dashboard is not in the foreground.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onStateChange(final int state) {
		// SyncUpdates reports from the Timer's thread, so the handling is posted to the UI thread,
		// where views may be touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				switch (state) {
					case SyncUpdates.STATE_START:
						showProgressBar();
						break;
					// Both update states reload the grid from the database while the progress bar
					// keeps running until DONE or FAIL.
					case SyncUpdates.STATE_QUERYLOG_UPDATED:
					case SyncUpdates.STATE_UPDATED:
						loadModules();
						break;
					case SyncUpdates.STATE_FAIL:
						stopProgressBar();
						break;
					case SyncUpdates.STATE_DONE:
						stopProgressBar();
						// calls queued while offline go out with the background sync
						QueueDAO.sendQueueWhenOnline(DashBoardActivity.this);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onStateChange(int state, String additionaInfo) {
		onStateChange(state);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tile's fk_feature_id is the module id that openModule dispatches on.
		openModule(adapter.getItem(position).getFk_feature_id());
	}

	private void openModule(int moduleId) {
		// The switch keys on the base feature, while the exact moduleId travels on to the screen
		// as extra_feature_id.
		int featureId = CommonsDAO.getBaseFeatureId(moduleId);
		Intent intent = null;
		switch (featureId) {
			// Features 1 and 2 share one screen; 2 opens it as My Schedule.
			case 1:
			case 2:
				intent = new Intent(this, ScheduleActivity.class);
				intent.putExtra(ScheduleActivity.ARG_MY_SCHEDULE, featureId == 2);
				break;
			case 3:
				intent = new Intent(this, AboutSponsorsActivity.class);
				intent.putExtra(AboutSponsorsActivity.ARG_HOME_BUTTON, true);
				break;
			case 4:
				intent = new Intent(this, SpeakerActivity.class);
				break;
			case 6:
				intent = new Intent(this, VideoListActivity.class);
				break;
			case 8:
				intent = new Intent(this, ExhibitorMapActivity.class);
				break;
			case 9:
				intent = new Intent(this, MsgBoardListActivity.class);
				break;
			case 10:
				intent = new Intent(this, CityGuideActivity.class);
				break;
			case 11:
				intent = new Intent(this, MaterialListActivity.class);
				break;
			case 12:
				intent = new Intent(this, SurveyMainListActivity.class);
				break;
			case 14:
				intent = new Intent(this, TwitterActivity.class);
				break;
			case 17:
				intent = new Intent(this, RssListActivity.class);
				break;
			case 18:
				intent = new Intent(this, AboutActivity.class);
				break;
			case 25:
			case 34:
				intent = new Intent(this, GamificationActivity.class);
				intent.putExtra(GamificationActivity.ARG_FEATURE_ID, moduleId);
				// Feature 34 shows only the leaderboard; feature 25 shows both tabs when the event
				// also has feature 34, else only earning points.
				GamificationActivity.TabsInfo tabs = featureId == 34 ? GamificationActivity.TabsInfo.LeaderBoard
						: (CommonsDAO.hasFeature(34) ? GamificationActivity.TabsInfo.Both : GamificationActivity.TabsInfo.EarnPoint);
				intent.putExtra(GamificationActivity.ARG_TABS_INFO, tabs);
				break;
			case 26:
				intent = new Intent(this, ProfileListActivity.class);
				break;
			case 28:
				// Features 28 and 31 open inside the dashboard and return early, skipping the
				// startActivity below.
				showModuleFragment(new RecentListFragment(), moduleId);
				return;
			case 31:
				showModuleFragment(new TeamListFragment(), moduleId);
				return;
			case 32:
				intent = new Intent(this, PhotoStreamActivity.class);
				break;
			case 39:
				intent = new Intent(this, SocialStreamActivity.class);
				break;
			case 44:
				intent = new Intent(this, PodListActivity.class);
				break;
			case 46:
				intent = new Intent(this, GroupChatActivity.class);
				break;
			case 49:
				intent = new Intent(this, InteractiveMapActivity.class);
				break;
			case 50:
				intent = new Intent(this, MainQRActivity.class);
				break;
			// A feature id without a case leaves intent null, so the tap does nothing.
			default:
				break;
		}
		if (intent != null) {
			intent.putExtra("extra_feature_id", moduleId);
			startActivity(intent);
		}
	}

	// Modules without an own screen open inside the dashboard
	private void showModuleFragment(Fragment fragment, int moduleId) {
		Bundle args = new Bundle();
		// Fragments get the module id under the same key the activities receive it as an extra.
		args.putInt("extra_feature_id", moduleId);
		fragment.setArguments(args);
		// The action bar shows the module's name until onBackPressed puts the event name back.
		setModuleNameByFeature(moduleId);
		// addToBackStack lets back pop the fragment, and the back-stack listener then shows the
		// grid again.
		getSupportFragmentManager().beginTransaction().replace(R.id.dashboardModule, fragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {
		// With a module fragment open, back closes it and restores the event title instead of
		// leaving the dashboard.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			setModuleName(EventDAO.getEventName(this, EventEdgeApplication.EVENT_ID));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		Intent intent = new Intent(this, EventListActivity.class);
		intent.putExtra(EventListActivity.IS_FROM_DASHBOARD, true);
		startActivity(intent);
	}

	@Override
	public void onLeftActionButton2Click() {
		// The second left button acts as back.
		onBackPressed();
	}

	@Override
	public void onRightActionButton1Click() {
		startActivity(new Intent(this, UniversalSearchActivity.class));
	}

	@Override
	public void onRightActionButton2Click() {
		startActivity(new Intent(this, MainProfileActivity.class));
	}

	private class ModuleAdapter extends BaseAdapter {
		/**
		 * Starts empty, so the grid has no items until the first loadModules.
		 */
		private ArrayList<ModuleVO> modules = new ArrayList<ModuleVO>();

		void setModules(ArrayList<ModuleVO> modules) {
			this.modules = modules;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public ModuleVO getItem(int position) {
			return modules.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the module id, matching what onItemClick uses.
			return modules.get(position).getFk_feature_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled tile views are reused and only rebound below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_dashboard_item, parent, false);
			}
			ModuleVO vo = getItem(position);
			((TextView) convertView.findViewById(R.id.dashboardTitle)).setText(vo.getListing_menu_title());
			ImageView icon = (ImageView) convertView.findViewById(R.id.dashboardIcon);
			// Icon URL is EE_BASE_URL plus the dashboard_icon_path resource plus the icon name; a
			// module without an icon gets the launcher icon.
			if (!TextUtils.isEmpty(vo.getIcon())) {
				EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.dashboard_icon_path)
						+ vo.getIcon(), icon);
			} else {
				icon.setImageResource(R.mipmap.ic_launcher);
			}
			return convertView;
		}
	}
}
