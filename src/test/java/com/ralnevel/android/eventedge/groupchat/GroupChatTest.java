/*
 * Covers group chat for event "2" with Ann signed in. It adds an admin topic, opens a topic's
 * stream, creates a group with member 202, posts in another group and opens that group's editor,
 * then checks that a topic without a title or a group without a name is refused. Each child screen
 * is started from the intent a click fires. Its result goes back through receiveResult, since
 * Robolectric does not return results itself. List rows are found by adapter item id, not by their
 * text.
 */
package com.ralnevel.android.eventedge.groupchat;

import static com.ralnevel.android.eventedge.events.StandInEvent.screen;
import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static com.ralnevel.android.eventedge.events.StandInEvent.waitToShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends StandInEventBase {

	/**
	 * Returns the intent that tapping the row with that item id fires.
	 */
	private static Intent tapRow(final Activity activity, final long id) throws Exception {
		return StandInEvent.opens(activity, () -> tapRowInPlace(activity, id));
	}

	/**
	 * Asserting the target class first makes a wrong click fail with the class names, not with a
	 * wrong screen.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return screen(type, intent);
	}

	/**
	 * Replaces the inherited dashboard with a fresh one for Ann, then opens the Group chat tile.
	 */
	private Activity groupChat() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		return open(GroupChatActivity.class, StandInEvent.opens(dashboard.get(), () -> StandInEvent.tapTile(dashboard.get(), "Group chat")));
	}

	@Test
	public void annAddsATopicCreatesAGroupWithBobAndPostsInAGroup() throws Exception {
		final Activity groupChat = groupChat();
		waitToShow(groupChat, "Logistics partners");
		// shown joins the screen's texts with "|", so the fragment is one row's title, description
		// and creator in order.
		assertTrue(shown(groupChat).contains("|Next year's Partner Day|Ideas for the programme|Created by the organizer|"));

		// add a topic on the admin tab
		Intent add = StandInEvent.opens(groupChat, () -> groupChat.findViewById(R.id.img_right_1).performClick());
		final Activity topic = open(AddAdminTopicActivity.class, add);
		((EditText) topic.findViewById(R.id.editTopicName)).setText("Cold chain");
		((EditText) topic.findViewById(R.id.editDesc)).setText("Chilled goods across borders");
		// img_right_1 saves the topic, and the form then finishes.
		topic.findViewById(R.id.img_right_1).performClick();
		StandInRule.waitFor("the app", topic::isFinishing);
		assertEquals("Cold chain", standIn.received("addTopic").get(0).getString("title"));
		// The form's result is handed back so the list reloads with the new topic.
		shadowOf(groupChat).receiveResult(add, shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
		waitToShow(groupChat, "Cold chain");
		assertTrue(shown(groupChat).contains("|Cold chain|Chilled goods across borders|Created by Ann Lee|"));

		// a topic opens its stream
		final Activity stream = open(SocialStreamActivity.class, tapRow(groupChat, 1511));
		waitToShow(stream, "Who ships to Norway?");
		assertTrue(shown(stream).contains("We do, weekly."));
		// A topic's stream loads with getSocialFeeds and group_type "T".
		assertEquals("T", standIn.received("getSocialFeeds").get(0).getString("group_type"));

		// my groups, and a new one with Bob
		((ViewPager) groupChat.findViewById(R.id.tabviewpager)).setCurrentItem(1);
		// The second tab lists Ann's groups, with "Buyers' table" among them.
		waitToShow(groupChat, "Buyers' table");
		add = StandInEvent.opens(groupChat, () -> groupChat.findViewById(R.id.img_right_1).performClick());
		final Activity group = open(AddUserGroupActivity.class, add);
		((EditText) group.findViewById(R.id.addGroupName)).setText("Stand 12 team");
		// The members button opens MemberListActivity to pick from.
		Intent pick = StandInEvent.opens(group, () -> group.findViewById(R.id.addGroupMembers).performClick());
		final Activity members = open(MemberListActivity.class, pick);
		// Each attempt lays out again until some list holds an item with id 202.
		StandInRule.waitFor("the members", () -> {
			StandInRule.layOut(members);
			return StandInEvent.listWith(members.getWindow().getDecorView(), 202) != null;
		});
		tapRowInPlace(members, 202);
		// img_right_1 confirms the picked members, and the form then receives them as a result.
		members.findViewById(R.id.img_right_1).performClick();
		shadowOf(group).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
		waitToShow(group, "Bob");
		group.findViewById(R.id.img_right_1).performClick();
		StandInRule.waitFor("the app", group::isFinishing);
		// The saved group is sent with addEditGroup, and its members field includes 202.
		JSONObject saved = standIn.received("addEditGroup").get(0);
		assertEquals("Stand 12 team", saved.getString("group_name"));
		assertTrue(saved.getString("members"), saved.getString("members").contains("202"));
		shadowOf(groupChat).receiveResult(add, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
		waitToShow(groupChat, "Stand 12 team");

		// post in a group
		final Activity chat = open(UserTopicDetailActivity.class, tapRow(groupChat, 1521));
		waitToShow(chat, "Meet at the coffee bar at ten?");
		final EditText message = (EditText) chat.findViewById(R.id.editComment);
		message.setText("On my way.");
		chat.findViewById(R.id.btnGo).performClick();
		// An emptied comment field shows that the post was sent.
		StandInRule.waitFor("the post", () -> message.getText().length() == 0);
		waitToShow(chat, "On my way.");
		JSONObject posted = standIn.received("manageFeed").get(0);
		assertEquals("1521", posted.getString("row_id"));
		// Posting in a group sends manageFeed with the group's row_id and group_type "G".
		assertEquals("G", posted.getString("group_type"));

		// Ann made this group: she may edit it, with its members as they are
		final Activity edit = open(AddUserGroupActivity.class,
				StandInEvent.opens(chat, () -> chat.findViewById(R.id.img_right_1).performClick()));
		// The editor opens filled with this group's own name, loaded with the group's id through
		// getGroupMembers.
		assertEquals("Lee and Stone", ((EditText) edit.findViewById(R.id.addGroupName)).getText().toString());
		waitToShow(edit, "Bob");
		assertEquals("1521", standIn.received("getGroupMembers").get(0).getString("group_id"));
	}

	/**
	 * For each position whose item id matches, it scrolls there, lays out and clicks the child at
	 * i minus the first visible position: item 12 with position 10 first on screen is child 2.
	 */
	private static void tapRowInPlace(Activity activity, long id) {
		StandInRule.layOut(activity);
		AdapterView<?> list = StandInEvent.listWith(activity.getWindow().getDecorView(), id);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				list.setSelection(i);
				StandInRule.layOut(activity);
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, id);
			}
		}
	}

	@Test
	public void aTopicWithoutTitleOrAGroupWithoutNameIsRefused() throws Exception {
		final Activity groupChat = groupChat();
		final Activity topic = open(AddAdminTopicActivity.class,
				StandInEvent.opens(groupChat, () -> groupChat.findViewById(R.id.img_right_1).performClick()));
		((EditText) topic.findViewById(R.id.editDesc)).setText("No title");
		topic.findViewById(R.id.img_right_1).performClick();
		// The topic form puts its error on the inputTopicName TextInputLayout, while the group
		// form puts it on the EditText itself.
		assertEquals(topic.getString(R.string.err_msg_admin_empty),
				String.valueOf(((android.support.design.widget.TextInputLayout) topic.findViewById(R.id.inputTopicName)).getError()));

		((ViewPager) groupChat.findViewById(R.id.tabviewpager)).setCurrentItem(1);
		final Activity group = open(AddUserGroupActivity.class,
				StandInEvent.opens(groupChat, () -> groupChat.findViewById(R.id.img_right_1).performClick()));
		group.findViewById(R.id.img_right_1).performClick();
		assertEquals(group.getString(R.string.err_msg_admin_empty), String.valueOf(((EditText) group.findViewById(R.id.addGroupName)).getError()));
		StandInRule.waitFor("the app", () -> true);
		// Neither refused save sends a request, and both forms stay open.
		assertTrue(standIn.received("addTopic").isEmpty() && standIn.received("addEditGroup").isEmpty());
		assertTrue(!topic.isFinishing() && !group.isFinishing());
	}
}
