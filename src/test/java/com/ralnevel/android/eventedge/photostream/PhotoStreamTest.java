/*
 * Robolectric tests of event 2's photo stream, opened from the dashboard's Photos tile. The first
 * test covers browsing, liking and downloading in the full-size viewer, uploading with a caption,
 * deleting one of the user's photos, and an upload that fails once standIn has stopped. It checks
 * the likePhoto, addPhoto and removePhoto calls and the toasts. The second queues an
 * allow_photo_upload setting of '0' before the download and checks that the upload button and tabs
 * are hidden. grid also acts as a wait, polling a tab's adapter until it holds the expected count.
 */
package com.ralnevel.android.eventedge.photostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoStreamTest extends StandInEventBase {

	private PhotoStreamActivity openPhotos(Runnable beforeDownload) throws Exception {
		// beforeDownload is passed on to StandInEvent.enter; the second test uses it to queue a
		// setting row.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class,
				StandInEvent.enter(standIn, "2", "ann@example.com", beforeDownload)).setup();
		Intent intent = StandInEvent.tile(dashboard.get(), "Photos");
		return Robolectric.buildActivity(PhotoStreamActivity.class, intent).setup().get();
	}

	/** The grid of the All (0) or Mine (1) tab once it shows count photos. */
	private static GridView grid(PhotoStreamActivity photos, int tab, final int count) throws Exception {
		List<Fragment> tabs = photos.getSupportFragmentManager().getFragments();
		// Fragments are taken by index, so the pager's order must stay All, then Mine.
		final GridView grid = (GridView) tabs.get(tab).getView().findViewById(R.id.gridView);
		StandInRule.waitFor("the photos", () -> grid.getAdapter().getCount() == count);
		return grid;
	}

	@Test
	public void browseLikeDownloadUploadAndDeleteMyPhoto() throws Exception {
		final PhotoStreamActivity photos = openPhotos(null);
		// At the start All shows 3 photos and Mine shows 1.
		GridView all = grid(photos, 0, 3);
		grid(photos, 1, 1);

		// open the newest full size, like it, swipe to the next, download it
		shadowOf(photos).clearNextStartedActivities();
		// Started activities are cleared just before this, so the next activity started for result
		// is the viewer opened by this click.
		all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0);
		final PhotoStreamDetailActivity detail = Robolectric.buildActivity(PhotoStreamDetailActivity.class,
				shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
		// Only direct children of the pager's parent are scanned, and the last txt_caption among
		// them is kept; this is the caption that follows the current page, which the swipe check
		// below relies on.
		ViewGroup page = (ViewGroup) detail.findViewById(R.id.viewPager).getParent();
		TextView caption = null;
		for (int i = 0; i < page.getChildCount(); i++) { // the photo's pages hold a txt_caption of their own
			caption = page.getChildAt(i).getId() == R.id.txt_caption ? (TextView) page.getChildAt(i) : caption;
		}
		assertEquals("The keynote crowd", caption.getText().toString());
		detail.findViewById(R.id.txtLike).performClick();
		StandInRule.waitFor("the like", () -> !standIn.received("likePhoto").isEmpty());
		// Photo 2003 is the newest one, liked with like = 1.
		assertEquals("2003", standIn.received("likePhoto").get(0).getString("photo_id"));
		assertEquals("1", standIn.received("likePhoto").get(0).getString("like"));
		StandInRule.waitFor("the count", () -> ((TextView) detail.findViewById(R.id.txtLike)).getText().toString().startsWith("2"));
		((ViewPager) detail.findViewById(R.id.viewPager)).setCurrentItem(1);
		// The same TextView now shows the second photo's caption.
		assertEquals("Partner lounge", caption.getText().toString());
		// Download is tapped on each poll until the success toast naming
		// EventEdgeApplication.downloadFileUrl appears, since the image may not have loaded by the
		// first tap.
		StandInRule.waitFor("the image", () -> {
			detail.findViewById(R.id.btnDownload).performClick();
			return RuntimeEnvironment.getApplication().getString(R.string.phot_downloaded, EventEdgeApplication.downloadFileUrl)
					.equals(ShadowToast.getTextOfLatestToast());
		});
		// The download folder must then hold at least one file.
		assertTrue(new File(EventEdgeApplication.downloadFileUrl).list().length > 0);

		// upload a picture with a caption
		upload(photos, "Closing drinks");
		StandInRule.waitFor("the upload", () -> photos.getString(R.string.photostream_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Closing drinks", standIn.received("addPhoto").get(0).getString("caption"));

		// my photos: the one I had and the new one; delete the old one
		final PhotoStreamActivity again = openPhotosAgain(photos);
		// Reopening reloads the lists; Mine now holds the new upload and the older photo.
		GridView mine = grid(again, 1, 2);
		// Position 1 is the older photo, 2003, and imageCancel asks for confirmation before
		// removing it.
		mine.getAdapter().getView(1, null, mine).findViewById(R.id.imageCancel).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRule.waitFor("the removal", () -> !standIn.received("removePhoto").isEmpty());
		assertEquals("2003", standIn.received("removePhoto").get(0).getString("photo_id"));
		grid(again, 1, 1);

		// an upload that does not reach the server says so
		standIn.stop();
		upload(again, "Late arrivals");
		StandInRule.waitFor("the failure", () -> again.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks a picture on the upload screen, gives it the caption and sends it. */
	private static void upload(final PhotoStreamActivity photos, String caption) throws Exception {
		// img_right_1 on the stream opens the upload screen, and on that screen the same id sends
		// the photo.
		Intent intent = StandInEvent.opens(photos, () -> photos.findViewById(R.id.img_right_1).performClick());
		PhotoStreamUploadActivity upload = Robolectric.buildActivity(PhotoStreamUploadActivity.class, intent).setup().get();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// A PNG is copied into the cache directory because onImageSelect takes a file path along
		// with the bitmap.
		Files.copy(new File("stubs/backend-data/files/uploads/photostream/stand_b.png").toPath(), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		upload.onImageSelect(bitmap, picture.getPath()); // what the photo chooser hands back
		((EditText) upload.findViewById(R.id.editTitle)).setText(caption);
		upload.findViewById(R.id.img_right_1).performClick();
	}

	private PhotoStreamActivity openPhotosAgain(PhotoStreamActivity photos) {
		// Rebuilds the stream from the same Intent so that it loads its lists again.
		return Robolectric.buildActivity(PhotoStreamActivity.class, photos.getIntent()).setup().get();
	}

	@Test
	public void withUploadsOffNoUploadIsOffered() throws Exception {
		PhotoStreamActivity photos = openPhotos(() -> {
			try {
				standIn.addToQueryLog("2", "event_settings", new JSONArray("[{setting_id: 2001, setting_name: 'allow_photo_upload',"
						+ " setting_value: '0', status: 'A', fk_event_id: 2, modified: '2024-01-11 09:00:00'}]"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Photos still load; only uploading is switched off.
		grid(photos, 0, 3);
		assertEquals(View.GONE, photos.findViewById(R.id.img_right_1).getVisibility());
		assertEquals(View.GONE, photos.findViewById(R.id.tabs).getVisibility());
	}
}
