/*
 * Checks the result cursors of the CraigsList, Google and Yahoo adapters, run with
 * ExecuteStrategy.direct. They go through the local proxy, except Yahoo, which reaches a loopback
 * server by overriding makeURL.
 */
package miravik.r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import miravik.StandIn;
import miravik.i.ExecuteStrategy;

/**
 * The engines' result cursors on the web stand-in.
 */
public class SearchResultTest {
	@BeforeClass
	public static void standIn() throws IOException {
		StandIn.start();
	}

	@Test
	public void craigslistSearchesTheGivenRegion() throws Exception {
		Map<String, Object> settings = new HashMap<String, Object>();
		// The REGION setting chooses the host of the ad links; here the listing holds one ad.
		settings.put(CLSearchAdapter.REGION, "newyork");
		CLSearchResult ads = new CLSearchResult(ExecuteStrategy.direct, null, "laptop", settings);
		assertTrue(ads.next());
		assertEquals("http://newyork.craigslist.org/sys/301.html", ads.getURL().toString());
		assertFalse(ads.next());
	}

	@Test
	public void moveStepsByTheDelta() throws Exception {
		GoogleSearchResult pages = new GoogleSearchResult(ExecuteStrategy.direct, null, "river");
		pages.next();
		// After the first next the position is 0, so move(3) lands on 3; move(-4) would reach -1,
		// so it returns false.
		assertTrue(pages.move(3));
		assertEquals(3, pages.getCurrentPosition());
		assertFalse(pages.move(-4));
	}

	@Test
	public void yahooTotalIsReadWithItsGroupingInAnyLocale() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html><body><div><p><span>1 - 10 of 1,234 results</span></p></div></body></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		Locale locale = Locale.getDefault();
		// Under the German default a comma separates decimals, so the total reads as 1234 only if
		// its comma is taken as grouping whatever the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			final URL page = new URL("http://localhost:" + server.getAddress().getPort() + "/search");
			YahooSearchResult results = new YahooSearchResult(ExecuteStrategy.direct, null, "river") {
				@Override
				protected URL makeURL(String query, long chunkSlot) {
					return page;
				}
			};
			// 1,234 is capped at 1000
			assertEquals(1000, results.getResultSize());
		} finally {
			// Locale.setDefault is JVM-wide, so the old locale is restored in finally, before the
			// server stops.
			Locale.setDefault(locale);
			server.stop(0);
		}
	}
}
