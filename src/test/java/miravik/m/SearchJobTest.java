/*
 * Drives SearchJob through query forms that form builds on a Queryvc with a proxied request. The
 * engine is either GoogleSearchAdapter over the local proxy or hand-made SearchEngineAdapter and
 * SearchResult proxies. Jobs run on a test thread through run or through execute, and completes
 * waits for them by polling getStatus. The tests cover pause, resume and cancel, when the status
 * turns completed, idle page threads, extended search and the reverse direction.
 */
package miravik.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.aldan3.servlet.BasePageService;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import miravik.StandIn;
import miravik.a.PageInfo;
import miravik.i.SearchEngineAdapter;
import miravik.i.SearchResult;
import miravik.r.GoogleSearchAdapter;
import miravik.u.SearchException;
import miravik.vc.Queryvc;

/**
 * The job control of Jobsv and the search options of Queryvc, through SearchJob on the web
 * stand-in.
 */
public class SearchJobTest {
	/**
	 * QueryTest reads this too, to analyse the same page.
	 */
	static final String TROUT = "http://www.fishing-notes.example/trout.html";

	@BeforeClass
	public static void standIn() throws IOException {
		StandIn.start();
	}

	/** The query form as Queryvc hands it to SearchJob.init; a repeated name gives a rule row each. */
	static BasePageService form(String... params) {
		final Map<String, String[]> values = new HashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			// Values are gathered per name in order: form("word", "a", "word", "b") maps word to
			// [a, b], so index 1 of word reads b.
			String[] old = values.getOrDefault(params[i], new String[0]);
			String[] now = Arrays.copyOf(old, old.length + 1);
			now[old.length] = params[i + 1];
			values.put(params[i], now);
		}
		// The request answers only getParameterValues; any other call returns null.
		final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				SearchJobTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameterValues") ? values.get(args[0]) : null);
		return new Queryvc() {
			{
				// The instance initializer of an anonymous subclass sets the protected req field,
				// which Main.service sets for a routed request.
				req = request;
			}
		};
	}

	static SearchJob job(SearchEngineAdapter engine, String... params) throws SearchException {
		SearchJob job = new SearchJob();
		job.init(form(params), engine);
		return job;
	}

	static void completes(SearchJob job) throws InterruptedException {
		// Up to 200 polls of 50 ms, about 10 seconds, before the assert fails.
		for (int i = 0; i < 200 && job.getStatus() != SearchJob.Status.completed; i++)
			Thread.sleep(50);
		assertEquals(SearchJob.Status.completed, job.getStatus());
	}

	@Test
	public void pausedJobHandsOutNoPageUntilResumedAndStopStillEndsIt() throws Exception {
		SearchJob job = job(new GoogleSearchAdapter(), "query", "river", "word", "river");
		// The job is paused before its thread starts, so it must process nothing in 500 ms; after
		// resume, the river query processes 14 pages.
		job.pause();
		Thread run = new Thread(job);
		run.start();
		Thread.sleep(500);
		assertEquals(0, job.getProcessed().size());
		job.resume();
		run.join(10000);
		completes(job);
		assertEquals(14, job.getProcessed().size());

		SearchJob stopped = job(new GoogleSearchAdapter(), "query", "river", "word", "river");
		stopped.pause();
		run = new Thread(stopped);
		run.start();
		Thread.sleep(200);
		// cancel must end a paused run within 5 seconds without processing any page.
		stopped.cancel();
		run.join(5000);
		assertFalse(run.isAlive());
		assertEquals(0, stopped.getProcessed().size());
	}

	@Test
	public void statusCompletesOnlyWhenEveryHandedOutPageIsDone() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			try {
				// The handler blocks until the latch is released, which keeps the one page in
				// flight.
				release.await();
			} catch (InterruptedException e) {
			}
			byte[] body = "<title>Slow</title> river river\n".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		slow.start();
		final URL page = new URL("http://localhost:" + slow.getAddress().getPort() + "/slow.html");
		final long[] position = { -1 };
		final SearchResult listing = (SearchResult) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SearchResult.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					// The position starts at -1: the first next makes it 0 and returns true, and
					// the second makes it 1 and returns false, so the listing holds exactly one
					// result.
					case "next": return ++position[0] < 1;
					case "getURL": return page;
					case "getCurrentPosition": return position[0];
					default: return null;
					}
				});
		SearchEngineAdapter engine = (SearchEngineAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SearchEngineAdapter.class }, (proxy, method, args) -> method.getName().equals(
						"getPageSize") ? 1 : method.getName().equals("doQuery") ? listing : null);
		try {
			SearchJob job = job(engine, "query", "river", "word", "river");
			job.execute();
			// execute has returned while the page fetch is still blocked, so the job must stay in
			// progress even though the listing is exhausted.
			assertEquals(SearchJob.Status.progress, job.getStatus());
			release.countDown();
			completes(job);
			assertEquals(1, job.getResult().size());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void pageThreadsEndOnceTheJobIsIdle() throws Exception {
		SearchJob job = job(new GoogleSearchAdapter(), "query", "river", "word", "river");
		job.execute();
		completes(job);
		Field executor = SearchJob.class.getDeclaredField("executor");
		executor.setAccessible(true);
		// The executor field is read by reflection, and its pool must shrink to no threads within
		// about 15 seconds of completion.
		ThreadPoolExecutor pages = (ThreadPoolExecutor) executor.get(job);
		for (int i = 0; i < 150 && pages.getPoolSize() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, pages.getPoolSize());
	}

	@Test
	public void extendedSearchAnalysesTheExternalPagesOfMatches() throws Exception {
		// With extended 1, the expected set includes a page of another host besides trout.html.
		SearchJob job = job(new GoogleSearchAdapter(), "query", "rainbow", "word", "river", "extended", "1");
		job.execute();
		completes(job);
		Set<String> found = new HashSet<String>();
		for (PageInfo pi : job.getResult())
			found.add(pi.getURL().toString());
		// rods.html is analysed too, but holds river only once
		assertEquals(new HashSet<String>(Arrays.asList(TROUT, "http://www.river-guide.example/flies.html")), found);
	}

	@Test
	public void reverseProcessesTheSamePagesAsDirect() throws Exception {
		SearchJob direct = job(new GoogleSearchAdapter(), "query", "river", "word", "river");
		direct.execute();
		SearchJob reverse = job(new GoogleSearchAdapter(), "query", "river", "word", "river", "direction", "reverse");
		reverse.execute();
		assertEquals(14, reverse.getProcessed().size());
		// Only the key sets of the processed pages are compared, so the order of processing may
		// differ.
		assertEquals(direct.getProcessed().keySet(), reverse.getProcessed().keySet());
	}
}
