/*
 * Seeds three rows of event_error_messages in the shared database and checks how getErrorMessage
 * picks a text by error code, by the language that setCurrentLanguageId sets and by row status,
 * then how the JSONObject overload weighs a table text, the object's own message and a string
 * resource.
 */
package com.ralnevel.android.eventedge.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorsDAOTest {

	@Test
	public void picksTheMessageForTheCodeInTheCurrentLanguage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String insert = "INSERT INTO event_error_messages (event_error_message_id, error_code, error_msg, fk_language_id, modified, status)"
				+ " VALUES (?,?,?,?,'2016-01-01 00:00:00',?)";
		DatabaseUtil.getDatabaseInstance().execSQL(insert, new Object[]{1, "2050", "Declined", 1, "A"});
		DatabaseUtil.getDatabaseInstance().execSQL(insert, new Object[]{2, "2050", "Abgelehnt", 2, "A"});
		// Status 'D' rather than 'A' on the only row for 2049, which the later assertNull expects
		// the lookup to skip.
		DatabaseUtil.getDatabaseInstance().execSQL(insert, new Object[]{3, "2049", "Old text", 1, "D"});

		ErrorsDAO.setCurrentLanguageId("2");
		assertEquals("Abgelehnt", ErrorsDAO.getErrorMessage(context, 2050, null));
		// No row has language 3, so the expected text is the language-1 one; here the code goes in
		// as a String, above as an int.
		ErrorsDAO.setCurrentLanguageId("3");
		assertEquals("Declined", ErrorsDAO.getErrorMessage(context, "2050", null));
		assertNull(ErrorsDAO.getErrorMessage(context, 2049, null));

		// The table text wins over the object's message for 2050; 2056 has no row, so its own
		// message comes back; code -1 maps to the no-network string.
		assertEquals("Declined", ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", 2050).put("message", "x")));
		assertEquals("Seat gone", ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", 2056).put("message", "Seat gone")));
		assertEquals(context.getString(R.string.error_no_network), ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", -1)));
	}
}
