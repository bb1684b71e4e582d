/*
 * Drives the documents list in Robolectric against the backend that standIn serves. Each test
 * starts from a dashboard entered for event "1" and the list built from its Documents tile, waits
 * for the rows, and checks where a tap leads. The first test follows one download through the
 * progress dialog, the viewer, two ways of sharing and a second opening with the backend stopped.
 * The second checks a download that fails, and the third opens a document from a session page.
 * downloads() counts the rows in material_downloads, so each test can check how often a file was
 * stored.
 */
package com.ralnevel.android.eventedge.materials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.storage.DatabaseUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest extends StandInEventBase {

	/**
	 * The list screen built in start(); every test taps rows in it or reads what it started.
	 */
	private MaterialListActivity documents;
	/**
	 * The plain AdapterView wrapped by the sticky-header list; taps and long presses are sent to
	 * it, not to the wrapper.
	 */
	private AdapterView<?> list;

	@Before
	public void start() throws Exception {
		// The controller is kept in the inherited dashboard field because the session test builds
		// its intent from dashboard.get().
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		// The list is built from the intent of the running dashboard's Documents tile, not from a
		// hand-made intent.
		documents = Robolectric.buildActivity(MaterialListActivity.class, StandInEvent.tile(dashboard.get(), "Documents")).setup().get();
		list = ((StickyListHeadersListView) documents.findViewById(R.id.listview)).getWrappedList();
		// Rows load off the test thread; waiting for a known title keeps each test from reading an
		// empty list.
		StandInRule.waitFor("the documents", () -> StandInEvent.rows(list).contains("Workshop slides"));
	}

	/**
	 * Reads the single COUNT(*) value: moveToFirst must come before getInt, and try-with-resources
	 * closes the cursor on every path.
	 */
	private static int downloads() throws Exception {
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM material_downloads", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	/**
	 * Taps the titled row, fails unless the started intent targets PDFActivity, then builds the
	 * viewer from that same intent.
	 */
	private PDFActivity open(String title) throws Exception {
		Intent intent = StandInEvent.opens(documents, () -> StandInEvent.tap(list, title));
		assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
		PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
		StandInRule.layOut(pdf);
		return pdf;
	}

	@Test
	public void aDocumentIsDownloadedOpenedSharedAndOpenedAgainWithoutDownloading() throws Exception {
		// start() only waited for Workshop slides, so this row is checked separately before it is
		// tapped.
		assertTrue(StandInEvent.rows(list).contains("Venue guide"));
		PDFActivity pdf = open("Venue guide");
		// the download's progress dialog went from "opening" to "downloading" at 100 %, then closed
		Dialog progress = ShadowDialog.getLatestDialog();
		// The closed dialog stays readable, so its determinate bar still holds the final 100.
		assertFalse(progress.isShowing());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressDeterminate)).getProgress());
		// Exactly one row after the first opening; the second opening below must not add another.
		assertEquals(1, downloads());
		// the viewer shows the file as downloaded (PdfRenderer has no native part under Robolectric: no page is drawn)
		byte[] served = Files.readAllBytes(Paths.get("stubs/backend-data/files/uploads/materials/venue-guide.pdf"));
		// The viewer receives the local copy through the filePath extra; comparing bytes with the
		// served file checks the whole download, not just its size.
		assertArrayEquals(served, Files.readAllBytes(Paths.get(pdf.getIntent().getStringExtra("filePath"))));
		assertEquals("Venue guide", pdf.getIntent().getStringExtra("extra_title"));

		// img_right_2 in the viewer starts sharing; what starts is a chooser wrapping the
		// ACTION_SEND intent in EXTRA_INTENT.
		pdf.findViewById(R.id.img_right_2).performClick();
		Intent chooser = shadowOf(pdf).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The share carries a content URI rather than a path; reading it back through the resolver
		// proves the provider hands out the same bytes.
		assertEquals("content", shared.getScheme());
		InputStream in = pdf.getContentResolver().openInputStream(shared);
		assertArrayEquals(served, in.readAllBytes());
		// a long press on the list's row shares the downloaded file too
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		documents.onContextItemSelected(new RoboMenuItem(1));
		send = shadowOf(documents).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(served, documents.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());

		// With the backend stopped, the second opening can only work from the stored file: same
		// filePath, and still one download row.
		standIn.stop();
		PDFActivity again = open("Venue guide");
		assertEquals(pdf.getIntent().getStringExtra("filePath"), again.getIntent().getStringExtra("filePath"));
		assertEquals(1, downloads());
	}

	@Test
	public void aDocumentTheServerDoesNotHaveShowsTheFailureAndOpensNothing() throws Exception {
		// Only a toast ends this download, so waiting for any toast marks its end.
		StandInEvent.tap(list, "Workshop slides");
		StandInRule.waitFor("the download", () -> ShadowToast.getLatestToast() != null);
		// The failure shows the no-internet message; no viewer is started and no download row is
		// written.
		assertEquals(documents.getString(R.string.err_msg_no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(documents).getNextStartedActivity());
		assertEquals(0, downloads());
	}

	@Test
	public void aDocumentConnectedToASessionOpensFromTheSessionPage() throws Exception {
		// The session page is built straight from ScheduleDetailsActivity.getIntent for session
		// "101", with the dashboard as context.
		ScheduleDetailsActivity session = Robolectric.buildActivity(ScheduleDetailsActivity.class,
				ScheduleDetailsActivity.getIntent(dashboard.get(), "101", false)).setup().get();
		String texts = StandInEvent.texts(session.getWindow().getDecorView());
		// A trailing "|" makes each check match a whole label rather than a prefix; the joined
		// texts are the failure message.
		assertTrue(texts, texts.contains("Venue guide|") && texts.contains("Documents|"));
		Intent intent = StandInEvent.opens(session, () -> StandInEvent.tap(session.getWindow().getDecorView(), "Venue guide"));
		assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Venue guide", intent.getStringExtra("extra_title"));
		// Opening from the session page stores a download too: the count is 1 although no viewer
		// is built here.
		assertEquals(1, downloads());
	}
}
