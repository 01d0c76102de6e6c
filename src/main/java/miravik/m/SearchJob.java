/*
 * Runs one search: init builds a page pool, parses the query and gathers engine settings, then
 * execute walks the engine's results in the query's direction. Each new URL goes to the pool,
 * where a worker analyzes the page, keeps it if the query matches, may follow its links and
 * records broken pages. pending and listed together let getStatus detect completion, while cancel,
 * pause and resume steer the walk through proceed.
 */
package miravik.m;

import miravik.a.PageAnalyzer;
import miravik.a.PageInfo;
import miravik.i.SearchEngineAdapter;
import miravik.i.SearchResult;
import miravik.u.SearchException;
import miravik.u.logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;

import org.aldan3.servlet.BasePageService;

/**
 * The representation of the search action.
 * 
 *  
 */
public class SearchJob implements Runnable {
	public static final String JOB_V = "job";
	public static final String CMD_V = "cmd";
	public static final String TOTAL_FF = "total";
	public static final String PROCESSED_FF = "processed";
	public static final String BROKEN_FF = "broken";
	public static final String FOUND_FF = "found";

	public enum Status {
		initiated, progress, failed, completed
	}

	protected Query query;

	protected SearchEngineAdapter engine;
	protected String ua;
	protected ServletContext sc;

	protected Map<String, PageInfo> unfiltered;
	protected Status status;

	protected List<PageInfo> searchResult;
	protected List<URL> broken;

	protected Map<String, Object> settings;

	private boolean simulate;
	private ThreadPoolExecutor executor;
	private int counter;

	private volatile boolean stopRequested;
	private volatile boolean paused;
	/** Pages handed out for analysis and not done yet. */
	private final AtomicInteger pending = new AtomicInteger();
	/** The engine's list has been read. */
	private volatile boolean listed;

	public void init(BasePageService ps, SearchEngineAdapter engine) throws SearchException {
	    // Threads beyond engine.getPageSize() start only after 1000 tasks are queued, and a page
	    // size below 0 or above 1000 makes the constructor throw IllegalArgumentException.
	    // afterExecute balances the pending increment in getForProcess.
	    executor = new ThreadPoolExecutor(engine.getPageSize(), 1000, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000), new ThreadFactory() {
			public Thread newThread(Runnable r) {
		    	Thread th = new Thread(r, "page-thread-" + counter++);
		    	th.setDaemon(true);
		    	return th;
			}
	    }) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				pending.decrementAndGet();
			}
	    };
		executor.allowCoreThreadTimeOut(true);

		this.query = Query.create(ps);
		this.engine = engine;
		this.ua = ps.getHeader("User-Agent");

		unfiltered = Collections.synchronizedMap(new HashMap<String, PageInfo>(100));
		searchResult = Collections.synchronizedList(new ArrayList<PageInfo>(100));
		broken = Collections.synchronizedList(new ArrayList<URL>(100));

		status = Status.initiated;

		// Each custom parameter the engine names is copied from the request, null when absent;
		// settings stays null if the engine gives no set.
		Set<String> settingsProps = engine.getCustomParameterNames();
		if (settingsProps != null) {
			settings = new LinkedHashMap<String, Object>(settingsProps.size());
			for (String p : settingsProps)
				settings.put(p, ps.getStringParameterValue(p, null, 0));
		}

		simulate = false;
	}

	public void execute() {
		status = Status.progress;
		try {
			SearchResult sr = engine.doQuery(ua, query.getDirection(), settings, query.getQuery());

			switch (query.direction) {
				case random:
				case direct:
					// random shares the forward walk with direct. Indexes are one-based, so the
					// result at position 0 gets index 1 and index 0 is left for followed links.
					while (proceed() && sr.next()) {
						URL url = sr.getURL();
						if (!needScan(url))
							continue;
						getForProcess(url, sr.getCurrentPosition() + 1, engine.getHighlightPattern());
					}
					break;
				case reverse:
					for (sr.last(); sr.getCurrentPosition() >= 0 && proceed(); sr.prev()) {
						URL url = sr.getURL();
						if (!needScan(url))
							continue;
						getForProcess(url, sr.getCurrentPosition() + 1, engine.getHighlightPattern());
					}
					break;
			}
		} catch (SearchException e) {
			e.printStackTrace();
			// If the engine says the error is not final, status stays progress, and since finally
			// sets listed, getStatus reports completed once pending reaches zero.
			if (engine.isFailed(e))
				status = Status.failed;
			return;
		} catch (Exception e) {
			e.printStackTrace();

			status = Status.failed;
			return;
		} finally {
			logger.log("found :" + searchResult.size());
			// Set on every exit, so getStatus knows the engine's list will be read no further.
			listed = true;
		}
	}

	/**
	 * Requests the search to stop.
	 */
	public synchronized void cancel() {
		stopRequested = true;
		notifyAll();
	}

	public void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	/**
	 * Holds the job while it is paused.
	 * 
	 * @return false once the search is to stop
	 */
	private synchronized boolean proceed() throws InterruptedException {
		// pause only sets the flag; the walk blocks here at its next step until resume or cancel
		// calls notifyAll on this monitor.
		while (paused && !stopRequested)
			wait();
		return !stopRequested;
	}

	protected boolean needScan(URL url) {
		logger.log("Check :" + url);
		if (simulate)
			return false;
		String key;
		// With the strict flag the key is the host, so only the first URL of each domain is
		// scanned; the placeholder marks the key as seen.
		if (query.noSameDomain)
			key = url.getHost();
		else
			key = url.toString();

		if (unfiltered.get(key) != null)
			return false;

		unfiltered.put(key, PageInfo.EMPTY_PAGEINFO);

		return true;
	}

	private void getForProcess(final URL url, final long index, final String highlightPat) {
		pending.incrementAndGet();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				
				PageAnalyzer an = new PageAnalyzer();
				try {

					logger.log("Process :" + url);
					an.processPage(url, engine.getEngineAgent(), highlightPat);

					PageInfo pi = an.getPageInfo();// null if error !
					if (pi != null) {
						pi.setCustomData(index);

						if (query.match(pi)) {
							searchResult.add(pi);
							// Followed links are submitted with index 0, so they are followed one
							// level deep and bypass needScan.
							if (query.comprehensiveSearch && index > 0)
								for (String pg : pi.getExternalURLs().keySet())
										try {
											getForProcess(new URL(pg), 0L, highlightPat);
										} catch (MalformedURLException e) {
											// skip this url                        
										}
						}

						// stop once enough results are found
						if (query.maxResultSize > 0 && searchResult.size() >= query.maxResultSize) {
							// Stops the walk at proceed's next check; queued tasks still run, so
							// results can pass the limit. Zero or less means no limit.
							stopRequested = true;
						}
					} else {
						broken.add(url);
						logger.log("Broken:" + url);
					}
				} catch (IOException ioex) {
					logger.error("" + ioex);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "Job: " + query + ", engine:" + engine;
	}

	@Override
	public void run() {
		execute();
	}

	public Status getStatus() {
		// Completion is derived lazily: the walk has ended, status is still progress and no page
		// task is pending.
		if (status == Status.progress && listed && pending.get() == 0)
				status = Status.completed;
		
		return status;
	}

	public List<PageInfo> getResult() {
		return searchResult;
	}

	public Map<String, PageInfo> getProcessed() {
		return unfiltered;
	}

	public List<URL> getBroken() {
		return broken;
	}

	public SearchEngineAdapter getEngine() {
		return engine;
	}
}
