package com.ralnevel.android.eventedge.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueuedCallTest extends StandInEventBase {

	/**
	 * A DbException is rethrown unchecked so queued declares no checked exception and can serve
	 * inside a wait's condition.
	 */
	private static int queued() {
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM request_queue", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (DbException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aFavouriteMadeOfflineGoesOutWithTheSyncOnceOnline() throws Exception {
		dashboard = StandInEvent.dashboard(standIn, "1", null);
		ConnectivityManager connectivity = (ConnectivityManager) dashboard.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline step.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class,
				SpeakerDetailActivity.getIntent(dashboard.get(), 201)).setup().get();
		speaker.findViewById(R.id.tagFavorited).performClick();
		// Idling the main looper runs the work the click posted before the queue is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, queued());
		assertTrue(standIn.received("favorite").isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The thread is not joined: the waits below end once the favorite has arrived and then
		// once the queue is empty.
		new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)).start(); // the dashboard's timer
		StandInRule.waitFor("the app", () -> !standIn.received("favorite").isEmpty());
		JSONObject call = standIn.received("favorite").get(0);
		assertEquals("201", call.getString("row_id"));
		assertEquals(1, call.getInt("fav_sts"));
		assertEquals(EventEdgeApplication.DEVICE_KEY, call.getString("device_key"));
		StandInRule.waitFor("the app", () -> queued() == 0);
		assertEquals(0, queued());
	}
}
