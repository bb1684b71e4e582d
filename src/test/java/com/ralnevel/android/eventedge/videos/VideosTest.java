/*
 * Checks the Videos module of event 1. The list and the cover flow load from standIn, and a
 * featured video in the cover flow plays directly. A list video with two parts first shows a
 * dialog for picking a part. plays ties each choice to the web screen it opens and the address
 * that screen loads.
 */
package com.ralnevel.android.eventedge.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class VideosTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// Every test starts on event 1's dashboard, because the tile intent is taken from it.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	/** Opens the web screen the intent asks for and returns the address its web view loads. */
	private static String plays(Intent intent) {
		// Fails early if the intent targets any screen other than WebViewActivityNew.
		assertEquals(WebViewActivityNew.class.getName(), intent.getComponent().getClassName());
		WebViewActivityNew web = Robolectric.buildActivity(WebViewActivityNew.class, intent).setup().get();
		// The web view's shadow records the last URL passed to it, which is the address that
		// plays.
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void aVideoIsPickedFromTheCoverFlowOrTheListAndItsPartPlays() throws Exception {
		final VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class,
				StandInEvent.tile(dashboard.get(), "Videos")).setup().get();
		StandInRule.layOut(videos);
		final AdapterView<?> list = ((StickyListHeadersListView) videos.findViewById(R.id.listView)).getWrappedList();
		// The list fills asynchronously, so once one title shows, the other titles are checked
		// directly.
		StandInRule.waitFor("the videos", () -> StandInEvent.rows(list).contains("Panel highlights"));
		assertTrue(StandInEvent.rows(list).contains("Opening keynote"));
		// Video addresses are expected over https even though standIn's base uses http, so the
		// base is rewritten for the comparisons.
		String base = standIn.baseUrl().replace("http://", "https://");

		// the cover flow shows both featured videos with their screens from the stand-in; one part plays at once
		ViewPager coverFlow = (ViewPager) videos.findViewById(R.id.view_pager);
		// The pager must have exactly two pages, one per featured video.
		assertEquals(2, coverFlow.getAdapter().getCount());
		// Cover-flow buttons are tagged with their image URL, which lets the test pick the panel
		// video's button; its image loads asynchronously.
		final ImageButton panel = (ImageButton) coverFlow.findViewWithTag(standIn.baseUrl() + "images/videos/panel.png");
		StandInRule.waitFor("the screen", () -> panel.getDrawable() != null);
		// A one-part video opens the web screen at once, with no part dialog.
		assertEquals(base + "videos/panel.html", plays(StandInEvent.opens(videos, panel::performClick)));

		// two parts: the user picks one
		StandInEvent.tap(list, "Opening keynote");
		StandInRule.waitFor("the parts", () -> videos.getSupportFragmentManager().findFragmentByTag(VideoPartsFragmentDialog.TAG) != null);
		ListView parts = (ListView) videos.getSupportFragmentManager().findFragmentByTag(VideoPartsFragmentDialog.TAG)
				.getView().findViewById(R.id.listview);
		// Both parts must be listed in order with their titles.
		assertEquals("Part 1|Welcome|\nPart 2|The road ahead|\n", StandInEvent.rows(parts));
		// Tapping the second part plays that part's own page, keynote-2, rather than the video's
		// first part.
		assertEquals(base + "videos/keynote-2.html", plays(StandInEvent.opens(videos, () -> StandInEvent.tap(parts, "The road ahead"))));
	}
}
