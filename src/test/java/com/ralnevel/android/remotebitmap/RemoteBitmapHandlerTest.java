/*
 * Checks the image handler's asynchronous flow against a local server that serves one small PNG.
 * The first getRemoteImage call returns null and starts the download. The test then polls the main
 * looper until the descriptor's callback reports the id that was passed in. After that, getImage
 * for the same URL must return the bitmap.
 */
package com.ralnevel.android.remotebitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteBitmapHandlerTest {

	// VideoListActivity: a featured video's image is null at first; the callback names its position once it has
	// arrived, and getImage then returns it
	@Test
	public void tellsTheCallbackWhenAnImageArrives() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed as PNG gives real image bytes that the handler can decode.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/videos/1.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		final List<Integer> arrived = new ArrayList<Integer>();
		// The callback records each id it is given, so the test can see which request finished.
		RemoteBitmapDescriptor descriptor = new RemoteBitmapDescriptor(RuntimeEnvironment.getApplication(),
				new RemoteBitmapCallback() {
					@Override
					public void onImageDownload(int id) {
						arrived.add(id);
					}
				}, null, null, true, "videos");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/1.png";
		try {
			// 2 is the id the callback must report back, and null means the image is not there
			// yet.
			assertNull(EventEdgeApplication.imageHandler.getRemoteImage(url, descriptor, 2));
			// Polls for up to 10 seconds. Idling the main looper runs any tasks posted to it, so a
			// callback delivered through it can fire in this test.
			long end = System.currentTimeMillis() + 10000;
			while (arrived.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			// Exactly one callback must arrive, carrying the id that was passed in.
			assertEquals("[2]", arrived.toString());
			// Once the callback has fired, getImage returns the image for this URL.
			assertNotNull(EventEdgeApplication.imageHandler.getImage(url, descriptor));
		} finally {
			server.stop(0);
		}
	}
}
