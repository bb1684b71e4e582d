/*
 * Hosts the social stream screen: a swipeable pager of feed fragments with a title indicator, a
 * debounced search that swaps the pager for a search fragment, and a timer that asks the feeds to
 * refresh. The extras decide the mode: with group_type it shows one topic with a text "new post"
 * button, otherwise the event-wide stream with a share icon. Fragments and this activity talk
 * through LocalBroadcastManager: feed actions arrive here and open detail or post screens, and the
 * results of those screens go back out as refresh broadcasts. The two receivers are live only
 * between onResume and onPause.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.easyandroidanimations.library.HighlightAnimation;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SocialStreamActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	/**
	 * Period in milliseconds between automatic refresh broadcasts. The first one fires 10000 ms
	 * after startAutoRefresh.
	 */
	private static final int REFRESH_INTERVAL = 15000;
	private View view;
	private CustomSearchView searchView;
	private CustomViewPager pager;
	private TitlePageIndicator indicator;
	/**
	 * Debounce timer for search input. Each keystroke cancels it and schedules a fresh SearchTask.
	 */
	private Timer timer;
	/**
	 * Set true when a hide animation of the indicator starts and false when a show starts.
	 * onSearch reads it so typing does not restart the hide on every key.
	 */
	private boolean isAnimationInProgress;
	/**
	 * Indicator height read from the hide animation, reused when the indicator is shown again.
	 */
	private int height;

	private static final int REQUEST_DETAIL = 1001;
	private static final int REQUEST_POST_DIALOG = 1002;
    public static final String BROADCAST_FEED_ACTION = "SocialStreamActivity.BROADCAST_ACTION";
    public static final String BROADCAST_START_SEARCH = "SocialStreamActivity.BROADCAST_START_SEARCH";
    private Timer timerRefresh;
	private View viewpagerlayout;
	/**
	 * featureId, topicId and groupType are copied into every post, detail and action bundle this
	 * activity sends. topicId and groupType stay null outside topic mode.
	 */
	private int featureId;
	private String topicId;
	private String groupType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.social_feed_main, getMiddleContent());

		Bundle bundle = getIntent().getExtras();
		// When launched without extras, falls back to feature 39 and builds a bundle so the pager
		// fragments still receive extra_feature_id.
		if (bundle == null) {
			bundle = new Bundle();
			featureId = 39;
			bundle.putInt("extra_feature_id", 39);
		} else {
			featureId = bundle.getInt("extra_feature_id");
		}
		// Topic mode is chosen by the presence of the key, not by its value. The title comes from
		// row_title and the topic from row_id.
		if (bundle.containsKey("group_type")) {
			setRightActionBtn1Visible(false);
			txtRightText.setVisibility(View.VISIBLE);
			txtRightText.setText(getString(R.string.group_chat_new_post));
			txtRightText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.transparent_padding), null, ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
			GraphicsUtil.setDefaultSelector(txtRightText);
			txtRightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reqForNewPost();
				}
			});

			setBackButton();
			setModuleName(bundle.getString("row_title"));
			topicId = bundle.getString("row_id");
			groupType = bundle.getString("group_type");

			HashMap<String, String> logEvent = new HashMap<String, String>();
			// String.valueOf turns a missing row_id into the text "null" in the logged event.
			logEvent.put("topic_id", String.valueOf(topicId));
			AnalyticsUtil.logEvent("TopicDetail", logEvent);
		    FlurryAgent.logEvent("TopicDetail", logEvent);
		} else {
			// Event-wide stream: the share icon leads to reqForNewPost, just as the topic text
			// button does.
			setHomeButton();
			setModuleNameByFeature(39);
			setRightActionBtn1Visible(true);
			setRightActionBtn1Resource(R.drawable.social_stream_share_white, R.drawable.social_stream_share_black);
			AnalyticsUtil.logEvent("SSNum");
		    FlurryAgent.logEvent("SSNum");
		}

		findAllViews(bundle);
        // Refresh starts only after the views exist. startAutoRefresh is called only here, so each
        // activity instance schedules one refresh task.
        startAutoRefresh();
	}

    private void startAutoRefresh() {
        if (timerRefresh == null) {
            timerRefresh = new Timer();
        }

        // Runs on the timer's own thread, and LocalBroadcastManager.sendBroadcast may be called
        // from any thread. With a start at t, the broadcasts go out at t+10s, t+25s, t+40s and so
        // on. Each carries Action.New and extra_auto_refresh, so receivers can tell it apart from
        // a user refresh.
        timerRefresh.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                intent.putExtra("extra_action", SocialStreamAdapter.Action.New);
                intent.putExtra("extra_auto_refresh", true);
                LocalBroadcastManager.getInstance(SocialStreamActivity.
                        this).sendBroadcast(intent);
            }
        }, new Date(Calendar.getInstance().getTimeInMillis() + 10000), REFRESH_INTERVAL);
    }

    private void findAllViews(Bundle bundle) {
		pager = (CustomViewPager) view.findViewById(R.id.pager);
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		indicator.setTypeface(Typeface.createFromAsset(this.getAssets(), getString(R.string.font_regular)));
		pager.setPagingEnabled(true);
		viewpagerlayout = findViewById(R.id.viewpagerlayout);
		// The adapter constructor writes featureId into bundle, and the same bundle is handed to
		// every page fragment.
		pager.setAdapter(new FragmentPagerAdapter(bundle));
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSearchListener(this);
		indicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
		indicator.setTitlePadding(DeviceUtil.convertDpToPixel(50f, this));
		indicator.setViewPager(pager);
		// A limit of 2 keeps all three tabs alive whichever one is showing.
		pager.setOffscreenPageLimit(2);
		// Opens on the middle tab, All, in the three-tab layout. With the single group chat page,
		// ViewPager clamps 1 down to 0.
		pager.setCurrentItem(1);
		// TitlePageIndicator installs itself as the pager's page listener, so page callbacks are
		// registered on the indicator instead.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every page switch asks the fragments to reload.
				LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(new Intent("SocialStreamFragment.BROADCAST_RELOAD"));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// HIDING SortListView
		searchView.setSortEnable(false);
	}

	@Override
	public void onRightActionButton1Click() {
		reqForNewPost();
	}

	/**
	 * Opens the post screen for a new top-level message. The request code routes its result to
	 * handleFeedPostIntents.
	 */
	private void reqForNewPost() {
		Intent intent = new Intent(SocialStreamActivity.this, SocialStreamPostActivity.class);
		intent.putExtra("extra_action", SocialStreamAdapter.Action.New);
		intent.putExtra("group_type", groupType);
		intent.putExtra("row_id", topicId);
		intent.putExtra("extra_feature_id", featureId);
		startActivityForResult(intent, REQUEST_POST_DIALOG);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A detail screen can return a replied_bundle, which is re-sent as a refresh, and a list
		// of intents, which are broadcast in their stored order. onActivityResult runs before
		// onResume registers this activity's receivers again. The sends are queued through handler
		// rather than done inline.
		if (requestCode == REQUEST_DETAIL) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					if (bundle.containsKey("replied_bundle")) {
						handleFeedPostIntents(bundle.getBundle("replied_bundle"));
					}

					final ArrayList<Intent> intents = (ArrayList<Intent>) bundle.getSerializable("intents");
					if (intents != null && intents.size() > 0) {
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Intent intent : intents) {
                                    LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);
                                }
                            }
                        });
					}
				}
			}
		} else if(requestCode == REQUEST_POST_DIALOG && resultCode == RESULT_OK) {
            // Relies on data being non-null whenever the post screen reports RESULT_OK.
            handleFeedPostIntents(data.getExtras());
        }
	}

    /**
     * Only New, Reply and Edit results trigger a refresh; Delete, Detail or a missing action are
     * dropped. The whole result bundle becomes the extras of the refresh intent, so receivers see
     * the same keys the post screen returned.
     */
    private void handleFeedPostIntents(final Bundle bundle) {
        if (bundle != null) {
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable("extra_action");
            if(action == SocialStreamAdapter.Action.New || action == SocialStreamAdapter.Action.Reply ||
                    action == SocialStreamAdapter.Action.Edit) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);
                    }
                });
            }
        }
    }

	@Override
	public void onSearchClear() {

	}

	@Override
	public void onSearch(CharSequence charSequence, int start) {
		// Debounce: typing "ab" quickly schedules a search for "a", which the second keystroke
		// cancels. Only "ab" runs, 400 ms after the last key.
		if (timer != null) {
			timer.cancel();
		}
		// Hides the indicator only once per search session, because isAnimationInProgress stays
		// true until the indicator is shown again.
		if (!isAnimationInProgress) {
			hideIndicatorLayout();
		}
		timer = new Timer();
		timer.schedule(new SearchTask(charSequence.toString()), 400);
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Builds all page fragments up front and serves them by position. A group chat gets one All
	 * page. Other modes get Favorite, All and Announcement, and the middle title reads event
	 * stream when there is no groupType and all messages inside a topic. pageTitle always has as
	 * many entries as fragments.
	 */
	public class FragmentPagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private final String[] pageTitle;
		private final Bundle bundle;

		public FragmentPagerAdapter(Bundle bundle) {
			super(getSupportFragmentManager());
			this.bundle = bundle;
			// Mutates the bundle passed in, which every fragment created below then shares.
			bundle.putInt("extra_feature_id", featureId);

			if (SocialStreamFragment.isUserGroupChat(groupType)) {
				pageTitle = new String[] { getString(R.string.ss_event_stream) };
				fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.All));
			} else {
				fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Favorite));
				fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.All));
				fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Announcement));
				pageTitle = new String[] { getString(R.string.ss_favorites),
						TextUtils.isEmpty(groupType) ? getString(R.string.ss_event_stream) : getString(R.string.ss_all_messages),
						getString(R.string.ss_annoucement)
				};
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle[position];
        }
    }

	/**
	 * Timer work runs off the main thread, so run only posts the UI changes through handler.
	 */
	private class SearchTask extends TimerTask {
		private final String search;

		SearchTask(String search) {
			this.search = search;
		}

		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Empty text ends the search and restores the tabs.
					if (search.length() == 0) {
                        removeSearchResult();
                    } else {
                        if (viewpagerlayout.getVisibility() == View.VISIBLE) {
                            viewpagerlayout.setVisibility(View.GONE);
                        }
                        // The tag shows whether a search fragment is already present. The first
                        // search creates one with the pager's bundle and the Search tab and puts
                        // it on the back stack. Later searches just broadcast the new text to it.
                        SocialStreamFragment fragment = (SocialStreamFragment) getSupportFragmentManager().
                                findFragmentByTag(SocialStreamFragment.TAG);
                        if (fragment == null) {
                            fragment = SocialStreamFragment.newInstance(((FragmentPagerAdapter) pager.getAdapter()).bundle,
                                    SocialStreamFragment.SocialTab.Search, null, search);
                            getSupportFragmentManager().beginTransaction().replace(android.support.design.R.id.content, fragment, SocialStreamFragment.TAG)
                                    .addToBackStack(null).commit();
                        } else {
                            Intent intent = new Intent("SocialStreamFragment.BROADCAST_SEARCH");
                            intent.putExtra("extra_search_text", search);
                            LocalBroadcastManager.getInstance(getApplicationContext()).
                                    sendBroadcast(intent);
                        }
                    }
				}
			});
		}
	}

	/**
	 * Pops the back stack only when the search fragment is present, which undoes its replace. The
	 * pager and indicator are restored either way.
	 */
	private void removeSearchResult() {
		if (getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG) != null) {
			getSupportFragmentManager().popBackStack();
		}
		viewpagerlayout.setVisibility(View.VISIBLE);
		showIndicatorLayout();
	}

	/**
	 * Shows the indicator only if it is hidden, restoring the height saved by hideIndicatorLayout.
	 * isAnimationInProgress is cleared as the animation starts, not when it ends.
	 */
	private void showIndicatorLayout() {
		if (indicator.getVisibility() != View.VISIBLE) {
			// mode 0 shows the view
			ShowHideViewAnimation showAnimation = new ShowHideViewAnimation(indicator, 250, 0);
			showAnimation.setHeight(height);
			indicator.startAnimation(showAnimation);
			isAnimationInProgress = false;
		}
	}

	private void hideIndicatorLayout() {
		if (indicator.getVisibility() != View.GONE) {
			// mode 1 hides the view
			ShowHideViewAnimation hideAnimation = new ShowHideViewAnimation(indicator, 250, 1);
			// The height is read before the view collapses, so showIndicatorLayout can grow it
			// back to the same size.
			height = hideAnimation.getHeight();
			indicator.startAnimation(hideAnimation);
			isAnimationInProgress = true;
		}
	}

	/**
	 * With search text present, back only clears the search box. Leaving the screen takes a press
	 * with the box empty.
	 */
	@Override
	public void onBackPressed() {
		if (!TextUtils.isEmpty(searchView.getText())) {
			searchView.clearSearch();
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Lets other screens start a search by text: the text is placed in the search box and
     * highlighted for 1250 ms. Intents without extras are ignored.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String newHash = extras.getString("extra_search_text");
                searchView.setText(newHash);
                HighlightAnimation anim = new HighlightAnimation(searchView);
                anim.setDuration(1250);
                anim.animate();
            }
        }
    };

    /**
     * Feed items report user actions here. Before routing, featureId, groupType and topicId are
     * added so the opened screen knows its context. Detail opens the detail screen, Reply and Edit
     * open the post screen, and any other action, or none, does nothing.
     */
    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SocialStreamAdapter.Action action = (SocialStreamAdapter.Action)
                        bundle.getSerializable("extra_action");
                bundle.putInt("extra_feature_id", featureId);
                bundle.putString("group_type", groupType);
                bundle.putString("row_id", topicId);

                if (action != null) {
                    switch (action) {
                        case Detail:
                            Intent detailIntent = new Intent(SocialStreamActivity.this, SocialStreamDetailActivity.class);
                            detailIntent.putExtras(bundle);
                            startActivityForResult(detailIntent, REQUEST_DETAIL);
                            break;
                        case Reply:
                        case Edit:
                            Intent replyIntent = new Intent(SocialStreamActivity.this, SocialStreamPostActivity.class);
                            replyIntent.putExtras(bundle);
                            startActivityForResult(replyIntent, REQUEST_POST_DIALOG);
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so this activity does not receive
        // broadcasts sent while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter(BROADCAST_START_SEARCH));
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, new IntentFilter(BROADCAST_FEED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh timer so no more refresh broadcasts go out for this screen.
        super.onDestroy();
        if(timerRefresh != null) {
            timerRefresh.cancel();
            timerRefresh = null;
        }
    }

    @Override
	public void onLeftActionButton1Click() {}
	
	@Override
	public void onLeftActionButton2Click() {}
	
	@Override
	public void onRightActionButton2Click() {}
}
