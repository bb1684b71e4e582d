/*
 * Follows one user of event "2" through the message board. The organisers' messages are awaited
 * first in the database, then on screen. A post is written in the social stream's composer, its
 * result is handed back to the board, and the request that reaches standIn is checked. A sync run
 * by hand then brings the post back into the database and onto a freshly opened board. Every wait
 * polls, because loading, sending and syncing happen off the test thread.
 */
package com.ralnevel.android.eventedge.messageboard;

import static com.ralnevel.android.eventedge.events.StandInEvent.screen;
import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgBoardTest extends StandInEventBase {

	/**
	 * Reads one value from a query such as SELECT COUNT(*); the checked DbException is rethrown
	 * unchecked so callers need not declare it.
	 */
	static int count(String sql) {
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (DbException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Taps the board's tile, fails unless the board is what starts, then builds it with screen()
	 * from that same intent.
	 */
	private Activity openBoard() throws Exception {
		Intent intent = StandInEvent.opens(dashboard.get(), () -> StandInEvent.tapTile(dashboard.get(), "Message board"));
		assertEquals(MsgBoardListActivity.class.getName(), intent.getComponent().getClassName());
		return screen(MsgBoardListActivity.class, intent);
	}

	@Test
	public void annReadsTheOrganisersMessagesAndHerPostShowsAfterTheNextSync() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		// The board is opened only once messages 1501 and 1502 are both stored, so its first load
		// already holds them.
		StandInRule.waitFor("the board's messages", () -> count("SELECT COUNT(*) FROM event_chat_messages WHERE message_id IN (1501, 1502)") == 2);
		final Activity board = openBoard();
		StandInRule.waitFor("the app", () -> shown(board).contains("Lunch is served in Hall B from 12:30."));
		assertTrue(shown(board).contains("Welcome to Partner Day! Badges are at the front desk."));

		// the setting user_post_message gives the board a "new" button: the social stream's composer
		Intent compose = StandInEvent.opens(board, () -> board.findViewById(R.id.img_right_1).performClick());
		final Activity post = screen(SocialStreamPostActivity.class, compose);
		((EditText) post.findViewById(R.id.et_msg)).setText("Lee Partners is at stand 12.");
		post.findViewById(R.id.btnSocialShareDone).performClick();
		StandInRule.waitFor("the app", post::isFinishing);
		// The composer was built by hand, so its result never reaches the board by itself;
		// receiveResult delivers it as onActivityResult would.
		shadowOf(board).receiveResult(compose, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		StandInRule.waitFor("the app", () -> !standIn.received("postMessage").isEmpty());
		JSONObject sent = standIn.received("postMessage").get(0);
		// The nick name was never typed on this screen; it is sent along with the message.
		assertEquals("Lee Partners is at stand 12.", sent.getString("message_text"));
		assertEquals("Ann", sent.getString("nick_name"));

		// One SyncUpdates pass runs on a new thread now, instead of waiting for the dashboard's
		// timer.
		new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)).start(); // the dashboard's timer
		StandInRule.waitFor("the sync", () -> count("SELECT COUNT(*) FROM event_chat_messages WHERE message_text = 'Lee Partners is at stand 12.'") == 1);
		// A new board instance reads the list again after the sync has stored the post.
		final Activity again = openBoard();
		StandInRule.waitFor("the app", () -> shown(again).contains("Lee Partners is at stand 12."));
		assertTrue(shown(again).contains("Ann|"));
	}
}
