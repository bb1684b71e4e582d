package com.ralnevel.android.eventedge.gamification;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.mic2015.R;

import org.robolectric.Robolectric;

/** Test helper of the points and teams tests: taps on tiles, list rows and texts as a user does. */
class PointsScreens {

	/** Taps the dashboard tile of that title and returns the intent of the screen it opens (null when it opens inside). */
	static Intent tapTile(Activity dashboard, String title) throws Exception {
		if (!title.equals("Teams")) {
			return StandInEvent.tile(dashboard, title);
		}
		StandInEvent.tapTile(dashboard, title);
		return null;
	}

	/** Starts the screen that the intent names. */
	static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Waits until the screen shows the text. */
	static void waitForText(final Activity screen, final String text) throws Exception {
		StandInRule.waitFor(text + " on " + screen.getClass().getSimpleName(), () -> {
			StandInRule.layOut(screen);
			return StandInEvent.texts(screen.getWindow().getDecorView()).contains(text);
		});
	}

	/** The shown view (a row, a button) whose text is exactly that. */
	static TextView withText(View root, String text) {
		if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows the text. */
	static void tapRow(Activity screen, String text) {
		TextView label = withText(screen.getWindow().getDecorView(), text);
		assertNotNull(text, label);
		View row = label;
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The first view of that type in the tree. */
	static <T> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
