/*
 * Shows a search screen whose typed text drives a list fragment, waiting for a pause in typing
 * before each search. onCreate runs init, findAllViews, setListeners and setValues in that order,
 * so the list fragment exists before any search reaches it. Each onSearch restarts a 400 ms Timer.
 * When it fires, the Timer thread posts MSG_SEARCH to the Handler, which reads the search box's
 * current text and reloads or clears the fragment found by its tag.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.Timer;
import java.util.TimerTask;

public class UniversalSearchActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

	private CustomSearchView searchView;
	/**
	 * The only message `what` the handler acts on; other codes fall through the switch unhandled.
	 */
	private static final int MSG_SEARCH = 1;
	/**
	 * Holds the single pending debounce timer, or null before the first keystroke; replaced on
	 * every onSearch.
	 */
	private Timer timer = null;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void init() {
		// `view` is set here, so findAllViews must run after init.
		view = inflater.inflate(R.layout.universal_search_main, getMiddleContent());
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setModuleName(R.string.module_universal_search_title);
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.module_universal_search_title));
		searchView.setSortEnable(false);
		searchView.setSearchListener(this);
	}

	private void setValues() {
		searchView.getSearchBox().requestFocus();
		final Bundle args = new Bundle();
		// Starts with an empty query, so the fragment is created and tagged before any keystroke;
		// reLoadUniversalSearchListFragment depends on finding it by that tag.
		args.putString("searchText", "");
		UniversalSearchListFragment fragment = new UniversalSearchListFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(android.support.design.R.id.content, fragment, UniversalSearchListFragment.TAG);
		transaction.commit();
	}

	private void reLoadUniversalSearchListFragment(String searchText) {
		// Whitespace-only text such as "   " trims to length 0, so it clears the list instead of
		// searching.
		if(searchText.trim().length() > 0){
			Bundle args = new Bundle();
			args.putString("searchText", searchText);
			UniversalSearchListFragment fragment = (UniversalSearchListFragment) getSupportFragmentManager().findFragmentByTag(UniversalSearchListFragment.TAG);
			fragment.load(true, args);
		}else{
			UniversalSearchListFragment fragment = (UniversalSearchListFragment) getSupportFragmentManager().findFragmentByTag(UniversalSearchListFragment.TAG);
			fragment.setEmptyAdapter();
		}
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int asc1Desc2, long id) {

	}

	@Override
	public void onLeftActionButton1Click() {
		hideKeyBoard(searchView.getWindowToken());
		// Hides the keyboard, waits 250 ms on a background thread, then finishes on the handler's
		// thread, because finish() must not run from the worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onSearchClear() {
	}

	@Override
	public void onSearch(CharSequence text, int count) {
		// Cancelling the previous timer drops the earlier search. With keystrokes at 0, 200 and
		// 500 ms, only the one at 500 ms fires, at 900 ms.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_SEARCH);
			}
		}, 400);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a search still pending when the activity pauses.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	protected int getEnterAnimation() {
		return R.anim.slide_in_left;
	}

	@Override
	protected int getExitAnimation() {
		return R.anim.slide_out_right;
	}

	/**
	 * Bound to the looper of the thread that builds the activity, so handleMessage runs there
	 * rather than on the Timer thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH:
				if (!isFinishing()) {
					// Uses the box's current text rather than the text passed to onSearch, and
					// skips the reload once the activity is finishing.
					reLoadUniversalSearchListFragment(searchView.getText().toString());
				}
				break;
			}
		}
	};
}
