/*
 * Runs EnsoRest against a local JDK HttpServer that echoes the request method followed by the
 * query or the body. The tests check that GET, POST, PUT and DELETE carry the same form-encoded
 * parameters and pass the 201 status through. They also cover the asynchronous callback, a refused
 * connection and an unknown method code.
 */
package com.ixsania.plugins.ensoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EnsoRestTest {

	private final HttpServer server = echoServer();
	private final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";

	/** Answers 201 with the method, then the query or the body it received. */
	private static HttpServer echoServer() {
		try {
			HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			echo.createContext("/", exchange -> {
				Scanner body = new Scanner(exchange.getRequestBody()).useDelimiter("\\A");
				String query = exchange.getRequestURI().getRawQuery();
				byte[] answer = (exchange.getRequestMethod() + " " + (query != null ? query : body.hasNext() ? body.next() : ""))
						.getBytes("UTF-8");
				// 201 is used so the test proves the real status is passed through, not just a
				// success.
				exchange.sendResponseHeaders(201, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			});
			echo.start();
			return echo;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private EnsoRest rest(String target, int method) {
		EnsoRest rest = new EnsoRest(target, method);
		rest.addParam("fbId", "100");
		// The space and the & test the form encoding: they must arrive as "+" and "%26".
		rest.addParam("note", "a b&c");
		return rest;
	}

	@Test
	public void eachMethodSendsItsParameters() {
		String[] names = {"GET", "POST", "PUT", "DELETE"};
		int[] methods = {EnsoRest.METHOD_GET, EnsoRest.METHOD_POST, EnsoRest.METHOD_PUT, EnsoRest.METHOD_DELETE};
		for (int i = 0; i < methods.length; i++) {
			EnsoRest rest = rest(url, methods[i]);
			assertEquals(EnsoRest.HTTP_CREATED, rest.execute());
			assertEquals(EnsoRest.HTTP_CREATED, rest.getStatus());
			// The echo sends no newline, so the trailing "\n" comes from how EnsoRest gathers the
			// response.
			assertEquals(names[i] + " fbId=100&note=a+b%26c\n", rest.getResponseData());
		}
	}

	@Test
	public void callbackGetsTheAnswerAndNoServerGivesStatusZero() throws Exception {
		final EnsoRest[] finished = new EnsoRest[1];
		final CountDownLatch done = new CountDownLatch(1);
		EnsoRestCallback callback = rest -> {
			finished[0] = rest;
			done.countDown();
		};
		// The asynchronous execute returns true at once, and the latch waits up to 10 s for the
		// callback.
		assertTrue(rest(url, EnsoRest.METHOD_POST).execute(callback));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(EnsoRest.HTTP_CREATED, finished[0].getStatus());
		assertEquals("POST fbId=100&note=a+b%26c\n", finished[0].getResponseData());

		// With the server stopped, the connection is refused: execute gives -1 and the status
		// stays HTTP_UNDEF.
		server.stop(0);
		EnsoRest refused = rest(url, EnsoRest.METHOD_GET);
		assertEquals(-1, refused.execute());
		assertEquals(EnsoRest.HTTP_UNDEF, refused.getStatus());
		// 9 is none of the method constants, so execute returns 0.
		assertEquals(0, rest(url, 9).execute());
	}
}
