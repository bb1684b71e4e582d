/*
 * Drives the About area of event 1, starting from the dashboard. It covers the sponsor list by
 * level, each sponsor's dialog (whose contacts start web, dial or mail intents), the About
 * sections with their icons, and the Help form that posts to the server. dashboard and standIn
 * come from StandInEventBase, and standIn.received lists the parameters each server method was
 * called with. Robolectric starts no activities, so the tests capture the intent a tap starts and
 * build the next screen from it.
 */
package com.ralnevel.android.eventedge.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutSponsorsActivityTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// setup() takes the dashboard through create, start and resume before each test.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	/** Taps the sponsor and then the contact of the dialog that shows; returns the intent the contact opens. */
	private static Intent contact(final AboutSponsorsActivity sponsors, String sponsor, final String contact) throws Exception {
		assertTrue(StandInEvent.tap(sponsors.getWindow().getDecorView(), sponsor));
		// The dialog fragment is added after the tap, so the helper waits until the fragment
		// manager finds it by its tag.
		StandInRule.waitFor("the sponsor", () -> sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG) != null);
		// The dialog has its own window, so the contact is searched from that window's decor view,
		// not the activity's.
		final View dialog = ((DialogFragment) sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG))
				.getDialog().getWindow().getDecorView();
		// Returns the intent started by tapping the contact text.
		return StandInEvent.opens(sponsors, () -> assertTrue(StandInEvent.tap(dialog, contact)));
	}

	@Test
	public void theSponsorsShowByLevelAndOneOpensCallMailAndWeb() throws Exception {
		AboutSponsorsActivity sponsors = StandInEvent.openTile(dashboard.get(), "Sponsors", AboutSponsorsActivity.class);
		// texts joins the visible texts with |, and the assertion below relies on that order
		// following the screen.
		String texts = StandInEvent.texts(sponsors.getWindow().getDecorView());
		// each level's header shows with its first sponsor
		assertTrue(texts, texts.indexOf("Porto Lab|Labs partner|Gold|") < texts.indexOf("Tejo Data|Data partner|Silver|")
				&& texts.indexOf("Tejo Data|Data partner|Silver|") < texts.indexOf("Oceano Cloud|Hosting partner|Others|"));

		// Each contact call taps the sponsor again and uses the dialog found by tag; a web address
		// opens the in-app web view with the address in extra_url.
		Intent web = contact(sponsors, "Porto Lab", "https://portolab.example.com");
		assertEquals(WebViewActivityNew.class.getName(), web.getComponent().getClassName());
		assertEquals("https://portolab.example.com", web.getStringExtra("extra_url"));
		Intent call = contact(sponsors, "Porto Lab", "+351210000000");
		// A phone number becomes ACTION_DIAL with a tel: URI; an email address becomes
		// ACTION_SEND, with the address first in its EXTRA_EMAIL array.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+351210000000", call.getDataString());
		Intent mail = contact(sponsors, "Porto Lab", "hello@portolab.example.com");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("hello@portolab.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A sponsor with no contact details shows the noinfo toast instead of a dialog.
		assertTrue(StandInEvent.tap(sponsors.getWindow().getDecorView(), "Oceano Cloud"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noinfo), ShadowToast.getTextOfLatestToast());
	}

	private HelpActivity help(final AboutActivity about) throws Exception {
		Intent intent = StandInEvent.opens(about, () -> assertTrue(StandInEvent.tap(about.getWindow().getDecorView(), "Help")));
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		// The captured Help intent is built into a running activity, with name and email filled
		// in; callers supply the description.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		((EditText) help.findViewById(R.id.editName)).setText("Rita Sousa");
		((EditText) help.findViewById(R.id.editEmail)).setText("rita@example.com");
		return help;
	}

	@Test
	public void aboutShowsTheSectionsWithTheirIconsAndHelpReachesTheDesk() throws Exception {
		final AboutActivity about = StandInEvent.openTile(dashboard.get(), "About", AboutActivity.class);
		String texts = StandInEvent.texts(about.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Venue|") && texts.contains("Wi-Fi|") && texts.contains("Sponsors|") && texts.contains("Help|"));
		// The About list is the middle content's first child, and its row 0 is the venue.
		final ListView list = (ListView) about.getMiddleContent().getChildAt(0);
		// the venue's icon, from the stand-in's files
		final ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.iv_sponserLogo);
		// Icons load in the background; the wait ends once the venue icon is a bitmap 16 pixels
		// wide, the width the test expects of the served icon.
		StandInRule.waitFor("the icons", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() != null && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 16);

		Intent venue = StandInEvent.opens(about, () -> assertTrue(StandInEvent.tap(about.getWindow().getDecorView(), "Venue")));
		assertEquals(WebViewActivityNew.class.getName(), venue.getComponent().getClassName());
		// The venue opens as HTML in the web view rather than as a URL.
		assertTrue(venue.getStringExtra("extra_html").contains("Centro de Congressos"));
		Intent sponsors = StandInEvent.opens(about, () -> assertTrue(StandInEvent.tap(about.getWindow().getDecorView(), "Sponsors")));
		assertEquals(AboutSponsorsActivity.class.getName(), sponsors.getComponent().getClassName());

		final HelpActivity help = help(about);
		((EditText) help.findViewById(R.id.editDescription)).setText("The Wi-Fi drops in hall 2.");
		help.findViewById(R.id.buttonSubmit).performClick();
		// The test expects submitting to finish the activity after the postHelp call; the recorded
		// call carries message, email and name as separate parameters.
		StandInRule.waitFor("the help desk", help::isFinishing);
		JSONObject call = standIn.received("postHelp").get(0);
		assertEquals("The Wi-Fi drops in hall 2.", call.getString("message"));
		assertEquals("rita@example.com", call.getString("email"));
		assertEquals("Rita Sousa", call.getString("name"));
	}

	@Test
	public void helpRefusesAnEmptyMessage() throws Exception {
		HelpActivity help = help(StandInEvent.openTile(dashboard.get(), "About", AboutActivity.class));
		help.findViewById(R.id.buttonSubmit).performClick();
		// Runs any work posted to the main looper, then checks that the empty description set its
		// error and that no postHelp call arrived.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(help.getString(R.string.err_desc_empty), ((TextInputLayout) help.findViewById(R.id.inputDescription)).getError());
		assertTrue(standIn.received("postHelp").isEmpty());
	}
}
