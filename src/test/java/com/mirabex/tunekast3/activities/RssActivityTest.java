/*
 * Tests the RSS screen against a local HttpServer serving two small feeds. A screen given both
 * feed URLs and a limit of two headlines must list the newest two across the feeds, newest first,
 * under the given title. A screen opened with no feed must finish at once. The server starts
 * before each test and stops after it.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}
	/**
	 * A new server is created for each test in startServer and stopped in stopServer.
	 */
	private HttpServer server;

	/**
	 * Builds an RSS 2.0 feed from pairs of title and publish date. An odd number of arguments
	 * would read past the end of the array.
	 */
	private static String feed(String... items) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
				+ "<link>http://127.0.0.1/</link>");
		for (int i = 0; i < items.length; i += 2) {
			// The link ends with the pair's index, so every item in a feed gets its own link.
			xml.append("<item><title>").append(items[i]).append("</title><link>http://127.0.0.1/").append(i)
					.append("</link><pubDate>").append(items[i + 1]).append("</pubDate></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	/**
	 * Every request on the path gets the same UTF-8 body with status 200 and its byte length as
	 * Content-Length.
	 */
	private void serve(String path, final String body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which url then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The three items are dated 7, 9 and 10 December, so their order depends on the dates and
		// not on the feeds.
		serve("/news.xml", feed("Old news", "Mon, 07 Dec 2026 08:00:00 GMT", "Latest news", "Thu, 10 Dec 2026 08:00:00 GMT"));
		serve("/sport.xml", feed("Sport", "Wed, 09 Dec 2026 08:00:00 GMT"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void listsTheHeadlinesOfAllFeedsNewestFirst() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssActivity.class);
		// Several feed URLs go in one extra, separated by newlines.
		intent.putExtra("SHARED_RSS_URL", url("/news.xml") + "\n" + url("/sport.xml"));
		intent.putExtra("SHARED_RSS_TITLE", "Headlines");
		// Three headlines exist but only two may be listed, so Old news, the oldest, must drop
		// out.
		intent.putExtra("SHARED_RSS_HEADLINES", 2);
		RssActivity activity = Robolectric.buildActivity(RssActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.rss_list);
		// The feeds may arrive one after the other. Waiting until Sport is second means both have
		// been merged.
		StationTestServer.idleUntil(() -> list.getAdapter().getCount() >= 2
				&& "Sport".equals(((RssItem) list.getAdapter().getItem(1)).getTitle()));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Latest news", ((RssItem) list.getAdapter().getItem(0)).getTitle());
		assertEquals("Sport", ((RssItem) list.getAdapter().getItem(1)).getTitle());
		assertEquals("Headlines", ((TextView) activity.findViewById(R.id.rss_header_title)).getText().toString());
	}

	@Test
	public void closesWithoutFeed() {
		// The intent has no extras, so the screen has no feed to show and must be finishing.
		RssActivity activity = Robolectric.buildActivity(RssActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RssActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
	}
}
