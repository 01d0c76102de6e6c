/*
 * Keeps search jobs by key and runs each on a shared daemon pool; callers add a job, fetch it by
 * the returned key and discard it when done.
 */
package miravik.m;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread controller running search jobs in a thread pool. Thread name:
 * "process-thread-" + counter.
 * 
 *  
 */
public class SearchProcessor {

	protected Map<String, SearchJob> jobs;
	protected ThreadPoolExecutor executor;
	private int counter;

	public SearchProcessor() {
		jobs = new ConcurrentHashMap<String, SearchJob>(100);

		executor = new ThreadPoolExecutor(10, 100, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000),
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread th = new Thread(r, "process-thread-" + counter++);
						th.setDaemon(true);
						return th;
					}
			});
	}

	public synchronized String add(SearchJob sj) { 
		// The key joins the time in tenths of a second with the job count plus one; 1234567 ms
		// with two stored jobs gives 12345-3. Synchronized so concurrent adds see different
		// counts.
		String key = "" + System.currentTimeMillis() / 100 + '-' + (jobs.size() + 1);
		jobs.put(key, sj);

		executor.execute(sj);

		return key;
	}

	public SearchJob getJob(String key) {
		return jobs.get(key);
	}

	public Set<String> getJobNames() {
		return jobs.keySet();
	}

	public void discard(String key) {
		jobs.remove(key);
	}
}
