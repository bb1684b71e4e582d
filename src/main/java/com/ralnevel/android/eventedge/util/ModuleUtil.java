/*
 * Helpers for one module row of the current event (EventEdgeApplication.EVENT_ID) in the local
 * database. The openDetail overloads all lead to the five-argument form. It maps the feature id to
 * its base feature through CommonsDAO and builds that detail screen's intent. About and CMS rows
 * are read first and shown in WebViewActivityNew. checkDetailExist gates a link by whether the
 * module is present and the row is active, and shareViaIntent hands a local file to other apps.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.about.AboutVO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.io.File;

public class ModuleUtil {

	/**
	 * Only active ('A') rows of the current event are read. Column 0 is the title and column 1 is
	 * the description, and getCmsSectionIntent reads them by those indexes.
	 */
	private static final String GET_CMS_SECTION = "SELECT section_title, description FROM cms_sections"
			+ " WHERE section_id = ? AND fk_event_id = ? AND status = 'A'";

	public static void openDetail(Activity activity, int featureId, long rowId) {
		openDetail(activity, featureId, rowId, null, false);
	}

	public static void openDetail(Activity activity, int featureId, long rowId, boolean showMap) {
		openDetail(activity, featureId, rowId, null, showMap);
	}

	/**
	 * Opens the detail screen of row rowId of module featureId (an extra module opens its base feature's screen):
	 * session, speaker, exhibitor (showMap: with its map locations), attendee, about or CMS section.
	 * extras (if any) are added to the screen's intent.
	 */
	public static void openDetail(Activity activity, int featureId, long rowId, Bundle extras, boolean showMap) {
		// Screens that take a string id get this value, while the speaker and exhibitor screens
		// take the long rowId.
		String id = String.valueOf(rowId);
		Intent intent = null;
		// A base id with no case leaves intent null, and then nothing is started.
		switch (CommonsDAO.getBaseFeatureId(featureId)) {
		case 1:
			intent = ScheduleDetailsActivity.getIntent(activity, id, false);
			break;
		case 4:
			intent = SpeakerDetailActivity.getIntent(activity, rowId);
			break;
		case 8:
			intent = ExhibitorDetailActivity.getIntent(activity, rowId, showMap);
			break;
		case 18:
			AboutVO about = AboutSponsorsDAO.getAbout(id);
			// An about row that cannot be found opens no screen.
			if (about != null) {
				intent = WebViewActivityNew.getIntent(activity, null, about.getDescription(), about.getAbout_title(), true);
			}
			break;
		case 24:
			intent = getCmsSectionIntent(activity, id);
			break;
		case 26:
			intent = ProfileDetailActivity.getIntent(activity, id);
			break;
		}
		if (intent != null) {
			if (extras != null) {
				// putExtras replaces existing keys, so a caller's extra overrides the screen's own
				// value under the same key.
				intent.putExtras(extras);
			}
			activity.startActivity(intent);
		}
	}

	private static Intent getCmsSectionIntent(Activity activity, String sectionId) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_CMS_SECTION,
					new String[] { sectionId, EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				// The section's description and title are passed in the same argument order as the
				// about case. No matching row falls through to the null return.
				return WebViewActivityNew.getIntent(activity, null, cursor.getString(1), cursor.getString(0), true);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on every path, including the early return above, so the
			// cursor is handed back each time.
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	/** Whether row rowId (column idColumn) of table is active in the current event and module featureId is shown. */
	public static boolean checkDetailExist(String table, String idColumn, int rowId, int featureId) {
		// A module that is not present returns false without querying the table.
		if (!CommonsDAO.hasFeatureOrExtra(CommonsDAO.getBaseFeatureId(featureId))) {
			return false;
		}
		Cursor cursor = null;
		try {
			// SQL cannot bind table or column names, so they are joined in as text; the row id and
			// event id are bound.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + idColumn
					+ " = ? AND fk_event_id = ? AND status = 'A'", new String[] { String.valueOf(rowId), EventEdgeApplication.EVENT_ID });
			// An empty cursor or a zero count both give false.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/** Offers a downloaded file to other apps (through the app's FileProvider, authority = package name). */
	public static void shareViaIntent(Activity activity, String filePath) {
		File file = new File(filePath);
		// The authority must equal the package name declared for the FileProvider. getUriForFile
		// throws IllegalArgumentException for a file outside the provider's configured paths.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type != null ? type : "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The receiving app can open the content URI only through this read grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, file.getName()));
	}
}
