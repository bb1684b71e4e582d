package com.ralnevel.android.eventedge.gamification;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.events.StandInEvent;

import org.robolectric.Robolectric;

/** Test helper of the points and teams tests: taps on tiles, list rows and texts as a user does. */
class PointsScreens {

	/** Taps the dashboard tile of that title and returns the intent of the screen it opens (null when it opens inside). */
	static Intent tapTile(Activity dashboard, String title) throws Exception {
		// The Teams tile shows its list inside the dashboard, so it is tapped in place and gives
		// no intent back; every other title goes through tile, which returns the intent it starts.
		if (!title.equals("Teams")) {
			return StandInEvent.tile(dashboard, title);
		}
		StandInEvent.tapTile(dashboard, title);
		return null;
	}

	/** Starts the screen that the intent names. */
	static Activity start(Intent intent) throws Exception {
		// The class named by the intent must be an Activity, or asSubclass throws; setup runs the
		// screen through create, start and resume.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Taps the list row that shows the text. */
	static void tapRow(Activity screen, String text) {
		TextView label = StandInEvent.withText(screen.getWindow().getDecorView(), text);
		assertNotNull(text, label);
		View row = label;
		// Climbs from the label up to the direct child of the ListView, because getPositionForView
		// and performItemClick need that row and not a view inside it.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
