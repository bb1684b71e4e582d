/*
 * Robolectric test of the Twitter screen for event 2 with an active Twitter session. It checks the
 * search tab and the admin timeline tab, opening a tweet's detail page, and composing a tweet
 * prefilled with the hashtag that then appears in search. It also checks an admin account with no
 * tweets and the offline text once standIn stops. openTwitter builds a fresh TwitterActivity from
 * the dashboard tile each time. tab waits for an expected text in one tab's list and returns all
 * of that list's text for further checks.
 */
package com.ralnevel.android.eventedge.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.storage.DatabaseUtil;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends StandInEventBase {

	private TwitterActivity openTwitter() throws Exception {
		Intent intent = StandInEvent.tile(dashboard.get(), "Twitter");
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		// Laid out before returning, because the tests read list children and visibility.
		StandInRule.layOut(twitter);
		return twitter;
	}

	/**
	 * Tab 0 holds the search results and tab 1 the admin timeline. Each poll lays the activity out
	 * again so that rows loaded meanwhile become children of the list.
	 */
	private static String tab(TwitterActivity twitter, int tab, final String text) throws Exception {
		List<Fragment> tabs = twitter.getSupportFragmentManager().getFragments();
		final ListView list = (ListView) tabs.get(tab).getView().findViewById(R.id.listView);
		StandInRule.waitFor("the tweets", () -> {
			StandInRule.layOut(twitter);
			return StandInEvent.texts(list).contains(text);
		});
		return StandInEvent.texts(list);
	}

	@Test
	public void theSearchAndTheAdminsTimelineShowATweetOpensAndASignedInUserTweets() throws Exception {
		// User id 77 and name ann_lee become the SDK's active session before the dashboard starts.
		TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(77, "ann_lee")); // signed in
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		final TwitterActivity twitter = openTwitter();

		String all = tab(twitter, 0, "Great panel on logistics at #PartnerDay");
		assertTrue(all, all.contains("Doors open at 9 for #PartnerDay in Berlin") && all.contains("Coffee and badges"));
		// The search results include the Berlin and coffee tweets but must exclude the one
		// mentioning train delays.
		assertFalse(all, all.contains("train delays"));
		String admin = tab(twitter, 1, "Keynote starts in 20 minutes, hall A");
		// Coffee and badges is a search result and must not appear in the admin timeline.
		assertFalse(admin, admin.contains("Coffee and badges"));

		final ListView list = (ListView) twitter.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
		// StandInEvent.opens returns the intent that the row click starts, and that intent builds
		// the detail activity.
		Intent detail = StandInEvent.opens(twitter, () -> list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
		TweetDetailActivity tweet = Robolectric.buildActivity(TweetDetailActivity.class, detail).setup().get();
		assertTrue(StandInEvent.texts(tweet.getWindow().getDecorView()).contains("Great panel on logistics at #PartnerDay"));

		Intent compose = StandInEvent.opens(twitter, () -> twitter.findViewById(R.id.img_right_2).performClick());
		SocialStreamPostActivity post = Robolectric.buildActivity(SocialStreamPostActivity.class, compose).setup().get();
		EditText message = (EditText) post.findViewById(R.id.et_msg);
		// The trailing space after the hashtag lets appended text read as "#PartnerDay See you at
		// the dinner".
		assertEquals("#PartnerDay ", message.getText().toString());
		message.append("See you at the dinner");
		// Clicked only when not selected, so the post ends with Twitter chosen.
		if (!post.findViewById(R.id.btnTwitterShare).isSelected()) {
			post.findViewById(R.id.btnTwitterShare).performClick();
		}
		post.findViewById(R.id.btnSocialShareDone).performClick();
		// The compose activity finishing marks the post as done.
		StandInRule.waitFor("the post", post::isFinishing);

		String again = tab(openTwitter(), 0, "See you at the dinner");
		assertTrue(again, again.contains("#PartnerDay See you at the dinner"));

		// an admin account that has not tweeted yet shows the empty text, and a pull tries again
		DatabaseUtil.getDatabaseInstance().execSQL("UPDATE social_settings SET setting_value = 'partnerday_news' WHERE setting_name = 'twitter_admin_term'");
		Fragment adminTab = openTwitter().getSupportFragmentManager().getFragments().get(1);
		View empty = adminTab.getView().findViewById(R.id.errorView);
		StandInRule.waitFor("the empty text", empty::isShown);
		// The swipe container stays enabled, so a pull can reload.
		assertTrue(adminTab.getView().findViewById(R.id.swipe_container).isEnabled());

		// offline, the admin's tab says so
		standIn.stop();
		// A new screen opened after the stop shows err_msg_no_internet in the admin tab's offline
		// view.
		final View offline = openTwitter().getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.offlineView);
		StandInRule.waitFor("the offline text", () -> StandInEvent.texts(offline).contains(offline.getContext().getString(R.string.err_msg_no_internet)));
	}
}
