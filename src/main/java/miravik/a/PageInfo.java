/*
 * Collects what one page yields: word counts, link counts split into same-host and other-host
 * maps, the title, a short content excerpt and header metadata. The analyzer feeds it words
 * through add(String) and raw attribute values through addUrl. addUrl strips quotes and fragments
 * and resolves relative links against the base URL. When no URL can be built, it treats the value
 * as a function call whose arguments are tried as links. Counts start at 1 and rise by one per
 * repeat.
 */
package miravik.a;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Structure for information about one html page
 * 
 */
public class PageInfo {
	/**
	 * Built with a null base, so it has no host and no default title.
	 */
	public static final PageInfo EMPTY_PAGEINFO = new PageInfo(null);
	protected URL baseUrl;
	String title, contentType;
	long contentLength, lastModified;
	/**
	 * buffer to retrieve content for annotation purposes. By default it's 200
	 * symbols max
	 */
	StringBuffer content;
	protected SortedMap<String, Integer> words;
	protected Map<String, Integer> urls;
	protected Map<String, Integer> extUrls;
	protected String baseHost;
	protected Object custom;

	PageInfo(URL baseUrl) {
		this.baseUrl = baseUrl;
		words = new TreeMap<String, Integer>();
		urls = new HashMap<String, Integer>();
		extUrls = new HashMap<String, Integer>();
		content = new StringBuffer(100);

		if (this.baseUrl != null) {
			this.baseHost = this.baseUrl.getHost();
			/*
			 * by default if no title tag is encountered, the untitled document
			 */
			this.title = "Untitled";
		}
	}

	/**
	 * Words are keyed after trimming and lowercasing, so "Foo " followed by "foo" leaves the count
	 * of "foo" at 2.
	 */
	void add(String w) {
		String ind = PageInfo.normalize(w);
		if (ind == null)
			return;
		Integer val = words.get(ind), val1;
		if (val == null)
			val1 = new Integer(1);
		else
			val1 = val + 1;
		words.put(ind, val1);
	}

	/**
	 * The URL is filed under its toString form: in urls when its host equals the page host, in
	 * extUrls otherwise.
	 */
	void add(URL url) {
		Map<String, Integer> umap = urls;
		String key = url.toString();
		if (!isLocal(url)) {
			umap = extUrls;
		}
			Integer val = umap.get(key), val1;
			if (val == null)
				val1 = new Integer(1);
			else
				val1 = val + 1;
			umap.put(key, val1);
	}

	void addUrl(String uArg) {
		uArg = PageInfo.normalizeURL(uArg);
		URL url = null;
		try {
			if (uArg.indexOf(':') < 0) {
				throw new MalformedURLException("No protocol in " + uArg);
			}
			url = new URL(uArg);
		} catch (MalformedURLException ex) {
			try {
				url = new URL(this.baseUrl, uArg);
			} catch (MalformedURLException ex2) {
			}
		}
		// If both attempts fail, as for "javascript:open('a.html')" whose scheme no handler knows,
		// the value goes to parseCall instead.
		if (url != null)
			add(url);
		else
			// it's probably a call
			parseCall(uArg);
	}

	public static String normalize(String w) {
		return w.trim().toLowerCase();
	}

	/**
	 * Removes one leading and one trailing quote and everything from the first '#', so
	 * "'a.html#top'" becomes "a.html". A lone quote is kept, since the end index would not pass
	 * the start index.
	 */
	public static String normalizeURL(String u) {
		if (u.length() == 0)
			return u;
		int ind = 0;

		if (u.charAt(ind) == '"' || u.charAt(ind) == '\'')
			ind++;

		int eind = u.length() - 1;
		if (u.charAt(eind) != '"' && u.charAt(eind) != '\'')
			eind++;

		if (eind > ind)
			u = u.substring(ind, eind);

		if ((ind = u.indexOf('#')) >= 0)
			u = u.substring(0, ind);
		return u;
	}

	protected boolean isLocal(URL url) {
		return this.baseHost.equals(url.getHost());
	}

	/**
	 * Used to recognize javascript or function call
	 * 
	 */
	protected enum State {
		FUNC, PARAM, SEP
	};

	/**
	 * Skips to the first '(' and then hands each comma-separated argument to addUrl until ')'. In
	 * "open('a.html')" the argument "'a.html'" loses its quotes and is resolved as a link. Text
	 * after ')' is ignored.
	 */
	protected void parseCall(String call) {
		CharacterIterator it = new StringCharacterIterator(call);
		State state = State.FUNC;
		StringBuffer param = new StringBuffer();
		for (char c = it.next(); c != CharacterIterator.DONE; c = it
				.next()) {
			switch (state) {
			case FUNC:
				if (c == '(')
					state = State.PARAM;
				break;

			case PARAM:
				// add parameter from javascript url
				if (c == ',') {
					// next parameter
					addUrl(param.toString());
					param.setLength(0);
				} else if (c == ')') {
					// end of parameter
					addUrl(param.toString());
					state = State.SEP;
				} else {
					param.append(c);
				}
				break;
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Formatter f = new Formatter(sb);
		f.format("Base URL:%s title: %s\n", this.baseUrl, this.title);
		sb.append("Words:\n");
		for (String w : this.words.keySet())
			f.format("%s:%d\n", w, this.words.get(w));
		sb.append("Refs:\n");
		for (String r : this.urls.keySet())
			f.format("%s:%d\n", r, this.urls.get(r));
		sb.append("Other URLs:\n");
		for (String r : this.extUrls.keySet())
			f.format("%s:%d\n", r, this.extUrls.get(r));
		return sb.toString();
	}

	public String getTitle() {
		return this.title;
	}

	public URL getURL() {
		return this.baseUrl;
	}

	public Map<String, Integer> getExternalURLs() {
		return extUrls;
	}

	/**
	 * Lookup is exact, so callers must pass the trimmed lowercase form that add stores; an unseen
	 * word gives 0.
	 */
	public int wasMet(String w) {
		Integer cnt = this.words.get(w);
		if (cnt != null)
			return cnt.intValue();
		else
			return 0;
	}

	public String getContent() {
		return content.toString();
	}

	public void setCustomData(Object data) {
		custom = data;
	}

	public Object getCustomData() {
		return custom;
	}

	/**
	 * A value of 0, which URLConnection reports when the header is missing, yields null.
	 */
	public Date getLastModified() {
		return (this.lastModified > 0) ? new Date(this.lastModified) : null;
	}

	public long getLength() {
		return this.contentLength;
	}
}
