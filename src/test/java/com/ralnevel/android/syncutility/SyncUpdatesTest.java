/*
 * Drives one run of SyncUpdates against the server object held in standIn. The server's query log
 * gains a new agenda session and a Portuguese language row, the stored language is switched to it,
 * and the sync runs on its own thread. Afterwards the test checks which calls the server received,
 * and that the schedule screen lists the new session next to a session title in Portuguese.
 */
package com.ralnevel.android.syncutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncUpdatesTest extends StandInEventBase {

	@Test
	public void theDashboardsSyncBringsASessionAddedOnTheServerInTheChosenLanguage() throws Exception {
		dashboard = StandInEvent.dashboard(standIn, "1", null);
		// Counts the profile syncs made so far, so the later check needs only an increase, not an
		// exact total.
		int profileSyncs = standIn.received("syncAllProfileInfo").size();

		standIn.addToQueryLog("1", "event_agendas", new JSONArray("[{agenda_id: 103, fk_event_id: 1, status: 'A',"
				+ " agenda_title: 'Breakfast briefing', start_time: '2035-06-10 08:00:00', end_time: '2035-06-10 08:45:00', is_private: 0, featured: 0}]"));
		standIn.addToQueryLog("1", "event_language_masters", new JSONArray("[{language_id: 2, name: 'Português', title: 'Português',"
				+ " code: 'pt', sort_order: 2, status: 'A'}]"));
		// Switches to language id 2 for event 1 before syncing; the Portuguese title asserted at
		// the end depends on this.
		CommonsDAO.clearDataForLanguageChange("2", "1");
		// what the dashboard's timer runs every 30 s
		final Thread timer = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true));
		timer.start();
		// The sync runs on a plain thread, so the test polls until the thread has ended before
		// checking what the server received.
		StandInRule.waitFor("the app", () -> !timer.isAlive());

		// Exactly two getUpdates requests are expected from this single run.
		assertEquals(2, standIn.received("getUpdates").size());
		assertTrue(standIn.received("syncAllProfileInfo").size() > profileSyncs);
		final ScheduleActivity agenda = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
		// The schedule may fill in after setup, so the test waits for the new title before reading
		// all the texts once.
		StandInRule.waitFor("the app", () -> StandInEvent.texts(agenda.getWindow().getDecorView()).contains("Breakfast briefing"));
		String texts = StandInEvent.texts(agenda.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Breakfast briefing") && texts.contains("Sessão de abertura"));
	}
}
