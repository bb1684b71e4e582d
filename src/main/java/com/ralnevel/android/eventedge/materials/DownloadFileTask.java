/*
 * Background task that turns either a material id or a URL into a local file, downloads the file
 * when it is not already stored, and then opens it in the matching viewer on the UI thread.
 * doInBackground resolves the file name, path and title and stores them in fields, which
 * onPostExecute and openFile read later on the UI thread. The worker drives the dialog through
 * publishProgress: a value of 0 opens an indeterminate "opening" dialog, and any later percentage
 * switches it once to a determinate bar. The dialog's Cancel button cancels the task, and the
 * download loop then deletes the partial file. The callback receives true with the file after
 * openFile runs, and false with null on cancel.
 */
package com.ralnevel.android.eventedge.materials;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *  <ul>
 *  <li>Supports a canceler. 
 *  <li>Writes a file by using a byte buffer and checks after writing each buffer if cancel() was called. If TRUE, the partially written file is deleted.  
 *  </ul>
 */
public class DownloadFileTask extends AsyncTask<String, Integer, File> {
	private Context context;
	/**
	 * Built lazily on the first 0 progress update, so null means no dialog has been shown yet;
	 * doCancel resets it to null.
	 */
	private AlertDialog dialog;
	/**
	 * Becomes true on the first nonzero progress value, so showProgress2 rebuilds the dialog only
	 * once and later values only move the bar.
	 */
	private boolean determinate;
	private ProgressBar progressIndeterminate, progressDeterminate;
	/**
	 * Chunk size for the copy loop; cancellation is checked after each chunk, so at most this many
	 * bytes are written after cancel() is called.
	 */
	private static final int BUFFER_SIZE = 4096;
	private boolean isShare;
	private boolean openExternal = false;// open in an external app instead of the built-in viewers
	/**
	 * Set in doInBackground and read later on the UI thread by openFile and its viewers; in the
	 * URL branch url holds the secure form of the address.
	 */
	private String title, url, materialId;
	/**
	 * Copied from the material record and passed to the internal PDF viewer; it stays 0 for plain
	 * URL downloads.
	 */
	private int featureID = 0;
	private final boolean showBackButton;

	/**
	 * Called with (true, file) from openFile, including in share mode, and with (false, null) from
	 * doCancel; it is not called when the download fails.
	 */
	public static interface DownloadCallBack {
		public void onDownload(boolean inCaseOfSCCDontShow,File pFile);
	}

	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			doCancel();
		}
	};

	/**
	 * cancel(true) may interrupt the worker thread. The loop in downloadFile also polls
	 * isCancelled and removes the half-written file.
	 */
	private void doCancel() {
		DownloadFileTask.this.cancel(true);
		dialog = null;
		if (callBack != null)
			callBack.onDownload(false,null);
	}

	private DownloadCallBack callBack;

	public DownloadFileTask(Context pContext, DownloadCallBack pCallBack) {
		this(pContext, pCallBack, true);
	}

	public DownloadFileTask(Context pContext, DownloadCallBack pCallBack,
			final boolean showBackButton) {
		this.callBack = pCallBack;
		this.context = pContext;
		this.showBackButton = showBackButton;

	}

	/**
	 * Streams the HTTP GET body of url into file and returns true only after the whole body is
	 * written and flushed. On cancellation or any exception it deletes the partial file and
	 * returns false. The finally block closes both streams on every path.
	 */
	private boolean downloadFile(String url, File file) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL ul = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) ul
					.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(15000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			// connect
			urlConnection.connect();

			// Denominator of the percentage published below.
			int totalSize = urlConnection.getContentLength();

			// Creates the app's root directory before the output stream is opened; the target file
			// itself is chosen by the caller.
			File SDCardRoot = new File(EventEdgeApplication.rootDir);
			if (!SDCardRoot.exists()) {
				SDCardRoot.mkdirs();
				Thread.sleep(100);
			}

			// get the inputstream
			is = urlConnection.getInputStream();

			fos = new FileOutputStream(file);
			long totalRead = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bufferLength = 0;
			// read the data
			while ((bufferLength = is.read(buffer)) > 0) {
				totalRead += bufferLength;
				// For example, 2048 bytes read of a 8192-byte body publishes 25, which
				// onProgressUpdate shows on the determinate bar.
				publishProgress((int) (totalRead * 100 / totalSize));
				fos.write(buffer, 0, bufferLength);

				// Checks if async task was canceled.
				if (isCancelled()) {
					file.delete();// unaccepted file is deleted.
					return false;
				}
			}
			fos.flush();
		} catch (final Exception e) {
			e.printStackTrace();
			if (file != null && file.exists()) {
				file.delete();
			}
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Two arguments select the material branch of doInBackground.
	 */
	public void exe(long pMaterialId) {
		execute(String.valueOf(pMaterialId), "material");
	}

	public void exe(long pMaterialId, boolean isShare) {
		this.isShare = isShare;
		execute(String.valueOf(pMaterialId), "material");
	}

	/**
	 * Three arguments select the URL branch; the boolean travels as a string because every task
	 * parameter is a String.
	 */
	public void exe(String pUrl, String pTitle, boolean openExternal) {
		execute(pUrl, pTitle, CommonUtil.toString(openExternal));
	}

	/**
	 * The argument count picks the source. Two arguments are a material id whose record supplies
	 * the file name, title and server path. Three arguments are a URL whose content type is looked
	 * up once and cached by hash. It returns the local file, a not-yet-downloaded File for web
	 * content, or null on failure.
	 */
	@Override
	protected File doInBackground(String... args) {

		String url;
		String titleStr;
		File file = null;
		String fileName = "";
		boolean isMaterial = false;
		if (args.length == 2) {

			MaterialsVO materialsVO = MaterialsDAO.getMaterialDetail(args[0]);
			fileName = materialsVO.getFile();
			titleStr = materialsVO.getTitle();
			title = titleStr;
			materialId = String.valueOf(materialsVO.getMaterial_id());
			featureID = (int) materialsVO.fk_feature_id;
			isMaterial = true;

			// Server address is base URL plus the materials path resource plus the record's file
			// name.
			url = UrlUtil.EE_BASE_URL + context.getString(R.string.materials_url) + fileName;
			this.url = url;
		} else {
			url = args[0];
			title = args[1];
			openExternal = CommonUtil.toBoolean(args[2]);
			this.url = CommonUtil.getSecureUrl(url);

			// The URL's hashCode is the cache key and the base of the local name. On a cache miss
			// a HEAD request fetches the content type, and the result is stored under that key
			// even when it is empty.
			String fileNameHastag = String.valueOf(url.hashCode());
			fileName = MaterialsDAO.getLocalFileNameByUrlHash(fileNameHastag);
			if (TextUtils.isEmpty(fileName)) {
				//if user clicked on this item then show a loading dialog to let the user know that something is going on underhood.
				publishProgress(0);
				try {
					fileName = getContentType(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
				MaterialsDAO.setLocalFileNameByUrlHash(fileNameHastag,
						fileName);
			}

			// the stored value is the content type of the URL
			String contentType = fileName;
			// With no content type the task returns a name such as "12345.html" without
			// downloading, so openFile routes it to the web view that loads this.url.
			if (TextUtils.isEmpty(contentType)) {
				return new File(fileNameHastag + ".html");
			} else {
				// Drops parameters from the type: "application/pdf; charset=x" becomes
				// "application/pdf", giving extension "pdf" and the name "12345.pdf".
				String[] splitFileName = contentType.split(";");
				String ext = getExtByContentType(splitFileName[0]);
				fileName = fileNameHastag + "." + ext;
			}

			if (!contentType.startsWith("application")) {
				return new File(fileName);
			}
		}

		// The selected language decides which per-language folder the file is stored in and looked
		// up from.
		int activeLanguageID = LanguagesDAO
				.getSelectedLanguage(EventEdgeApplication.EVENT_ID);

		if (!TextUtils.isEmpty(materialId)) {
			file = new File(MaterialsDAO.getMaterialFullPathLanguageWise(
					materialId, activeLanguageID, fileName));
		} else {
			file = new File(CommonsDAO.getFilePath(activeLanguageID, fileName));
		}
		// An existing file is reused without any network access. Only a missing file triggers the
		// dialog and the download.
		if (!file.exists()) {
			//if user clicked on this item then show a loading dialog to let the user know that something is going on underhood.
			publishProgress(0);
			if (!downloadFile(url, file))
				file = null;
		}

		// Marks the material as downloaded whenever a file is at hand, including one that was
		// already stored.
		if(file!=null && isMaterial){
			MaterialsDAO.changeDownloadStatus(materialId);
		}
		// Returns null whenever the file is missing, and onPostExecute turns that into the
		// no-internet toast.
		return file == null || !file.exists() ? null : file;
	}

	@Override
	protected void onPostExecute(File file) {
		try {
			if (file == null) {
				Toast.makeText(context,
						context.getString(R.string.err_msg_no_internet),
						Toast.LENGTH_SHORT).show();
			} else if (!isCancelled()) {
				openFile(file, this.title);
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Skips the dialog when there is no context, when the activity is finishing, or when the task
	 * is already cancelled. setCancelable(false) makes the back key leave it open, so its Cancel
	 * button is the way to stop the download.
	 */
	private void showProgress1() {
		if (context == null) {
			return;
		} else if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		} else if (isCancelled()) {
			return;
		}

		View view = LayoutInflater.from(context).inflate(
				R.layout.material_download_progress, null);
		progressIndeterminate = (ProgressBar) view
				.findViewById(R.id.progressIndeterminate);

		progressDeterminate = (ProgressBar) view
				.findViewById(R.id.progressDeterminate);

		dialog = new AlertDialog.Builder(context).setView(view)
				.setCancelable(false)
				.setTitle(context.getString(R.string.alert_message_opening_file))
				.setNegativeButton(context.getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doCancel();
					}
				}).create();

		dialog.setOnCancelListener(dialogCancelListener);

		dialog.show();
	}

	/**
	 * Switches the existing dialog to the percentage bar and downloading title. It relies on
	 * showProgress1 having built the dialog and both bars, and onProgressUpdate catches any
	 * exception thrown here.
	 */
	private void showProgress2() {
		if (context == null) {
			return;
		} else if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		} else if (isCancelled()) {
			return;
		}

		determinate = true;
		progressIndeterminate.setVisibility(View.GONE);
		progressDeterminate.setVisibility(View.VISIBLE);
		dialog.setMessage(context.getString(R.string.please_wait));

		dialog.setTitle(context.getString(R.string.alert_message_downloading_file));

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			if (isCancelled()) {
				return;
			} else if (values[0] == 0) {
				if (dialog == null) {
					showProgress1();
				}
			} else {
				if (!determinate) {
					showProgress2();
				}
				progressDeterminate.setProgress(values[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the viewer from the file name's ending: images, PDF, HTML, or any other type through
	 * an external app. In share mode nothing is opened, but the callback still runs.
	 */
	private void openFile(File file, String title) {
		if (!isShare) {
			final String fileStr = file.toString().toLowerCase();

			if (fileStr.endsWith("png") || fileStr.endsWith("jpg")
					|| fileStr.endsWith("jpeg") || fileStr.endsWith("gif")) {
				// Images are shown from the stored URL, not from the local file.
				openImage(url, title);
			} else if (fileStr.endsWith("pdf")) {
				if (openExternal) {
					openGeneralFileExternal(file);
				} else {
					openPdfInInternalViewer(file, title);
				}
			} else if (fileStr.endsWith("html") || fileStr.endsWith("htm")) {
				if (openExternal) {
					// Uses the url field, which in the URL branch is the secure form of the
					// address.
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));

					context.startActivity(intent);
				} else {
					Intent i = WebViewActivityNew.getIntent(context, this.url,
							title, showBackButton);
					context.startActivity(i);
				}
			} else {
				openGeneralFileExternal(file);
			}
		}

		if (callBack != null) {
			callBack.onDownload(true,file);
		}
	}

	private void openGeneralFileExternal(File file) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// For example, "12345.docx" yields "docx", which is then looked up as a MIME type.
		final String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mime = map.getMimeTypeFromExtension(ext);
		if (mime == null) {
			mime = "*/*";
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
		intent.setDataAndType(videoUri, mime);

		if (intent.resolveActivity(context.getPackageManager()) != null) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			context.startActivity(intent);
		} else {
			Toast.makeText(
					context,
					context.getString(
							R.string.supported_application_not_found, ext),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void openImage(String url, String title) {
		Intent intent = ImageViewActivity.getIntent(context, url, title);

		context.startActivity(intent);
	}

	private void openPdfInInternalViewer(File file, String title) {
		// Supported devices get the in-app PDFActivity with the path, feature, material id and
		// title extras. Other devices get an external PDF intent, and an error dialog appears if
		// no app can handle it.
		if (DeviceUtil.checkABISupported()) {
			final Uri path = Uri.fromFile(file);
			final Intent intent = new Intent(context, PDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("filePath",
					file.getAbsolutePath());
			intent.putExtra("extra_feature_id", featureID);
			intent.putExtra("materialid", materialId);
			intent.putExtra("extra_title", title);
			intent.putExtra("extra_backLinkVisible", showBackButton);
			intent.setData(path);
			intent.putExtra("linkhighlight", true);
			intent.putExtra("idleenabled", false);
			intent.putExtra("horizontalscrolling", true);
			intent.putExtra("docname", title);
			context.startActivity(intent);
		} else {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
			intent.setDataAndType(videoUri, "application/pdf");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			try {
				context.startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				new AlertDialog.Builder(context)
						.setMessage(R.string.msg_error_pdf).setTitle(title)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(R.string.alert_btn_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								}).show();
			}
		}
	}

	private String getExtByContentType(final String pContentType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(pContentType);
	}

	/**
	 * @param url
	 *            URL that we want to know the content type of.
	 * @return the content type reported by the server, following redirects.
	 * @throws IOException
	 *             If theres some issue
	 */
	private static String getContentType(String url) throws IOException {

		// Sends a HEAD request so only the headers are fetched, with an empty Accept-Encoding
		// header in place of the default.
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		connection.setRequestProperty("Accept-Encoding", "");

		connection.setRequestMethod("HEAD");

		// On 301, 302 or 303 it recurses on the Location header. For example, a 302 to a second
		// address returns that address's content type; every other status returns this response's
		// type.
		if (isRedirect(connection.getResponseCode())) {
			url = connection.getHeaderField("Location");
			return getContentType(url);
		} else {
			return connection.getContentType();
		}
	}

	/**
	 * Only 301, 302 and 303 count as redirects. 200 and every other code, including 307, return
	 * false.
	 */
	private static boolean isRedirect(final int statusCode) {
		if (statusCode == HttpURLConnection.HTTP_OK) {
			return false;
		} else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
			return true;
		}
		return false;
	}
}
