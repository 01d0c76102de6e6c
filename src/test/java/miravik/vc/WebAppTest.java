/*
 * Starts the web application from src/main/webapp in an embedded Jetty on a free port and drives
 * its pages over HTTP with one HttpClient shared by all tests. search and submit post the Queryvc
 * form, then find the new job by comparing the job ids that Jobsv lists before and after.
 * completed polls the job's Control call, and found reads the result links off Resultv. The
 * searches reach the engines through the proxy properties that StandIn.start sets in the same JVM.
 */
package miravik.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import miravik.StandIn;

/**
 * The web application in an embedded Jetty as jetty:run starts it (web.xml, the real Main
 * servlet, the views, JSP), with the web stand-in as the HTTP proxy of its searches.
 */
public class WebAppTest {
	static Server server;
	static String base;
	static HttpClient client;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		server.addConnector(connector);
		// AnnotationConfiguration is put before JettyWebXmlConfiguration so that annotations in
		// the application's classes are processed when the context starts.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		base = "http://localhost:" + connector.getLocalPort() + "/search/";
		// The CookieManager keeps whatever cookies the application sets, so every request of the
		// class sends them back.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<String> get(String page) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + page)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String page, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Only values are URL-encoded; names such as CLSearchAdapter.area are sent as given.
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + page))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	static Set<String> all(String regex, String text) {
		// A TreeSet sorts the captures of group 1 and merges repeats, so a job linked twice counts
		// once.
		Set<String> found = new TreeSet<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	static Set<String> jobs() throws Exception {
		return all("Resultv\\?job=([0-9-]+)", get("Jobsv").body());
	}

	/** Submits the query form with a rule "word occurs more than count times"; the new job's id. */
	static String search(String engine, String query, String word, int count, String... more) throws Exception {
		// Condition 1 with compare 1 makes the rule "word occurs more than count times"; the any
		// row is sent with an empty word, and the extra parameters are appended so that a repeated
		// name adds another value.
		String[] form = { "sengine", engine, "query", query, "word", word, "condition", "1", "compare", "1", "count",
				"" + count, "word-any", "", "condition-any", "1", "compare-any", "1", "count-any", "1", "resultsize", "",
				"direction", "direct", "CLSearchAdapter.area", "sys" };
		return submit(concat(form, more));
	}

	/** Posts the query form as given; the new job's id. */
	static String submit(String... form) throws Exception {
		Set<String> before = jobs();
		HttpResponse<String> landed = post("Queryvc", form);
		// A 302 to Jobsv means Main redirected after a null control result; an error renders the
		// form with 200 instead, as emptyQueryShowsTheError expects.
		assertTrue(landed.statusCode() == 302 && landed.headers().firstValue("Location").get().endsWith("/search/Jobsv"));
		Set<String> after = jobs();
		after.removeAll(before);
		// Exactly one new id must appear, which holds while the tests submit one job at a time.
		assertEquals(1, after.size());
		return after.iterator().next();
	}

	static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Polls the job's Control call until its status is completed; the last answer. */
	static String completed(String job) throws Exception {
		// Up to 300 polls of 100 ms, about 30 seconds.
		for (int i = 0; i < 300; i++) {
			String control = get("Jobsv?call=Control&job=" + job).body();
			// The quoted word matches the status value in the JSON answer, as in "erroralert":
			// "completed".
			if (control.contains("\"completed\""))
				return control;
			Thread.sleep(100);
		}
		throw new AssertionError("job " + job + " did not complete");
	}

	static Set<String> found(String job) throws Exception {
		return all("class=\"luc\" href=\"([^\"]+)\"", get("Resultv?job=" + job).body());
	}

	static Set<String> set(String... items) {
		return new TreeSet<String>(Arrays.asList(items));
	}

	@Test
	public void queryFormListsTheEnginesAndLoadsTheirSettings() throws Exception {
		String form = get("Queryvc").body();
		// Only the options before the first </select> are read, which is the engine list.
		assertEquals(set("CraigsList", "Google", "MSN", "Yahoo"), all("<option>([A-Za-z]+)</option>", form.substring(0, form.indexOf("</select>"))));
		assertTrue(get("Queryvc?call=updateSettings&sengine=CraigsList").body().contains("name=\"CLSearchAdapter.area\""));
		// Google has no settings, so its updateSettings answer is empty.
		assertEquals("", get("Queryvc?call=updateSettings&sengine=Google").body());
	}

	@Test
	public void emptyQueryShowsTheError() throws Exception {
		HttpResponse<String> error = post("Queryvc", "sengine", "Google", "query", "");
		assertEquals(200, error.statusCode());
		assertTrue(error.body().contains("<p class=\"error\">miravik.u.SearchException: Empty query</p>"));
	}

	@Test
	public void submittedQueryIsListedAndControlled() throws Exception {
		String job = search("Google", "zebra", "zebra", 1);
		assertTrue(get("Jobsv").body().contains(Jobsv.toLabel(job) + ": <a href=\"Resultv?job=" + job + "\">"));
		// The completed answer for zebra reports a total of 32, with no page processed, broken or
		// found.
		assertEquals("{\"erroralert\": \"completed\", \"total\": 32, \"processed\": 0, \"broken\": 0, \"found\": 0}",
				completed(job).trim());
		assertTrue(get("Resultv?job=" + job).body().contains("<h1>Result for Job: zebra [rule: all of [zebra] has &gt;1"));
		assertTrue(get("Jobsv?call=Control&job=nope").body().contains("\"erroralert\": \"No such job\""));
		get("Jobsv?call=Control&cmd=discard&job=" + job);
		// After discard, Jobsv no longer links the job.
		assertTrue(!jobs().contains(job));
	}

	@Test
	public void googleListsThePagesThatSatisfyTheRule() throws Exception {
		String job = search("Google", "river", "river", 1);
		// 14 pages are processed and 7 are found, the size of RIVER_MORE_THAN_ONCE.
		assertTrue(completed(job).contains("\"processed\": 14, \"broken\": 0, \"found\": 7"));
		assertEquals(RIVER_MORE_THAN_ONCE, found(job));
	}

	/**
	 * The Google, Yahoo and MSN tests share this set, since they expect the same matches from each
	 * engine.
	 */
	static final Set<String> RIVER_MORE_THAN_ONCE = set("http://www.fishing-notes.example/",
			"http://www.fishing-notes.example/seasons.html", "http://www.fishing-notes.example/trout.html",
			"http://www.outdoor-gear.example/boots.html",
			"http://www.river-guide.example/", "http://www.river-guide.example/flies.html",
			"http://www.river-guide.example/maps.html");

	@Test
	public void yahooListsThePagesThatSatisfyTheRule() throws Exception {
		String job = search("Yahoo", "river", "river", 1);
		completed(job);
		assertEquals(RIVER_MORE_THAN_ONCE, found(job));
	}

	@Test
	public void msnListsThePagesThatSatisfyTheRule() throws Exception {
		String job = search("MSN", "river", "river", 1);
		completed(job);
		assertEquals(RIVER_MORE_THAN_ONCE, found(job));
	}

	@Test
	public void blankAllRowLeavesOnlyTheAnyRule() throws Exception {
		// The all row has an empty word, so only the any rule "trout more than 2 times" decides:
		// only trout.html passes, and the result title names just that rule.
		String job = submit("sengine", "Google", "query", "trout", "word", "", "condition", "1", "compare", "1", "count", "1",
				"word-any", "trout", "condition-any", "1", "compare-any", "1", "count-any", "2", "resultsize", "",
				"direction", "direct");
		completed(job);
		assertEquals(set("http://www.fishing-notes.example/trout.html"), found(job));
		// The > of the rule is HTML-escaped as &gt; in the title.
		assertTrue(get("Resultv?job=" + job).body().contains("<h1>Result for Job: trout [rule: any of [trout] has &gt;2], engine:"));
	}

	@Test
	public void craigslistListsTheAdsThatSatisfyTheRule() throws Exception {
		String job = search("CraigsList", "laptop", "laptop", 1);
		completed(job);
		assertEquals(set("http://sfbay.craigslist.org/sys/101.html", "http://sfbay.craigslist.org/sys/102.html",
				"http://sfbay.craigslist.org/sys/104.html"), found(job));
	}

	@Test
	public void resultPageShowsTitleContentAndLength() throws Exception {
		// The rule is trout more than twice on the rainbow query; the result shows the page title
		// as a link, its text, and its length in bytes.
		String job = search("Google", "rainbow", "trout", 2);
		completed(job);
		String page = get("Resultv?job=" + job).body();
		assertTrue(page.contains("<a class=\"luc\" href=\"http://www.fishing-notes.example/trout.html\">Trout in the river</a>"));
		assertTrue(page.contains("<span class=\"ttx\">Trout in the river") && page.contains("hold in the slow water"));
		assertTrue(page.matches("(?s).*<span class=\"ttc\">[0-9]+ bytes, .*"));
	}

	@Test
	public void testPageAndItsCalls() throws Exception {
		String page = get("Test").body();
		assertTrue(page.contains("<td>Greta</td>") && page.contains("value=\"Star Wars III\"") && page.contains("> Kira</label>"));
		// Ids 1 to 6 are set in order, so the retrieved history starts at 2.
		for (int id = 1; id <= 6; id++)
			assertEquals("all set", get("Test?call=viewNumber&id=" + id).body());
		// Without an id the call answers no number.
		assertEquals("no number", get("Test?call=viewNumber").body());
		// the history keeps the five most recent numbers
		assertEquals("{\"numbers\": [\"2\", \"3\", \"4\", \"5\", \"6\"]}", get("Test?call=retrieveNumber").body().trim());
		assertTrue(get("Test?call=Testview").body().contains("<h1>Hello from JSP</h1>"));
	}
}
