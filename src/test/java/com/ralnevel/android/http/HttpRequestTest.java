/*
 * Checks HttpGetRequest and HttpBlockingPostRequest against a local HTTP server from the JDK. The
 * server echoes the request method and body, answering 200 for the path /ok and 500 for any other.
 * Each test can therefore compare the returned text and see that an error status yields null.
 */
package com.ralnevel.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and the real port is read back after start to
		// build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// Reads the body to its end so the echo holds exactly what was sent; for a GET the
				// body is empty.
				for (int b; (b = in.read()) != -1; ) {
					body.write(b);
				}
				// For example, a POST of [] replies "POST []", and a GET replies "GET " with its
				// trailing space.
				byte[] reply = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
				int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500;
				// Declares the exact length of the bytes written below.
				exchange.sendResponseHeaders(status, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once so the next test can start a new one.
		server.stop(0);
	}

	@Test
	public void getReturnsBodyOrNullOnError() throws Exception {
		assertEquals("GET ", new HttpGetRequest(base + "/ok").doGet());
		assertNull(new HttpGetRequest(base + "/fail").doGet());
	}

	@Test
	public void blockingPostReturnsAndReportsBodyOrNullOnError() {
		final String[] reported = new String[1];
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onResponse(String response, int callbackCode) {
				// Joining the response and the code, for example the body followed by 7, shows
				// that both reached the callback.
				reported[0] = response + callbackCode;
			}
		};
		assertEquals("POST [{\"a\":1}]", new HttpBlockingPostRequest(base + "/ok").doPost(callback, "[{\"a\":1}]", 7));
		assertEquals("POST [{\"a\":1}]7", reported[0]);
		// The error path is given a null callback, so the request must return null without failing
		// on the missing callback.
		assertNull(new HttpBlockingPostRequest(base + "/fail").doPost(null, "[]", 1));
	}
}
