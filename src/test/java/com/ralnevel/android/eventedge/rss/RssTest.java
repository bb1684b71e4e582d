/*
 * Checks the News tile of event "1": the feed list, a feed's items, opening an item's link in
 * WebViewActivityNew, and the error view when a feed cannot be fetched. start opens the dashboard
 * and the news screen, then waits until both feeds are listed. list() looks up the fragment
 * currently held in R.id.rsslistcontent on every call, so it follows the switch from the feed list
 * to a feed's items.
 */
package com.ralnevel.android.eventedge.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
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

@RunWith(RobolectricTestRunner.class)
public class RssTest extends StandInEventBase {

	/**
	 * The news screen, built anew by start for each test.
	 */
	private RssListActivity news;

	@Before
	public void start() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		news = Robolectric.buildActivity(RssListActivity.class, StandInEvent.tile(dashboard.get(), "News")).setup().get();
		StandInRule.layOut(news);
		StandInRule.waitFor("the feeds", () -> StandInEvent.rows(list()).contains("Partner news"));
	}

	/**
	 * Looked up on each call because tapping a feed replaces the fragment in the container, so a
	 * kept reference would point at the old list.
	 */
	private ListView list() {
		return (ListView) news.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent).getView().findViewById(android.R.id.list);
	}

	@Test
	public void aFeedsItemsAreListedAndOneOpensItsLink() throws Exception {
		// Each row comes out as its texts ending in "|", one line per row, in the feeds' listed
		// order.
		assertEquals("Summit news|\nPartner news|\n", StandInEvent.rows(list()));
		StandInEvent.tap(list(), "Summit news");
		// Waits both for the fragment switch and for the feed's items to appear.
		StandInRule.waitFor("the news", () -> news.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent) instanceof RssDetailFragment
				&& StandInEvent.rows(list()).contains("Registration opens"));
		String items = StandInEvent.rows(list());
		assertTrue(items, items.startsWith("Keynote speaker announced|Ana Costa opens the summit.|"));

		android.content.Intent opened = StandInEvent.opens(news, () -> StandInEvent.tap(list(), "Registration opens"));
		assertEquals(WebViewActivityNew.class.getName(), opened.getComponent().getClassName());
		WebViewActivityNew web = Robolectric.buildActivity(WebViewActivityNew.class, opened).setup().get();
		assertEquals(standIn.baseUrl().replace("http://", "https://") + "news/2.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aFeedThatCannotBeFetchedShowsTheErrorView() throws Exception {
		// The server is stopped before the tap, so fetching the feed fails. The detail fragment
		// must then show txt_err and list no items.
		standIn.stop();
		StandInEvent.tap(list(), "Partner news");
		StandInRule.waitFor("the news", () -> news.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent) instanceof RssDetailFragment
				&& news.findViewById(R.id.txt_err) != null && news.findViewById(R.id.txt_err).isShown());
		assertEquals(0, list().getCount());
	}
}
