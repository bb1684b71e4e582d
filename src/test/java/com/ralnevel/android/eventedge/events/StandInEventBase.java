package com.ralnevel.android.eventedge.events;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the base of the tests that enter an event on the backend stand-in. Starts the stand-in before each test and,
 * after it, ends the screens that StandInEvent.screen built, the dashboard (where the test opened one) and the stand-in.
 */
public abstract class StandInEventBase {

	protected BackendStandIn standIn;
	protected ActivityController<DashBoardActivity> dashboard;

	@Before
	public void startStandIn() throws Exception {
		standIn = StandInEvent.start();
	}

	@After
	public void stopStandIn() {
		StandInEvent.closeScreens();
		// Only tests that opened a dashboard set it.
		if (dashboard != null) {
			dashboard.pause().stop().destroy();
		}
		standIn.stop();
	}
}
