/*
 * Crawls a site depth-first from a start URL with one shared analyzer, following the links each
 * page files as same-host. Pages accepted by isFiltered go into siteMap and their links are
 * visited; the rest go into excMap. Together the two maps keep a URL from being analyzed twice.
 * Crawl limits come from per-thread thresholds read once at construction.
 */
package miravik.a;

import java.io.IOException;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class SiteInfo {
	URL siteUrl;
	Map<URL, PageInfo> siteMap = new HashMap<URL, PageInfo>();
	PageAnalyzer pa;
	Map<URL, Boolean> excMap = new HashMap<URL, Boolean>();

	static class Thresholds {
		int low, high;

		Thresholds(int l, int h) {
			low = l;
			high = h;
		}
	};

	/**
	 * Defaults are 1000 and 20000. The static setters change only the calling thread's values, and
	 * only SiteInfo objects built afterwards on that thread see them.
	 */
	private static ThreadLocal<Thresholds> thresholds = new ThreadLocal<Thresholds>() {
		protected synchronized Thresholds initialValue() {
			return new Thresholds(1000, 20000);
		}
	};
	protected int lowThreshold, highThreshold;

	public SiteInfo(URL surl, String userAgent) {
		this.pa = new PageAnalyzer();
		this.siteUrl = surl;
		Thresholds ths = thresholds.get();
		lowThreshold = ths.low;
		highThreshold = ths.high;
		processUrl(surl, userAgent);
	}

	protected void processUrl(URL url, String userAgent) {
		// skip URLs already processed or excluded
		if (siteMap.get(url) == null && excMap.get(url) == null) {
			try {
				pa.processPage(url, userAgent, null);
				// After a redirect this holds the target page's data, stored under the requested
				// URL. It is null for non-text content, which is then excluded.
				PageInfo pi = pa.pageInfo;
				// exclude URL from processing?
				if (pi != null && isFiltered(pi)) {
					siteMap.put(url, pi);
					System.out.printf("uniquely processing %s...\n", url);
					for (String u : pi.urls.keySet()) {
						processUrl(new URL(u), userAgent);
					}
				} else {
					excMap.put(url, true);
				}
			} catch (IOException e) {
				System.err.printf("Page %s can't be processed due %s\n", url,
						e);
				e.printStackTrace();
			}
		}
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SiteInfo))
			return false;
		SiteInfo si = (SiteInfo) obj;
		return si.siteUrl.equals(this.siteUrl)
				&& si.siteMap.equals(this.siteMap);
	}

	public int hashCode() {
		return siteUrl.hashCode();
	}

	public static void setLowThreshold(int l) {
		(thresholds.get()).low = l;
	}

	public static void setHighThreshold(int l) {
		(thresholds.get()).high = l;
	}

	protected boolean isFiltered(PageInfo pi) {
		return siteMap.size() + excMap.size() < lowThreshold
				|| (siteMap.size() + excMap.size() < highThreshold && pi.baseUrl
						.toString().indexOf(".htm") > 0);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Formatter f = new Formatter(sb);
		f.format("Site: %s\n", this.siteUrl);
		for (PageInfo pi : this.siteMap.values()) {
			if (pi != null)
				sb.append(pi.toString());
		}
		return sb.toString();
	}

}
