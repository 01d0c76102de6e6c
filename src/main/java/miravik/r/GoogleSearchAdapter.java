package miravik.r;

import miravik.i.ExecuteStrategy;
import miravik.i.SearchEngineAdapter;
import miravik.i.SearchResult;
import miravik.u.AbstractSearchResult;
import miravik.u.SearchException;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Google Internet search engine adapter.
 */
public class GoogleSearchAdapter implements SearchEngineAdapter {
	protected static final String USER_AGENT="Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; .NET CLR 1.0.3705)";

	/**
	 * @return a search engine label
	 */
	@Override
	public String getLabel() {
		return "Google";
	}
	
	/**
	 * @return Features the search engine supports
	 */
	@Override
	public Set<Feature> getFeatures() {
		return EnumSet.of(Feature.ResultSize,Feature.ExactPattern,Feature.RandomAccess);
	}

	/**
	 * Perform the search query with <code>list</code> of search terms
	 * @return search result list or null
	 */
	@Override
	public SearchResult doQuery(String userAgent, ExecuteStrategy strategy, final Map<String,Object> customParams, final String ... list) throws SearchException {
		// A null agent is replaced by the fixed browser-like string before the result is created.
		if (userAgent == null) {
			userAgent = USER_AGENT;
		}
		// An empty term list yields null instead of a result.
		if (list.length == 0) {
			return null;
		}
		String query = list[0];
		// Only the first 32 terms are kept; any further terms are dropped silently.
		for (int i = 1; i < Math.min(getQuerySize(), list.length); i++) {
			query += " " + list[i];
		}
		return new GoogleSearchResult(strategy, userAgent, query);
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#setCredentials(String...)
	 */
	@Override
	public void setCredentials(String ... credentials) {
	}
	/**
	 * @return maximum number of query items the search engine supports
	 */
	@Override
	public int getQuerySize() {
		return 32;
	}
	
	/**
	 * @return minimum number of page items the search engine produces 
	 */
	@Override
	public int getPageSize() {
		// This value is fixed at 10, and setPageSize below ignores its argument, so the page size
		// cannot be changed.
		return 10;
	}
	
	/**
	 * Set the page size the adapter will use in clients calls
	 * @param pageSize is the page size 
	 */
	@Override
	public void setPageSize(int pageSize) {
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#getStyle()
	 */
	@Override
	public String getStyle() {
		return ".luc {color:#00c}\n"
	     +" .ttc {color:#36c}\n"
	     +" .ttx {font-size:10pt;color:#000}\n"
	     +" .lux {color:#008000}";
	}

	/**
	 * @return User-agent this adapter connects the search engine
	 */
	@Override
	public String getEngineAgent() {
		return "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
	}
	
	/**
	 * @return current adapter name/version
	 * @see miravik.i.SearchEngineAdapter#toString()
	 */
	@Override
	public String toString() {
		return "Google search adapter 1.0";
	}

	/**
	 * An exhausted result set is a normal end; every other SearchException is reported as a
	 * failure.
	 */
	@Override
	public boolean isFailed(SearchException e) {
		return !(e instanceof AbstractSearchResult.ExhaustedResultSetException);
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#getCustomParameterNames()
	 */
	@Override
	public Set<String> getCustomParameterNames() {
		// Null rather than an empty set means this engine has no custom parameters; callers must
		// handle null.
		return null;
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#getCustomSettingsHTML()
	 */
	@Override
	public String getCustomSettingsHTML() {
		return null;
	}

	@Override
	public String getHighlightPattern() {
		return null;
	}
}
