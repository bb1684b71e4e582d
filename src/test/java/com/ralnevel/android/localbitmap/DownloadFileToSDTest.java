/*
 * Checks DownloadFileToSD against a local server that serves a four-byte file only at /map.png. A
 * good download must report progress and success and write the bytes. A path the server doesn't
 * serve must report failure and leave no file. The callback writes each event into one
 * StringBuilder so the order of calls can be compared as text.
 */
package com.ralnevel.android.localbitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileToSDTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects callback events in call order, for example "100% done true 3", and is cleared
	 * between the two downloads.
	 */
	private final StringBuilder events = new StringBuilder();

	private final DownloadFileToSD.Callback callback = new DownloadFileToSD.Callback() {
		@Override
		public void onDownload(boolean isSuccessfully, int mapId, String localPath, String url) {
			events.append("done ").append(isSuccessfully).append(' ').append(mapId);
		}

		@Override
		public void onProgress(int mapId, int progress) {
			events.append(progress).append("% ");
		}
	};

	@Test
	public void writesTheFileOrReportsAFailedDownload() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/map.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// With a known length of 4 the whole body arrives at once, and the test expects
				// progress to be reported once, at 100%.
				exchange.sendResponseHeaders(200, 4);
				OutputStream out = exchange.getResponseBody();
				out.write("PNG!".getBytes("UTF-8"));
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			File file = new File(folder.getRoot(), "map.png");
			// run is called directly on this thread, so the callback has already fired when the
			// assertions run.
			new DownloadFileToSD(3, base + "/map.png", file.getPath(), callback).run();
			assertEquals("100% done true 3", events.toString());
			assertEquals("PNG!", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

			events.setLength(0);
			File missing = new File(folder.getRoot(), "missing.png");
			// No context matches /missing.png, so the JDK server answers 404; the test expects no
			// progress and a failure report for id 4.
			new DownloadFileToSD(4, base + "/missing.png", missing.getPath(), callback).run();
			assertEquals("done false 4", events.toString());
			// A failed download must not leave a file at the target path.
			assertFalse(missing.exists());
		} finally {
			server.stop(0);
		}
	}
}
