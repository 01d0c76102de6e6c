package miravik.i;

import miravik.u.SearchException;

import java.util.Map;
import java.util.Set;

/**
 * A basic glue between internal search engine representation and external search engine.
 */

public interface SearchEngineAdapter {
	/**
	 * enum of guaranteed search support. Please note that no support guarantee that
	 * such access will be fast or without additional cost. Also, support is not
	 * necessarily demonstrate that valid result will be returned (even in case
	 * of full honestly support)
	 * 
	 *
	 */
	public enum Feature {
		/**
		 * The valid values of {@link SearchEngineAdapter#setPageSize(int)}
		 * method.
		 */
		ResulPageSize, // supports valid values of setPageSize
		/**
		 * Search provides the setting of maximum result size and expects the returned
		 * result size to be near or equal to the requested result size.
		 */
		ResultSize,
		/**
		 * The adapter allowed the stochastic access to the search results in form of
		 * {@link SearchResult#first()}, {@link SearchResult#last()},
		 * {@link SearchResult#moveTo(long)} and generate the valid coefficient using
		 * {@link ExecuteStrategy#reverse}, {@link ExecuteStrategy#random}.
		 */
		RandomAccess, // provide random access
		/**
		 * Search will be able to return highlighted text using exact patterns (with or
		 * without wildcards).
		 */
		ExactPattern, // exact pattern
		/**
		 * Search will be able to return highlighted text using regular regex syntax
		 */
		RegExp, // regular expressions
		/**
		 * Search will be able to return result if proper {@link SearchEngineAdapter#setCredentials(String...)} is set.
		 */
		AuthReq, // authorization required
	}

	/**
	 * The implementation readable name of search engine.
	 */
	public String getLabel();

	/**
	 * The possible features.
	 */
	public Set<Feature> getFeatures();

	/**
	 * Generates the substitution of proper wildcards for html form
	 */
	public String getCustomSettingsHTML();

	/**
	 * Gets the implementation requested settings or empty.
	 */
	public Set<String> getCustomParameterNames();

	/**
	 * Most search engine will have anonymous access, but some will still require
	 * authentication and authorization.
	 * 
	 * @param userCredentials user key and authorization token
	 */
	public void setCredentials(String... userCredentials);

	/**
	 * Adapter specific search query.
	 * 
	 * @param agent    user agent of the requesting client
	 * @param strategy execution strategy of the query
	 * @param settings adapter custom settings
	 * @param params   query terms
	 * @return {@link miravik.i.SearchResult} (never <code>null</code>) with
	 *         references to processable pages
	 * @throws SearchException on any reporting conditions
	 */
	public SearchResult doQuery(String agent, ExecuteStrategy strategy, Map<String, Object> settings, String... params)
			throws SearchException;

	/**
	 * The maximum allowed search request size for the engine.
	 */
	public int getQuerySize();

	/**
	 * The size of the optimal request for adapter. If the prepared request is
	 * smaller than request size it will be enriched. If it's more - will be split
	 * and executed one by one.
	 */
	public int getPageSize();

	/**
	 * User defined maximum allowed request page size. Can be smaller But never
	 * bigger than {@link #getPageSize()}
	 */
	public void setPageSize(int pageSize);

	/**
	 * The starting portion of css.
	 */
	public String getStyle();

	/**
	 * Generates the type of execution to invoke the request and display
	 */
	public String getEngineAgent();

	/**
	 * Interprets exception order
	 * 
	 * @return <code>true</code> if nothing more can be done
	 */
	public boolean isFailed(SearchException sex);

	/**
	 * Generates the style to be processed by results scan.
	 */
	public String getHighlightPattern();
}
