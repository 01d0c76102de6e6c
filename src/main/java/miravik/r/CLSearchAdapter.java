package miravik.r;

import miravik.i.ExecuteStrategy;
import miravik.i.SearchEngineAdapter;
import miravik.i.SearchResult;
import miravik.u.AbstractSearchResult;
import miravik.u.SearchException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Connector to the Craigs List search page
 */
public class CLSearchAdapter implements SearchEngineAdapter {
	protected static final String AREA="CLSearchAdapter.area";
	protected static final String MIN_NAME="CLSearchAdapter.minName";
	protected static final String MAX_NAME="CLSearchAdapter.maxName";
	protected static final String MIN_VALUE="CLSearchAdapter.minValue";
	protected static final String MAX_VALUE="CLSearchAdapter.maxValue";
	protected static final String REGION="CLSearchAdapter.region";
	int pageSize=100;
	/**
	 * Perform the search query with <code>list</code> of search terms
	 * @return search result list
	 */
	@Override
	public SearchResult doQuery(final String agent, final ExecuteStrategy strategy, final Map<String,Object> customParams, final String... list) throws SearchException {
		// An empty term list yields null rather than a result, so callers must check for null
		// before using the returned SearchResult.
		if (list.length == 0) {
			return null;
		}
		String query = list[0];
		// Terms beyond getQuerySize() are dropped silently; with the limit of 1000 a list of 1200
		// terms keeps only the first 1000, joined by single spaces.
		for (int i = 1; i < Math.min(getQuerySize(), list.length); i++) {
			query += " " + list[i];
		}
		// The agent is passed through unchanged here, even when null; unlike the other adapters no
		// default user agent is substituted.
		return new CLSearchResult(strategy, agent, query, customParams);
	}

	/**
	 * @return User-agent this adapter connects the search engine
	 */
	@Override
	public String getEngineAgent() {
		return "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 2.0.50727)";
	}

	/**
	 * @return Features the search engine supports
	 */
	@Override
	public Set<Feature> getFeatures() {
		return EnumSet.of(Feature.ResultSize,Feature.ExactPattern,Feature.RandomAccess);
	}

	/**
	 * @return a search engine label
	 */
	@Override
	public String getLabel() {
		return "CraigsList";
	}

	/**
	 * @return minimum number of page items the search engine produces 
	 */
	@Override
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @return maximum number of query items the search engine supports
	 */
	@Override
	public int getQuerySize() {
		return 1000;
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#getStyle()
	 */
	@Override
	public String getStyle() {
		return ".luc {font-size:small}\n .ttx {}\n .lux {color:#15758f}";
	}

	/**
	 * Only an exhausted result set counts as a normal end; every other SearchException is reported
	 * as a failure.
	 */
	@Override
	public boolean isFailed(SearchException e) {
		return !(e instanceof AbstractSearchResult.ExhaustedResultSetException);
	}

	/**
	 * @see miravik.i.SearchEngineAdapter#setCredentials(String...)
	 */
	@Override
	public void setCredentials(String ...  credent) {
	}
	
	/**
	 * Set the page size the adapter will use in clients calls
	 * @param pageSize is the page size 
	 */
	@Override
	public void setPageSize(int pageSize) {
		// The stored value is not checked, so zero or a negative size is kept as given.
		this.pageSize=pageSize;
	}

	/**
	 * @return current adapter name/version
	 * @see miravik.i.SearchEngineAdapter#toString()
	 */
	@Override
	public String toString() {
		return "Craigs List search adapter 1.0";
	}

	/**
	 * A new set is built on each call, so callers may modify it without affecting later calls.
	 */
	@Override
	public Set<String> getCustomParameterNames() {
		return new HashSet<String>(Arrays.asList(
				CLSearchAdapter.AREA,
				CLSearchAdapter.MIN_NAME,
				CLSearchAdapter.MAX_NAME,
				CLSearchAdapter.MIN_VALUE,
				CLSearchAdapter.MAX_VALUE,
				CLSearchAdapter.REGION
		));
	}

	/**
	 * @return HTML to collect custom settings, if any.
	 * User selection must be communicated with customParams Map. Check for keys from getCustomParameterNames()
	 * @see #getCustomParameterNames()
	 */
	@Override
	public String getCustomSettingsHTML() {
		// Only the area and the minimum value are collected here; the other parameter names stay
		// at the defaults set in CLSearchResult unless supplied some other way.
		return String.format(
			"<select name=\"%s\" size=\"1\">",
				CLSearchAdapter.AREA)
		+ "<option value=\"sys\">computers &amp; tech</option>"
		+ "<option value=\"sof\">jobs software</option>"
		+ "<option value=\"eng\">jobs internet</option>"
		+ "<option value=\"ele\">electronics</option>"
		+ "<option value=\"msr\">misc romance</option>"
		+ "<option value=\"cas\">casual encounters</option>"
		+ "</select>&nbsp;"
		+ String.format("<input type=\"text\" size=\"4\" name=\"%s\" value=\"min\">",CLSearchAdapter.MIN_VALUE)
	;
	}

	/**
	 * The returned string is used as given; its meaning depends on the code that consumes
	 * getHighlightPattern().
	 */
	@Override
	public String getHighlightPattern() {
		return "brbrbrbrdiv";
	}
}
