/*
 * Resolves server response codes to display texts by querying stored messages in the static
 * current language, then shows them in an alert dialog or snackbar. Every lookup funnels into the
 * String-code getErrorMessage. That method falls back to a caller-supplied text when no row
 * matches or the query fails. The JSON and Integer variants first derive that fallback from the
 * response's message, or from a no-network or generic resource string.
 */
package com.ralnevel.android.eventedge.errors;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;

/**
 * Texts for the server's response codes, from table event_error_messages (filled by CommonsDAO.insertErrorCode)
 * in the event's current language, and their display.
 */
public class ErrorsDAO {

	/**
	 * Prefers the current language, then language 1, then an active row in any other language, and
	 * LIMIT 1 keeps only the best. With language "3", a code with rows in languages 1 and 3 yields
	 * the language 3 text.
	 */
	private static final String GET_ERROR = "SELECT error_msg FROM event_error_messages WHERE error_code = ? AND status = 'A' "
			+ "ORDER BY fk_language_id = ? DESC, fk_language_id = 1 DESC LIMIT 1";

	/**
	 * Shared static state that stays "1" until setCurrentLanguageId is called; each later lookup
	 * uses the last value set.
	 */
	private static String currentLanguageId = "1";

	public static void setCurrentLanguageId(String languageId) {
		currentLanguageId = languageId;
	}

	/** The message for code, defaultMessage (a String, or null) when there is none. */
	public static String getErrorMessage(Context context, String code, Object defaultMessage) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ERROR, new String[]{code, currentLanguageId});
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// The fallback object is turned into text with toString.
		return defaultMessage == null ? null : defaultMessage.toString();
	}

	public static String getErrorMessage(Context context, int code, Object defaultMessage) {
		return getErrorMessage(context, String.valueOf(code), defaultMessage);
	}

	/** The message for a response's "code"; else its "message", else a generic text (code -1: no connection). */
	public static String getErrorMessage(Context context, JSONObject response) {
		// A null response, or one without an integer code, counts as -1, the no-connection case.
		// Example: {"code":401} without a message gets the generic text as fallback, and a stored
		// text for "401" wins over it if present.
		int code = response == null ? -1 : response.optInt("code", -1);
		String fallback = response == null ? null : response.optString("message", null);
		if (TextUtils.isEmpty(fallback)) {
			fallback = context.getString(code == -1 ? R.string.error_no_network : R.string.error_generic);
		}
		return getErrorMessage(context, code, fallback);
	}

	public static void showResponseError(Context context, JSONObject response, String title) {
		show(context, title, getErrorMessage(context, response));
	}

	public static void showResponseError(Context context, JSONObject response, int titleResId) {
		showResponseError(context, response, context.getString(titleResId));
	}

	public static void showResponseError(Context context, Integer code, int titleResId, String message) {
		String fallback = !TextUtils.isEmpty(message) ? message
				: context.getString(code == null || code == -1 ? R.string.error_no_network : R.string.error_generic);
		show(context, context.getString(titleResId), getErrorMessage(context, String.valueOf(code), fallback));
	}

	public static void showSnackbarError(Context context, View parent, JSONObject response) {
		Snackbar.make(parent, getErrorMessage(context, response), Snackbar.LENGTH_LONG).show();
	}

	private static void show(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
