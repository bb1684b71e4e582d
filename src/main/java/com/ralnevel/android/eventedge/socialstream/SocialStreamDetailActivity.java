/*
 * Shows one social stream item on a detail screen and passes post and feed actions between it, the
 * post editor and the calling screen. onCreate reads the topic id and group type from the launch
 * extras and installs a Detail-tab SocialStreamFragment. While the screen is resumed, three local
 * receivers listen. Favorite and report broadcasts are collected and returned as this activity's
 * result, and Reply or Edit feed actions open SocialStreamPostActivity. When that editor returns,
 * the reply or edit is broadcast again as a refresh and also set as this activity's result.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

public class SocialStreamDetailActivity extends BaseActivity implements CustomSearchView.SearchViewListener{
	
	/**
	 * Both come from the launch extras and are copied into every feed action bundle sent to the
	 * post editor; either stays null if its key is missing.
	 */
	private String topicId,groupType;
	/**
	 * Request code for SocialStreamPostActivity; onActivityResult only acts on results that carry
	 * it.
	 */
	private static final int REQUEST_POST_DIALOG = 1002;
	/**
	 * Holds the favorite and report broadcasts received while resumed; it is never cleared, so
	 * each result built from it carries all of them so far.
	 */
	private ArrayList<Intent> intents = new ArrayList<Intent>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater.inflate(R.layout.social_feed_detail, getMiddleContent());
		// Extras are read without a null check, so the launching intent must carry them.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("row_id")) {
			topicId = extras.getString("row_id");
		}
		if (extras.containsKey("group_type")) {
			groupType = extras.getString("group_type");
		}
		setBackButton();
		setDetailModuleName();
        // The whole extras bundle and the extra_feed string configure the fragment; replace keeps
        // a single fragment, tagged TAG, in the content container.
        SocialStreamFragment fragment = SocialStreamFragment.newInstance(extras, SocialStreamFragment.SocialTab.Detail,
                extras.getString("extra_feed"));
		getSupportFragmentManager()
			.beginTransaction()
			.replace(android.support.design.R.id.content, fragment, SocialStreamFragment.TAG)
			.commit();
		
	}
	
	@Override
	public void onLeftActionButton1Click() {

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
    public void onSearch(CharSequence query, int sortingPosition) {
        
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        
    }

    @Override
    public void onSearchClear() {
        
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the post editor started below counts; cancelled results
		// and other requests are ignored.
		if (requestCode == REQUEST_POST_DIALOG && resultCode == RESULT_OK) {
			final Bundle bundle = data.getExtras();
			if (bundle != null) {
				final SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable("extra_action");
				if(action == SocialStreamAdapter.Action.Reply || action == SocialStreamAdapter.Action.Edit){
					// Posted to the handler so the refresh broadcast goes out after
					// onActivityResult returns; the bundle is final so the Runnable can capture
					// it.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Intent replyInfo = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
							replyInfo.putExtras(bundle);
							LocalBroadcastManager.getInstance(SocialStreamDetailActivity.this).sendBroadcast(replyInfo);
						}
					});
					// The same bundle is handed back to whoever started this screen, under
					// replied_bundle.
					Intent replyInfo = new Intent();
					replyInfo.putExtra("replied_bundle", bundle);
					setResult(RESULT_OK, replyInfo);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Each favorite broadcast is appended and the result is reset to the full list, so after two
	 * favorites the caller gets both intents.
	 */
	private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
			Intent result = new Intent();
			result.putExtra("intents", intents);
			SocialStreamDetailActivity.this.setResult(RESULT_OK, result);
		}
	};
	
	/**
	 * Feeds the same shared list as favorites, so favorite and report intents come back together
	 * in arrival order.
	 */
	private BroadcastReceiver reportReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
			Intent result = new Intent();
			result.putExtra("intents", intents);
			SocialStreamDetailActivity.this.setResult(RESULT_OK, result);
		}
	};
	
	private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
            	SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) extras.getSerializable("extra_action");
            	// Changes the received bundle in place so the editor gets the topic id and group
            	// type along with the action.
            	extras.putString("group_type", groupType);
            	extras.putString("row_id", topicId);
            	if (action != null) {
            		switch (action) {
            		// Reply falls through to Edit: both open the post editor with the same extras.
            		case Reply:
            			
            		case Edit:
            			Intent replyIntent = new Intent(SocialStreamDetailActivity.this, SocialStreamPostActivity.class);
        				replyIntent.putExtras(extras);
        				startActivityForResult(replyIntent, REQUEST_POST_DIALOG);
            			break;

            		default:
            			break;
            		}
            	}
            }
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so broadcasts sent while this screen is paused
		// are not collected.
		LocalBroadcastManager.getInstance(this).registerReceiver(favoriteReceiver, new IntentFilter("SocialStreamFragment.BROADCAST_FAVORITE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(reportReceiver, new IntentFilter("SocialStreamFragment.BROADCAST_REPORT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, new IntentFilter("SocialStreamActivity.BROADCAST_ACTION"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
	}
}
