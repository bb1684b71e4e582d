package com.ralnevel.android.eventedge.socialstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.ui.CustomSearchView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialStreamTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// Each test starts on a dashboard already entered for event "2" as this user, and
		// openStream reads its tiles.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
	}

	private SocialStreamActivity openStream() throws Exception {
		Intent intent = StandInEvent.tile(dashboard.get(), "Stream");
		return Robolectric.buildActivity(SocialStreamActivity.class, intent).setup().get();
	}

	/** The post showing the text in the fragment's list, once it shows. */
	private static View post(final Fragment fragment, final String text) throws Exception {
		final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
		final View[] found = new View[1];
		StandInRule.waitFor("the post " + text, () -> {
			// The scan runs at least once, because of Math.max(1, …), even while the adapter is
			// empty. Each row is scrolled to and laid out so that posts off the screen become
			// children before their texts are searched; for example, a post in row 5 is only found
			// after scrollToPosition(5).
			for (int row = 0; found[0] == null && row < Math.max(1, list.getAdapter().getItemCount()); row++) {
				list.scrollToPosition(row);
				StandInRule.layOut(fragment.getActivity());
				for (int i = 0; i < list.getChildCount(); i++) {
					found[0] = StandInEvent.texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : found[0];
				}
			}
			// Once a poll finds the post, the loop condition stops further scanning, and later
			// polls return true at once.
			return found[0] != null;
		});
		return found[0];
	}

	private static List<Fragment> tabs(SocialStreamActivity stream) {
		ViewPager pager = (ViewPager) stream.findViewById(R.id.pager);
		// Reads the adapter's fragments field directly, so index 0, 1 and 2 are the pager's tabs
		// in adapter order.
		return ((SocialStreamActivity.FragmentPagerAdapter) pager.getAdapter()).fragments;
	}

	private static String texts(Fragment fragment) {
		return StandInEvent.texts(fragment.getView().findViewById(R.id.recyclerView));
	}

	private SocialStreamPostActivity composer(SocialStreamActivity stream, Runnable action) throws Exception {
		return Robolectric.buildActivity(SocialStreamPostActivity.class, StandInEvent.opens(stream, action)).setup().get();
	}

	private static void send(SocialStreamPostActivity composer, String text) throws Exception {
		((EditText) composer.findViewById(R.id.et_msg)).setText(text);
		composer.findViewById(R.id.btnSocialShareDone).performClick();
	}

	@Test
	public void theTabsSearchLikeReportAndAThreadWithItsReplies() throws Exception {
		final SocialStreamActivity stream = openStream();
		List<Fragment> tabs = tabs(stream); // Favorites, Stream, Announcements
		post(tabs.get(1), "Looking for a logistics partner in Poland");
		View espresso = post(tabs.get(1), "Booth 12 has free espresso");
		post(tabs.get(2), "Doors close at 18:00");
		// The Announcements tab must not list Stream posts; the tab's text is the failure message.
		assertFalse(texts(tabs.get(2)), texts(tabs.get(2)).contains("espresso"));

		espresso.findViewById(R.id.iv_favourite).performClick();
		// The like is checked only once its actionFeed call has arrived, so the report below
		// becomes call 1.
		StandInRule.waitFor("the like", () -> !standIn.received("actionFeed").isEmpty());
		// The post is looked up again rather than reusing the espresso view, since the list may
		// have rebound its rows after the like.
		post(tabs.get(1), "Booth 12 has free espresso").findViewById(R.id.iv_report).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRule.waitFor("the report", () -> standIn.received("actionFeed").size() == 2);
		JSONObject like = standIn.received("actionFeed").get(0);
		// Joining the three fields lets one assertion check the like: "fav", flag "1" and post id
		// "2012" give "fav|1|2012".
		assertEquals("fav|1|2012", like.getString("a") + "|" + like.getString("flag") + "|" + like.getString("id"));
		assertEquals("rpt", standIn.received("actionFeed").get(1).getString("a"));
		SocialStreamActivity again = openStream();
		// A fresh stream shows the like in the Favorites tab, index 0.
		post(tabs(again).get(0), "Booth 12 has free espresso"); // my favourites

		((CustomSearchView) stream.findViewById(R.id.customSearchView)).getSearchBox().setText("poland");
		// Typed search results show in a separate fragment added under SocialStreamFragment.TAG,
		// not in the pager tabs.
		StandInRule.waitFor("the search", () -> stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG) != null);
		Fragment search = stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
		post(search, "Looking for a logistics partner in Poland");
		assertFalse(texts(search), texts(search).contains("espresso"));
		((CustomSearchView) stream.findViewById(R.id.customSearchView)).getSearchBox().setText("");

		final View mine = post(tabs(stream).get(1), "Looking for a logistics partner in Poland");
		// Tapping the post row itself opens its thread; the intent is built into
		// SocialStreamDetailActivity.
		Intent thread = StandInEvent.opens(stream, mine::performClick);
		SocialStreamDetailActivity detail = Robolectric.buildActivity(SocialStreamDetailActivity.class, thread).setup().get();
		post(detail.getSupportFragmentManager().getFragments().get(0), "Talk to Carl, he ships there");
		// Post 2013 is the Poland post; the reply test below uses the same id as its p_id.
		assertEquals("2013", standIn.received("getFeedDetail").get(0).getString("feed_id"));
	}

	/** The position of the post in the fragment's list (what a long press on it hands the context menu). */
	private static int position(Fragment fragment, String text) throws Exception {
		post(fragment, text);
		// The adapter's feeds array holds the rows in display order, so an index into it is the
		// list position.
		JSONArray feeds = ((SocialStreamAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter()).getFeeds();
		int position = 0;
		// post() has already waited for the text, so the scan stops at its index when a feed's
		// "feed" field equals the text exactly; otherwise getJSONObject throws once the index
		// passes the end.
		while (!feeds.getJSONObject(position).optString("feed").equals(text)) {
			position++;
		}
		return position;
	}

	private static RoboMenuItem menuItem(int option, int position) {
		// The row position goes in the group id and the All tab's ordinal goes in the order, the
		// values this test hands onContextItemSelected in place of a real long press.
		RoboMenuItem item = new RoboMenuItem(option);
		item.setGroupId(position);
		item.setOrder(SocialStreamFragment.SocialTab.All.ordinal());
		return item;
	}

	@Test
	public void postWithTextAndPhotoReplyEditAndDeleteMyPost() throws Exception {
		final SocialStreamActivity stream = openStream();
		SocialStreamPostActivity composer = composer(stream, () -> stream.findViewById(R.id.img_right_1).performClick());
		// A message of only spaces counts as empty: the dialog shows empty_msg and no manageFeed
		// call is made, so the first real post below is call 0.
		send(composer, "   ");
		assertEquals(composer.getString(R.string.empty_msg),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertTrue(standIn.received("manageFeed").isEmpty());
		send(composer, "Anyone up for a run at seven?");
		StandInRule.waitFor("the post", composer::isFinishing);

		composer = composer(stream, () -> stream.findViewById(R.id.img_right_1).performClick());
		File picture = new File("stubs/backend-data/files/uploads/photostream/stand_a.png");
		// decodeFile needs the path relative to the test's working directory.
		composer.onImageSelect(BitmapFactory.decodeFile(picture.getPath()), picture.getPath()); // what the photo chooser hands back
		send(composer, "Our stand");
		StandInRule.waitFor("the post", composer::isFinishing);
		assertEquals(1, standIn.received("uploadFeedMedia").size());
		// The photo goes up first as its own uploadFeedMedia call; the post that follows,
		// manageFeed call 1, refers to it with a media name starting "feed_".
		assertTrue(standIn.received("manageFeed").get(1).getString("media").startsWith("feed_"));

		final SocialStreamActivity again = openStream();
		final View mine = post(tabs(again).get(1), "Looking for a logistics partner in Poland");
		post(tabs(again).get(1), "Anyone up for a run at seven?");
		post(tabs(again).get(1), "Our stand");
		composer = composer(again, () -> mine.findViewById(R.id.replyCount).performClick());
		send(composer, "Thanks, Bob!");
		StandInRule.waitFor("the reply", composer::isFinishing);
		JSONObject reply = standIn.received("manageFeed").get(2);
		// A reply is an "a" call whose p_id is the parent post: "a|2013".
		assertEquals("a|2013", reply.getString("a") + "|" + reply.getString("p_id"));

		final int run = position(tabs(again).get(1), "Anyone up for a run at seven?");
		// Edit is chosen through the context menu at the post's position, and the composer it
		// opens sends the new text as call 3 with a = "e".
		composer = composer(again, () -> tabs(again).get(1).onContextItemSelected(menuItem(R.string.option_edit, run)));
		send(composer, "Anyone up for a run at six?");
		StandInRule.waitFor("the edit", composer::isFinishing);
		assertEquals("e", standIn.received("manageFeed").get(3).getString("a"));
		// A new stream is opened so that the position is read from a list that already shows the
		// edited text.
		final SocialStreamActivity third = openStream();
		int edited = position(tabs(third).get(1), "Anyone up for a run at six?");
		tabs(third).get(1).onContextItemSelected(menuItem(R.string.option_delete, edited));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The five manageFeed calls are: post, photo post, reply, edit and this delete, which is
		// index 4 with a = "d".
		StandInRule.waitFor("the deletion", () -> standIn.received("manageFeed").size() == 5);
		assertEquals("d", standIn.received("manageFeed").get(4).getString("a"));
		// Yet another stream is opened, so the check covers both the original and the edited text
		// being gone after the delete.
		assertFalse(texts(tabs(openStream()).get(1)).contains("Anyone up for a run"));
	}

	@Test
	public void anotherAttendeesPostComesWithTheNextRefreshAndASessionIsSharedIntoTheStream() throws Exception {
		final SocialStreamActivity stream = openStream();
		post(tabs(stream).get(1), "Booth 12 has free espresso");
		// Bob posts from his phone
		HttpURLConnection bob = (HttpURLConnection) new URL(standIn.baseUrl() + "webservices/post/index.php").openConnection();
		bob.setDoOutput(true);
		// Bob's post is sent as JSON-RPC straight to standIn as profile "202", outside the app, so
		// it can only reach the open stream through a refresh.
		bob.getOutputStream().write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "manageFeed")
				.put("params", new JSONObject().put("event_id", "2").put("profile_id", "202").put("a", "a").put("p_id", 0)
						.put("feed", "Demo of our tracking app at 3 pm")).toString().getBytes(StandardCharsets.UTF_8));
		// A non-200 reply here would mean the post never reached standIn, making the wait below
		// meaningless.
		assertEquals(200, bob.getResponseCode());
		// what the stream's refresh timer sends
		LocalBroadcastManager.getInstance(stream).sendBroadcast(new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION")
				.putExtra("extra_action", SocialStreamAdapter.Action.New).putExtra("extra_auto_refresh", true));
		// The wait runs on the stream that is already open, with no new activity, so the post can
		// only have arrived through the refresh broadcast.
		post(tabs(stream).get(1), "Demo of our tracking app at 3 pm");

		final ScheduleDetailsActivity session = Robolectric.buildActivity(ScheduleDetailsActivity.class,
				ScheduleDetailsActivity.getIntent(dashboard.get(), "1121", false)).setup().get();
		SocialStreamPostActivity composer = Robolectric.buildActivity(SocialStreamPostActivity.class,
				StandInEvent.opens(session, () -> session.findViewById(R.id.img_right_2).performClick())).setup().get();
		String shared = ((EditText) composer.findViewById(R.id.et_msg)).getText().toString();
		assertTrue(shared, shared.contains("Partner roadmap"));
		composer.findViewById(R.id.btnSocialShareDone).performClick();
		StandInRule.waitFor("the post", composer::isFinishing);
		// Bob's HTTP post is manageFeed call 0, so the shared session is call 1; the text is sent
		// trimmed.
		assertEquals(shared.trim(), standIn.received("manageFeed").get(1).getString("feed")); // after Bob's
		post(tabs(openStream()).get(1), "Partner roadmap");
	}
}
