/*
 * Tests the request queue against a local HTTP server that answers JSON-RPC calls. Each test
 * starts the server on a free port, points UrlUtil.EE_BASE_URL at it, and records every call body
 * in received. status and answer set how the server replies, and they are volatile because the
 * handler runs on the server's threads. The test queues calls with no network, then sends the
 * queue while the server fails, succeeds and refuses. After each step it checks the row count of
 * request_queue.
 */
package com.ralnevel.android.eventedge.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QueueDAOTest {

	private HttpServer server;
	private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
	private volatile int status = 200;
	private volatile String answer = "\"result\":{\"code\":200}";

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/webservices/post/index.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					// The \\A delimiter makes next() read the whole request body as one token.
					JSONObject call = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
					received.add(call);
					// A 200 reply echoes the call's id with the answer fragment as a JSON-RPC
					// response; any other status gets a body that is not JSON.
					byte[] body = (status == 200 ? "{\"jsonrpc\":\"2.0\",\"id\":" + call.get("id") + "," + answer + "}" : "busy").getBytes("UTF-8");
					exchange.sendResponseHeaders(status, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
		UrlUtil.EE_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private int queued() throws Exception {
		Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM request_queue", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void sendsAQueuedCallAsJsonRpcAndKeepsItUntilTheServerAnswers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, addToQueue only stores the call, so nothing reaches the server
		// yet.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		QueueDAO.addToQueue(context, new JSONObject().put("feature_id", "4").put("fav_sts", 1),
				"event_favorites", "favorite");
		assertEquals(1, queued());
		assertNull(received.poll());

		// A 500 reply leaves the row queued for the next send.
		status = 500;
		QueueDAO.sendQueue();
		assertEquals(1, queued());

		status = 200;
		received.clear();
		QueueDAO.sendQueue();
		assertEquals(0, queued());
		// This poll waits up to five seconds for the recorded call, unlike the earlier poll
		// without a timeout, which returns at once.
		JSONObject call = received.poll(5, TimeUnit.SECONDS);
		assertEquals("2.0", call.getString("jsonrpc"));
		assertEquals("favorite", call.getString("method"));
		assertEquals(1, call.getJSONObject("params").getInt("fav_sts"));

		// a call the server refuses is answered too: it goes, and the call after it is sent
		answer = "\"error\":{\"code\":2001,\"message\":\"invalid\"}";
		QueueDAO.addToQueue(context, new JSONObject().put("feature_id", "4").put("fav_sts", 0), "event_favorites", "favorite");
		QueueDAO.addToQueue(context, new JSONObject().put("feature_id", "4").put("fav_sts", 1), "event_favorites", "favorite");
		received.clear();
		QueueDAO.sendQueue();
		assertEquals(0, queued());
		assertEquals(2, received.size());
	}
}
