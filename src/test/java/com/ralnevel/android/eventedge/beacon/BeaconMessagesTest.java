/*
 * Checks what one beacon message does in an app signed in to event 2. Broadcast locally as the
 * scanner would send it, the message must show in a dialog, be stored in event_chat_messages with
 * status A, and be reported to the server through notifyBeacon.
 */
package com.ralnevel.android.eventedge.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconMessagesTest extends StandInEventBase {

	@Test
	public void aBeaconsMessageShowsOnTheScreenInFrontLandsOnTheMessageBoardAndReachesTheServer() throws Exception {
		DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class,
				StandInEvent.enter(standIn, "2", "ann@example.com")).setup().get();

		// what the beacon scanner broadcasts when the phone comes near the demo wall's beacon
		LocalBroadcastManager.getInstance(dashboard).sendBroadcast(new Intent(BeaconBroadcastReceiver.ACTION_BEACON_MESSAGE)
				.putExtra("message_id", "1803").putExtra("connection_id", "1811")
				.putExtra("message", "You are at the demo wall: ask for a headset."));

		// The dialog shows after the broadcast is handled, so the test waits for the latest dialog
		// to be showing.
		StandInRule.waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		String shown = StandInEvent.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("Beacon messages|") && shown.contains("You are at the demo wall: ask for a headset."));
		// 1803 is the broadcast's message_id, which keys the row checked here.
		Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT status FROM event_chat_messages WHERE message_id = 1803", null);
		cursor.moveToFirst();
		assertEquals("A", cursor.getString(0));
		cursor.close();
		// The report is sent in the background; it carries the broadcast's connection_id and 201,
		// the profile id the app sends for the signed-in user.
		StandInRule.waitFor("the server", () -> !standIn.received("notifyBeacon").isEmpty());
		assertEquals("1811", standIn.received("notifyBeacon").get(0).optString("connection_id"));
		assertEquals("201", standIn.received("notifyBeacon").get(0).optString("profile_id"));
	}
}
