package miravik.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import miravik.StandIn;

/**
 * PageAnalyzer's command line and the SiteInfo crawl, on the web stand-in.
 */
public class PageAnalyzerTest {
	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void mainPrintsTitleWordsAndLinks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PageAnalyzer.main("http://www.fishing-notes.example/trout.html");
		} finally {
			System.setOut(out);
		}
		String info = printed.toString();
		assertTrue(info.startsWith("Base URL:http://www.fishing-notes.example/trout.html title: Trout in the river\nWords:\n"));
		assertTrue(info.contains("\ntrout:6\n") && info.contains("\nriver:3\n"));
		assertTrue(info.contains("Refs:\nhttp://www.fishing-notes.example/index.html:1\nOther URLs:\n"));
		assertTrue(info.contains("\nhttp://www.river-guide.example/flies.html:1\n"));
	}

	@Test
	public void softSeparatorKeepsTheWordGrowingAndCountsItOnce() throws Exception {
		File page = File.createTempFile("words", ".html");
		page.deleteOnExit();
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
	public void siteInfoCrawlsTheLocalPagesOfTheSite() throws Exception {
		SiteInfo site = new SiteInfo(new URL("http://www.fishing-notes.example/"), null);
		HashSet<String> pages = new HashSet<String>();
		for (URL url : site.siteMap.keySet())
			pages.add(url.toString());
		String host = "http://www.fishing-notes.example/";
		assertEquals(new HashSet<String>(Arrays.asList(host, host + "index.html", host + "trout.html", host + "bait.html",
				host + "knots.html", host + "seasons.html")), pages);
		assertTrue(site.toString().startsWith("Site: " + host + "\n"));
	}
}
