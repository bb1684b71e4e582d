/*
 * Tests chat between the signed-in app user (profile 201 at event 2) and a second attendee
 * (profile 202). The second attendee's side is played by calling the standIn server's JSON-RPC
 * endpoint directly through bob. Covers the recent list with unread counts and a reply, a chat
 * button that appears once a connection request is accepted, chat from a speaker linked to a
 * profile, and a message refused after the other side blocks. Sync jobs and background sends are
 * awaited with StandInRule.waitFor, and local state is read straight from the database through
 * value.
 */
package com.ralnevel.android.eventedge.chat;

import static com.ralnevel.android.eventedge.events.StandInEvent.screen;
import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.profiles.ProfileListActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInEventBase {

	/** What Bob's app (profile 202) sends to the server. */
	private JSONObject bob(String method, JSONObject params) throws Exception {
		// Posts a JSON-RPC 2.0 call, adding event 2 and profile 202 so the server takes it as the
		// second attendee; the result is read as a JSON object.
		return (JSONObject) JSONRPCClient.create(standIn.baseUrl() + "webservices/post/index.php", JSONRPCParams.Versions.VERSION_2)
				.call(method, params.put("event_id", "2").put("profile_id", "202"));
	}

	/** The conversation screen, once its loader has shown the messages (the send button needs them). */
	private Activity chat(Intent open) throws Exception {
		final Activity chat = screen(ChatConversationActivity.class, open);
		// The adapter appearing on the RecyclerView is the sign polled for.
		StandInRule.waitFor("the conversation", () -> ((RecyclerView) chat.findViewById(R.id.listView)).getAdapter() != null);
		return chat;
	}

	/** Ann opens the Chat tile; the chat sync brings the conversations (old ones read), then Bob's new message (unread). */
	private ListView recentListWithBob() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		StandInEvent.tapTile(dashboard.get(), "Chat");
		// The tile's screen is ready once the dashboard holds a view with the list id.
		StandInRule.waitFor("the app", () -> dashboard.get().findViewById(R.id.listView) != null);
		// Each runJob call runs one pass of the chat sync; the second pass is needed because the
		// first ran before the new message existed on the server.
		StandInEvent.runJob(SyncChatService.class, new Intent());
		bob("sendChat", new JSONObject().put("to_profile_id", "201").put("msg", "Are you at your stand?"));
		StandInEvent.runJob(SyncChatService.class, new Intent());
		StandInRule.waitFor("the app", () -> shown(dashboard.get()).contains("Are you at your stand?"));
		return (ListView) dashboard.get().findViewById(R.id.listView);
	}

	private static Intent tapRow(final Activity activity, final AdapterView<?> list, final long id) throws Exception {
		return StandInEvent.opens(activity, () -> {
			// Item ids here are profile ids, with -1 for the message board row; every position
			// with a matching id is clicked, and a missing id clicks nothing.
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemIdAtPosition(i) == id) {
					list.performItemClick(list.getChildAt(i), i, id);
				}
			}
		});
	}

	private static String status(String msg) {
		return value("SELECT status FROM chat_conversations WHERE msg = ?", msg);
	}

	private static String value(String sql, String... args) {
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
			// Returns null when no row matches, which the waits treat as not yet done.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (DbException e) {
			// Wrapped unchecked so value declares no exceptions and can run inside the waitFor
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void annSeesBobsMessageUnreadInTheRecentListAndRepliesToIt() throws Exception {
		ListView recent = recentListWithBob();
		String texts = shown(dashboard.get());
		// In the recent list a row's text is followed by its unread count, so 1 marks the new
		// message as unread.
		assertTrue(texts, texts.contains("Bob Stone|") && texts.contains("|Are you at your stand?|1|"));
		// the organisers' message board is one more row, with its latest message and its two unread ones
		assertTrue(texts, texts.contains("EventEdge|") && texts.contains("|Lunch is served in Hall B from 12:30.|2|"));

		Intent open = tapRow(dashboard.get(), recent, 202);
		assertEquals(ChatConversationActivity.class.getName(), open.getComponent().getClassName());
		final Activity chat = chat(open);
		StandInRule.waitFor("the app", () -> shown(chat).contains("Are you at your stand?"));
		assertTrue(shown(chat).contains("Likewise! Let's talk shipping."));
		((EditText) chat.findViewById(R.id.editComment)).setText("Yes, stand 12.");
		chat.findViewById(R.id.btnGo).performClick();
		// The wait needs both the server's sendChat call and the local row's status read.
		StandInRule.waitFor("the app", () -> !standIn.received("sendChat").isEmpty() && "read".equals(status("Yes, stand 12.")));
		// The newest call is taken, since the list can also hold the sendChat made through bob.
		JSONObject sent = standIn.received("sendChat").get(standIn.received("sendChat").size() - 1);
		assertEquals("201", sent.getString("profile_id"));
		assertEquals("202", sent.getString("to_profile_id"));
		assertTrue(shown(chat).contains("Yes, stand 12."));

		// Bob's next chat sync brings Ann's reply
		JSONArray bobs = bob("syncChatInfo", new JSONObject().put("modified", "2024-01-10 10:05:00")).getJSONArray("conversations");
		// The test expects the reply as the last conversation returned to the other side's sync.
		assertEquals("Yes, stand 12.", bobs.getJSONObject(bobs.length() - 1).getString("msg"));

		// Id -1 is the message board row, which opens the board list instead of a conversation.
		assertEquals(MsgBoardListActivity.class.getName(), tapRow(dashboard.get(), recent, -1).getComponent().getClassName());
	}

	private Activity bobsProfile(final Activity attendees) throws Exception {
		StandInRule.waitFor("the attendees", () -> {
			// The activity is laid out again on every poll, so rows added since the last try are
			// created and the list holding id 202 can be found.
			StandInRule.layOut(attendees);
			return StandInEvent.listWith(attendees.getWindow().getDecorView(), 202) != null;
		});
		Intent open = tapRow(attendees, StandInEvent.listWith(attendees.getWindow().getDecorView(), 202), 202);
		Activity profile = screen(ProfileDetailActivity.class, open);
		StandInRule.layOut(profile);
		return profile;
	}

	@Test
	public void onceBobAcceptsAnnsRequestHisProfileOpensTheChatWithHim() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		final Activity attendees = screen(ProfileListActivity.class,
				StandInEvent.opens(dashboard.get(), () -> StandInEvent.tapTile(dashboard.get(), "Partners")));
		Activity profile = bobsProfile(attendees);
		// Before any connection, the chat button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.btnlytChat).getVisibility());
		profile.findViewById(R.id.btnConnectRequest).performClick();
		StandInRule.waitFor("the request", () -> !standIn.received("connectionRequest").isEmpty());
		// The other attendee accepts with status C.
		bob("connectionReply", new JSONObject().put("my_profile_id", "202").put("friend_profile_id", "201").put("status", "C"));
		// SyncUpdates runs on its own thread right away instead of waiting for the timer; the wait
		// below reads the connection row it stores.
		new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)).start(); // the dashboard's timer
		StandInRule.waitFor("the sync", () -> "C".equals(value("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '202'")));

		// The profile is opened again so it reads the stored connection.
		final Activity connected = bobsProfile(attendees);
		StandInRule.waitFor("the chat button", () -> connected.findViewById(R.id.btnlytChat).getVisibility() == View.VISIBLE);
		Intent open = StandInEvent.opens(connected, () -> connected.findViewById(R.id.btnlytChat).performClick());
		assertEquals("202", open.getStringExtra("attendeeId"));
		final Activity chat = chat(open);
		assertTrue(shown(chat).contains("Bob Stone"));
		((EditText) chat.findViewById(R.id.editComment)).setText("Thanks for connecting!");
		chat.findViewById(R.id.btnGo).performClick();
		StandInRule.waitFor("the app", () -> "read".equals(status("Thanks for connecting!")));
		assertEquals("202", standIn.received("sendChat").get(0).getString("to_profile_id"));
	}

	@Test
	public void aSpeakerWithAProfileOpensTheChatWhereTheEventAllowsIt() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		// Waits until speaker row 1121 is linked to profile 1551 in acnt_profiles, which the
		// button and the intent below depend on.
		StandInRule.waitFor("the speaker's profile", () -> "1551".equals(value("SELECT profile_id FROM acnt_profiles WHERE row_id = '1121'")));
		final Activity speaker = screen(SpeakerDetailActivity.class, SpeakerDetailActivity.getIntent(dashboard.get(), 1121));
		assertEquals(View.VISIBLE, speaker.findViewById(R.id.btnChat).getVisibility());
		Intent open = StandInEvent.opens(speaker, () -> speaker.findViewById(R.id.btnChat).performClick());
		assertEquals("1551", open.getStringExtra("attendeeId"));
		assertTrue(shown(chat(open)).contains("Lena Vogt"));
	}

	@Test
	public void aMessageToAnAttendeeWhoBlockedChatIsRefused() throws Exception {
		ListView recent = recentListWithBob();
		// The second attendee sets block on permission 3 for profile 201 after the list has been
		// synced.
		bob("setPermission", new JSONObject().put("for_profile_id", "201").put("fk_permission_id", "3").put("block", 1));

		final Activity chat = chat(tapRow(dashboard.get(), recent, 202));
		((EditText) chat.findViewById(R.id.editComment)).setText("Hello?");
		chat.findViewById(R.id.btnGo).performClick();
		// The test expects the refused send to leave status N on the local row.
		StandInRule.waitFor("the app", () -> "N".equals(status("Hello?")));
		assertEquals("N", status("Hello?"));
		// The refused message must never reach the other side's sync.
		assertFalse(bob("syncChatInfo", new JSONObject().put("modified", "2024-01-10 10:05:00")).toString().contains("Hello?"));
	}
}
