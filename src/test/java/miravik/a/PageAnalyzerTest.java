/*
 * Checks what PageAnalyzer records in PageInfo for pages read through the local proxy that
 * StandIn.start configures, for temporary files and for a loopback HttpServer, and what SiteInfo
 * maps when it crawls one site. Each test builds its own analyzer, so the only state the tests
 * share is the JVM-wide proxy set up once before the class.
 */
package miravik.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import miravik.StandIn;

/**
 * PageAnalyzer's command line and the SiteInfo crawl, on the web stand-in.
 */
public class PageAnalyzerTest {
	@BeforeClass
	public static void standIn() throws Exception {
		// StandIn.start keeps a static flag, so every test class may call it while the proxy
		// starts only once per JVM.
		StandIn.start();
	}

	@Test
	public void mainPrintsTitleWordsAndLinks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints its report instead of returning it, so System.out is swapped for a buffer
		// and put back in finally, even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			PageAnalyzer.main("http://www.fishing-notes.example/trout.html");
		} finally {
			System.setOut(out);
		}
		String info = printed.toString();
		assertTrue(info.startsWith("Base URL:http://www.fishing-notes.example/trout.html title: Trout in the river\nWords:\n"));
		// The word lines after Words: come in an order the test does not fix, so each count is
		// looked for with contains rather than by position.
		assertTrue(info.contains("\ntrout:6\n") && info.contains("\nriver:3\n"));
		assertTrue(info.contains("Refs:\nhttp://www.fishing-notes.example/index.html:1\nOther URLs:\n"));
		assertTrue(info.contains("\nhttp://www.river-guide.example/flies.html:1\n"));
	}

	@Test
	public void softSeparatorKeepsTheWordGrowingAndCountsItOnce() throws Exception {
		File page = File.createTempFile("words", ".html");
		page.deleteOnExit();
		// The dots in "May." and in the host name must not split words: may, may. and the dotted
		// host are each expected once, and the dot-less joined form never.
		Files.writeString(page.toPath(), "<p>Write to www.example.com in May.</p>\n");
		PageAnalyzer analyzer = new PageAnalyzer();
		analyzer.processPage(page.toURI().toURL(), null, null);
		PageInfo info = analyzer.getPageInfo();
		assertEquals(1, info.wasMet("may"));
		assertEquals(1, info.wasMet("may."));
		assertEquals(1, info.wasMet("www.example.com"));
		assertEquals(0, info.wasMet("wwwexamplecom"));
	}

	@Test
	public void unquotedAttributeValueEndsAtWhitespaceOrTheTagEnd() throws Exception {
		File page = File.createTempFile("tags", ".html");
		page.deleteOnExit();
		// The unquoted type value must end at the space so that src is still read and resolved
		// against the file URL; the script body must not count as words, and the unquoted href
		// must end at >.
		Files.writeString(page.toPath(), "<script type=text/javascript src=\"lib.js\">var hidden;</script>\n"
				+ "<p>see<a href=x.html>here</a>\n");
		PageAnalyzer analyzer = new PageAnalyzer();
		analyzer.processPage(page.toURI().toURL(), null, null);
		PageInfo info = analyzer.getPageInfo();
		assertEquals(0, info.wasMet("hidden"));
		assertEquals(1, info.wasMet("see"));
		assertTrue(info.urls.containsKey(new URL(page.toURI().toURL(), "lib.js").toString()));
	}

	@Test
	public void charsetComesFromContentTypeOrAnUppercaseMetaTag() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean meta = exchange.getRequestURI().getPath().equals("/meta.html");
			// Both bodies are ISO-8859-1 bytes: header.html names the charset in Content-Type,
			// while meta.html names it only in an uppercase META tag, followed by 4900 characters
			// of filler before café.
			byte[] body = (meta ? "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">"
					+ " filler".repeat(700) + " caf\u00e9\n" : "<p>caf\u00e9</p>\n").getBytes(StandardCharsets.ISO_8859_1);
			if (meta)
				exchange.getResponseHeaders().set("Content-Type", "text/html");
			else {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
				exchange.getResponseHeaders().set("Content-Encoding", "identity");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			for (String name : new String[] { "header.html", "meta.html" }) {
				PageAnalyzer analyzer = new PageAnalyzer();
				analyzer.processPage(new URL(base + name), null, null);
				// café counts once only if the single byte for é was decoded as ISO-8859-1 for
				// both pages.
				assertEquals(name, 1, analyzer.getPageInfo().wasMet("caf\u00e9"));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void siteInfoCrawlsTheLocalPagesOfTheSite() throws Exception {
		SiteInfo site = new SiteInfo(new URL("http://www.fishing-notes.example/"), null);
		HashSet<String> pages = new HashSet<String>();
		// Keys are compared as strings, since URL equality may resolve host names; the expected
		// set holds only pages of the start host.
		for (URL url : site.siteMap.keySet())
			pages.add(url.toString());
		String host = "http://www.fishing-notes.example/";
		assertEquals(new HashSet<String>(Arrays.asList(host, host + "index.html", host + "trout.html", host + "bait.html",
				host + "knots.html", host + "seasons.html")), pages);
		assertTrue(site.toString().startsWith("Site: " + host + "\n"));
	}
}
