/*
 * Checks that LinkEnabledTextView turns a mention, a hashtag and a web address into clickable
 * spans. It also checks that clicking a span hands that span's text to the listener, and that
 * clearLinks removes every span again.
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkEnabledTextViewTest {

	private String clicked;

	@Test
	public void findsLinksAndReportsTheClickedOne() {
		LinkEnabledTextView view = new LinkEnabledTextView(RuntimeEnvironment.getApplication());
		view.setOnTextLinkClickListener(new TextLinkClickListener() {
			public void onTextLinkClick(View textView, String clickedString) {
				clicked = clickedString;
			}
		});
		// Gives one link of each kind; the expected result keeps the URL's trailing full stop
		// outside its span.
		view.setText("Hi @ann_b, see #mic2015 at https://example.org/agenda.");
		view.gatherLinksForText();

		ClickableSpan[] links = linksOf(view);
		assertEquals(3, links.length);
		Spanned text = (Spanned) view.getText();
		StringBuilder found = new StringBuilder();
		// Joins the spanned substrings with spaces, so the expected string fixes both the order of
		// the spans and their exact bounds.
		for (ClickableSpan link : links) {
			found.append(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link))).append(' ');
		}
		assertEquals("@ann_b #mic2015 https://example.org/agenda ", found.toString());

		// Index 1 is the hashtag, going by the order checked above.
		links[1].onClick(view);
		assertEquals("#mic2015", clicked);

		view.clearLinks();
		assertEquals(0, linksOf(view).length);
	}

	/**
	 * Collects every ClickableSpan over the whole current text.
	 */
	private static ClickableSpan[] linksOf(LinkEnabledTextView view) {
		Spanned text = (Spanned) view.getText();
		return text.getSpans(0, text.length(), ClickableSpan.class);
	}
}
