/*
 * Runs HttpTask against a local HTTP server and against a port with nothing listening. It checks
 * the form-encoded POST body, the reply text and that the delegate runs on the main thread. post
 * waits up to ten seconds for the background work, then drains the main looper so the delegate's
 * callback has run before the reply is read.
 */
package com.zalneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	private static String post(String url, Map<String, String> fields) throws Exception {
		// One-element arrays let the lambda store values that the method reads afterwards; "no
		// reply" is left in place if the delegate never ran.
		String[] reply = { "no reply" };
		Looper[] looper = { null };
		HttpTask task = new HttpTask(url, fields, json -> {
			reply[0] = json;
			looper[0] = Looper.myLooper();
		});
		task.execute();
		// get waits only for the background half; the delegate is reached through the main looper,
		// which is why idle comes next.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Looper.getMainLooper(), looper[0]);
		return reply[0];
	}

	@Test
	public void postsFieldsFormEncodedAndHandsTheReplyToTheDelegate() throws Exception {
		List<String> requests = new ArrayList<>();
		// Port 0 takes any free port on the loopback address, and the port is read back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Records each request's method, Content-Type and body, so they can be checked after
			// the server is stopped.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "{\"notice\":\"维护\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("{\"notice\":\"维护\"}", post("http://127.0.0.1:" + server.getAddress().getPort() + "/",
					Collections.singletonMap("name", "安 Ann")));
		} finally {
			server.stop(0);
		}
		// The body shows UTF-8 form encoding: 安 becomes %E5%AE%89 and the space becomes +.
		assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 name=%E5%AE%89+Ann", requests.get(0));
	}

	@Test
	public void anAddressWhereNothingListensGivesNull() throws Exception {
		int port;
		// Binds a free port and closes it again, so nothing is listening when the request below is
		// sent and HttpTask is expected to give the delegate null.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertNull(post("http://127.0.0.1:" + port + "/", Collections.emptyMap()));
	}
}
