package com.ralnevel.android.eventedge.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.backend.BackendStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Test helper: the backend stand-in as the app's server (base-URL setting), and entering an event as a user does. */
public class StandInEvent {

	/**
	 * Controllers that screen built, so closeScreens can destroy them. The list is static, so
	 * screens a test leaves open stay until closeScreens runs.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	public static BackendStandIn start() throws Exception {
		BackendStandIn standIn = StandInRule.startStandIn();
		// JobIntentService keeps the JobScheduler of the first test's application: forget it
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
		return standIn;
	}

	public static Intent enter(String eventId) throws Exception {
		return enter(null, eventId, null);
	}

	public static Intent enter(BackendStandIn standIn, final String eventId, String email) throws Exception {
		return enter(standIn, eventId, email, null);
	}

	/**
	 * Taps the event on the event list, logs in with e-mail and the PIN mailed by the stand-in where the event asks for it,
	 * runs beforeDownload (if any) and the work the app enqueues and returns the intent of the screen it opens
	 * (null when the event list closes instead).
	 */
	public static Intent enter(BackendStandIn standIn, final String eventId, String email, Runnable beforeDownload) throws Exception {
		final ActivityController<EventListActivity> list = Robolectric.buildActivity(EventListActivity.class).setup();
		// List item ids are the event ids, so the id must parse as a long; anything else throws
		// NumberFormatException.
		final long id = Long.parseLong(eventId);
		final ListView[] found = new ListView[1];
		// The assignment keeps the list that was found, so it need not be searched again.
		StandInRule.waitFor("the app", () -> (found[0] = eventList(list.get().getWindow().getDecorView(), id)) != null);
		assertNotNull("event " + eventId + " not listed", found[0]);
		// Rows come from the adapter, so a row off screen is clicked too, and every row of that id
		// is clicked, not only the first.
		for (int i = 0; i < found[0].getCount(); i++) {
			if (found[0].getItemIdAtPosition(i) == id) {
				found[0].performItemClick(found[0].getAdapter().getView(i, null, found[0]), i, id);
			}
		}
		if (email != null) {
			logIn(list, standIn, email);
		}
		// Drops the starts made so far, the log-in's among them, so the intent returned at the end
		// is the screen opened after the download.
		shadowOf(list.get()).clearNextStartedActivities();
		final JobScheduler jobs = (JobScheduler) list.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// A pending job shows that the tap, and the log-in where there was one, were accepted.
		StandInRule.waitFor("the app", () -> !jobs.getAllPendingJobs().isEmpty());
		assertFalse("no first download enqueued", jobs.getAllPendingJobs().isEmpty());
		String service = jobs.getAllPendingJobs().get(0).getService().getClassName();
		jobs.cancelAll();
		if (beforeDownload != null) {
			beforeDownload.run();
		}
		// Only the first pending job's service runs, with the event id as "eventID".
		runJob(Class.forName(service).asSubclass(JobIntentService.class), new Intent().putExtra("eventID", eventId));
		// Either a screen starts or the list closes; in the latter case getNextStartedActivity
		// returns null.
		StandInRule.waitFor("the app", () -> shadowOf(list.get()).peekNextStartedActivity() != null || list.get().isFinishing());
		return shadowOf(list.get()).getNextStartedActivity();
	}

	/** Does what the user does on the screen and returns the intent of the screen that opens then. */
	public static Intent opens(final Activity from, Runnable action) throws Exception {
		shadowOf(from).clearNextStartedActivities();
		action.run();
		StandInRule.waitFor("the app", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Enters the event as enter does and starts the dashboard it opens, once the dashboard's first sync has ended. */
	public static ActivityController<DashBoardActivity> dashboard(final BackendStandIn standIn, String eventId, String email)
			throws Exception {
		// The count from before entering tells the dashboard's own sync apart from earlier
		// getUpdates calls.
		final int syncs = standIn.received("getUpdates").size();
		ActivityController<DashBoardActivity> dashboard = Robolectric.buildActivity(DashBoardActivity.class,
				enter(standIn, eventId, email)).setup();
		final View progress = dashboard.get().findViewById(R.id.topProgressBar);
		// Done once a new getUpdates call has arrived and the top progress bar is hidden again.
		StandInRule.waitFor("the sync", () -> standIn.received("getUpdates").size() > syncs && progress.getVisibility() != View.VISIBLE);
		return dashboard;
	}

	/** Builds the screen as the system does; closeScreens ends it (stopping its timers). */
	public static <T extends Activity> T screen(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Ends the screens that screen built (a test's last step). */
	public static void closeScreens() {
		for (ActivityController<?> screen : screens) {
			// The full pause, stop, destroy sequence is what stops the screens' timers.
			screen.pause().stop().destroy();
		}
		screens.clear();
	}

	/** Taps the dashboard tile of the given title and returns the intent of the screen it opens. */
	public static Intent tile(final Activity dashboard, final String title) throws Exception {
		return opens(dashboard, () -> tapTile(dashboard, title));
	}

	/** The texts of each row of the list (made by its adapter, on screen or not), a line a row, joined by "|". */
	public static String rows(AdapterView<?> list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with no view to reuse builds every row fresh, so rows off screen are
			// included.
			rows.append(shownTexts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return rows.toString();
	}

	/** Taps the row of the list that shows the text. */
	public static void tap(AdapterView<?> list, String text) {
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			// The first row that contains the text wins, and a part of a row's text counts as a
			// match.
			if (rows[i].contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows(list));
	}

	private static String shownTexts(View view) {
		StringBuilder texts = new StringBuilder();
		// Checks the view's own visibility, not isShown, because rows built by getView have no
		// parent. A hidden view adds nothing and hides its children.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	private static void logIn(ActivityController<EventListActivity> list, final BackendStandIn standIn, final String email)
			throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		((EditText) login.findViewById(R.id.edtPreRegEmail)).setText(email);
		// Counting the outbox first makes the wait below see this log-in's mail.
		final int mails = standIn.outbox().size();
		login.findViewById(R.id.buttonVerify).performClick();
		// the PIN of this log-in (a user who logs in again gets a new one)
		StandInRule.waitFor("the app", () -> standIn.outbox().size() > mails && standIn.lastPin(email) != null);
		int[] digits = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
		// Four PIN fields, one character each; a PIN shorter than four characters throws
		// StringIndexOutOfBoundsException.
		for (int i = 0; i < 4; i++) {
			((EditText) login.findViewById(digits[i])).setText(standIn.lastPin(email).substring(i, i + 1));
		}
		login.findViewById(R.id.buttonConfirm).performClick();
		StandInRule.waitFor("the app", login::isFinishing);
		// The log-in's result is handed back by hand, as the system would when the login screen
		// finishes.
		shadowOf(list.get()).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** What the system does with an enqueued JobIntentService work item: onHandleWork on a worker thread. */
	public static void runJob(Class<? extends JobIntentService> type, final Intent work) throws Exception {
		// Only create runs, not onStartCommand, so the work is handed to onHandleWork directly.
		final JobIntentService service = Robolectric.buildService(type).create().get();
		// getDeclaredMethod finds only a method the class itself declares; a service that inherits
		// onHandleWork throws NoSuchMethodException.
		final Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		final Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, work);
			} catch (Exception e) {
				// This ends only the worker thread; the wait below still sees it finish.
				throw new RuntimeException(e);
			}
		});
		worker.start();
		StandInRule.waitFor("the app", () -> !worker.isAlive());
	}

	/** The list in the view tree that holds the row of that id (the event list's, for one), or null. */
	public static ListView eventList(View view, long eventId) {
		// Rows are matched through the adapter's count, so a row not laid out still matches.
		return (ListView) find(view, v -> v instanceof ListView && holds((ListView) v, eventId));
	}

	/** The shown list of the view tree that holds the row of that id, or null. */
	public static AdapterView<?> listWith(View view, long id) {
		// isShown leaves out lists on hidden pages.
		return (AdapterView<?>) find(view, v -> v.isShown() && v instanceof AdapterView && holds((AdapterView<?>) v, id));
	}

	private static boolean holds(AdapterView<?> list, long id) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				return true;
			}
		}
		return false;
	}

	/** Taps the dashboard tile of the given title, as the user does. */
	public static void tapTile(Activity dashboard, String title) {
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGrid);
		for (int i = 0; i < grid.getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((TextView) tile.findViewById(R.id.dashboardTitle)).getText().toString().equals(title)) {
				grid.performItemClick(tile, i, grid.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** The texts the screen shows, laid out, joined by "|". */
	public static String shown(Activity screen) {
		StandInRule.layOut(screen);
		return texts(screen.getWindow().getDecorView());
	}

	/** Waits until the screen shows the text. */
	public static void waitToShow(final Activity screen, final String text) throws Exception {
		StandInRule.waitFor(text + " on " + screen.getClass().getSimpleName(), () -> shown(screen).contains(text));
	}

	/** The first view of the tree that is wanted, or null. */
	public static View find(View view, Predicate<View> wanted) {
		// Depth first, a view before its children, so the outermost match wins.
		if (wanted.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown view (a row, a button) whose text is exactly that, or null. */
	public static TextView withText(View view, String text) {
		return (TextView) find(view, v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** The texts shown in the view tree, joined by "|". */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		// isShown needs the view attached and every parent visible, so this is for laid-out
		// screens, not for rows from getView.
		if (view.isShown() && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** Taps what shows the text: the view, its nearest clickable parent or its list row; false where nothing shows it. */
	public static boolean tap(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			// Climbs to the nearest clickable parent. A list row is clicked as an item at its
			// position instead, because rows do not take clicks themselves.
			while (!view.isClickable() && view.getParent() instanceof View) {
				if (view.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) view.getParent();
					int position = list.getPositionForView(view);
					return list.performItemClick(view, position, list.getItemIdAtPosition(position));
				}
				view = (View) view.getParent();
			}
			// Where no parent is clickable, the top view is clicked; performClick returns false
			// when it has no listener.
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Taps the dashboard's tile of that title and starts (laid out) the screen it opens, which must be of that class. */
	public static <T extends Activity> T openTile(Activity dashboard, String title, Class<T> screen) throws Exception {
		Intent intent = tile(dashboard, title);
		// Fails when the tile opens another screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		StandInRule.layOut(activity);
		return activity;
	}
}
