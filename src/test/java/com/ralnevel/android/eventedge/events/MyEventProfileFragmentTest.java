/*
 * Opens the third tab of the event list as a user who is already logged in, reads the e-mail rows
 * it lists and deletes one, then expects that row to be gone and a toast to show once the backend
 * has answered.
 */
package com.ralnevel.android.eventedge.events;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEventProfileFragmentTest {

	@Rule
	public StandInRule backend = new StandInRule();

	private EventListActivity activity;

	/** My account tab of an app that logs in first: my e-mails from getEmails, one removed by deleteEmail. */
	@Test
	public void listsAndDeletesMyEmails() throws Exception {
		// The login type and both preferences are set before the activity is built, so it starts
		// in the logged-in state.
		EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
		EventPreferenceUtil.savePreference("logged_in", "1", "-1");
		EventPreferenceUtil.savePreference("user_email", "ann@example.com", "-1");
		activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		StandInRule.waitFor("my e-mails", () -> emails().size() == 3);
		assertEquals(Arrays.asList("ann@example.com", "ann.work@example.com", "ann.home@example.com"), emails());

		// Row 1 is the second of the three addresses, the one the final list no longer holds.
		rows().getChildAt(1).findViewById(R.id.deleteEmail).performClick();
		StandInRule.waitFor("the removal", () -> emails().size() == 2);
		assertEquals("E-mail removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("ann@example.com", "ann.home@example.com"), emails());
	}

	/**
	 * Index 2 of the fragment list is taken as the page that setCurrentItem(2) selects.
	 */
	private ListView rows() {
		return (ListView) activity.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.listView);
	}

	/** The e-mails the tab shows, laid out as on a 480x800 screen. */
	private List<String> emails() {
		StandInRule.layOut(activity);
		List<String> emails = new ArrayList<>();
		// rows() is looked up again on each pass, and only laid-out children are read, as the
		// layOut call above arranged.
		for (int i = 0; i < rows().getChildCount(); i++) {
			emails.add(((TextView) rows().getChildAt(i).findViewById(R.id.txt_email)).getText().toString());
		}
		return emails;
	}
}
