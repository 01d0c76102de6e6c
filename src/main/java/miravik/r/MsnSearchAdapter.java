package miravik.r;

import miravik.i.ExecuteStrategy;
import miravik.i.SearchEngineAdapter;
import miravik.i.SearchResult;
import miravik.u.SearchException;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Microsoft msn.com search engine adapter.
 */
public class MsnSearchAdapter implements SearchEngineAdapter {
	private static final String USER_AGENT="Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; .NET CLR 1.0.3705)";

	/**
	 * @return a search engine label
	 */
	@Override
	public String getLabel() {
		return "MSN";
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
	public SearchResult doQuery(String agent, ExecuteStrategy strategy, final Map<String,Object> customParams, final String ... list) throws SearchException {
		// A null agent is replaced by the fixed browser-like string.
		if (agent == null) {
			agent = USER_AGENT;
		}
		// An empty term list yields null instead of a result.
		if (list.length == 0) {
			return null;
		}
		String query = list[0];
		// Only the first 32 terms are joined into the query; the rest are dropped.
		for (int i = 1; i < Math.min(getQuerySize(), list.length); i++) {
			query += " " + list[i];
		}
		return new MsnSearchResult(strategy, agent, query);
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
		// This value is fixed, and setPageSize below ignores its argument.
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
		return ".luc {color: #1f5ba4;padding-left: 20px;font-size: 120%;font-weight: bold;}\n"
				 +".ttc {font-size: 83%;color: #366ab3;}\n"
				 +".ttx {text-align: center; font-family: Arial,sans-serif; font-size: small; voice-family: \"\\\"}\\\"\"; voice-family: inherit; font-size: 90%;}\n"
				 +".lux {color: #008b00;}";
	}

	/**
	 * @return User-agent this adapter connects the search engine
	 */
	@Override
	public String getEngineAgent() {
		return "msnbot/1.0 (+http://search.msn.com/msnbot.htm)";
	}
	
	/**
	 * @return current adapter name/version
	 * @see miravik.i.SearchEngineAdapter#toString()
	 */
	@Override
	public String toString() {
		return "MSN search adapter 1.0";
	}

	/**
	 * Every SearchException counts as a failure, including an exhausted result set that the Google
	 * and CraigsList adapters treat as a normal end.
	 */
	@Override
	public boolean isFailed(SearchException e) {
		return true;
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#getCustomParameterNames()
	 */
	@Override
	public Set<String> getCustomParameterNames() {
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
