/*
 * Sends one event through UriContentController's additional-request path to a StationTestServer
 * set as the HTTP proxy. It checks both the success callback and the file the server keeps for the
 * request. The proxy properties are cleared and the server stopped in finally, so a failed
 * assertion does not carry them into later tests.
 */
package com.mirabex.tunekast3.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventPingTest {

	@Test
	public void theEventsServiceAnswersAPingAndKeepsIt() throws Exception {
		StationTestServer station = new StationTestServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(station.server.getPort()));
		try {
			UriContentController events = new UriContentController(true, true, false, null, null, null, null,
					station.http, station.handler);
			final AtomicReference<String> outcome = new AtomicReference<String>();
			// Only the success callback, which sets "sent", passes the assertion below; the
			// failure callback sets "failed".
			events.makeAdditionalRequest(events.createMirabexEventsUrl("settings", "settings"),
					() -> outcome.set("sent"), () -> outcome.set("failed"));
			assertEquals("sent", StationTestServer.await(outcome));
			// The server stores the request as setEventMaster-1.txt under setEventMaster. Its text
			// must begin with type and name lines built from the two "settings" arguments.
			String kept = new String(Files.readAllBytes(new File(station.received, "setEventMaster/setEventMaster-1.txt")
					.toPath()), "UTF-8");
			assertTrue(kept, kept.startsWith("type: settings\nname: settings\n"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			station.stop();
		}
	}
}
