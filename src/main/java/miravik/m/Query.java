/*
 * Turns request parameters into a search query with filter rules and decides whether an analyzed
 * page passes them. create fills every field from the page service, and the search job then calls
 * match once per analyzed page.
 */
package miravik.m;

import miravik.a.PageInfo;
import miravik.i.ExecuteStrategy;
import miravik.u.SearchException;

import java.util.ArrayList;
import java.util.List;

import org.aldan3.servlet.BasePageService;

/**
 * Query represents the task analysis of initial request. All unknown, broken,
 * and default values must be pre-processed and applied according to servers
 * current state.
 * 
 *  
 */
public class Query { 
	public static final String QUERY = "query";
	public static final String QUICK = "quick";
	public static final String EXTENDED = "extended";
	public static final String STRICT = "strict";
	public static final String SORT = "sort";
	public static final String DIRECTION = "direction";
	public static final String RESULTSIZE = "resultsize";

	/**
	 * Sort choices, parsed from the sort parameter by exact, case-sensitive constant name.
	 */
	public enum SortResultCriteria {
		original, 
		last_modified, 
		page_size,
		demography,
		reverse
	};

	
	protected String query;
	protected List<Rule> filterRules;
	protected List<Rule> filterRulesAny;
	protected boolean lightSearch;
	protected boolean comprehensiveSearch;
	protected boolean noSameDomain;
	protected boolean allowAds;

	protected int maxResultSize;

	protected SortResultCriteria sort;
	protected ExecuteStrategy direction;


	public static Query create(BasePageService ps) throws SearchException {
		Query nq = new Query();
		// The query is lowercased before the empty check, so letter case never matters; a missing
		// parameter falls back to the empty default and is rejected.
		nq.setQuery(ps.getStringParameterValue(QUERY, "", 0).toLowerCase());
		if (nq.getQuery().length() == 0)
			throw new SearchException("Empty query");

		nq.filterRules = new ArrayList<Rule>(10);
		int idx = 0;
		// Rules are read at index 0, 1, 2 and so on until Rule.create finds no word there, so a
		// gap ends the list; the second loop reads the word-any entries the same way into the same
		// list, with their any flag set.
		for (Rule rule = Rule.create(ps, idx); rule != null; rule = Rule.create(ps, ++idx))
			nq.filterRules.add(rule);
		idx = 0;
		for (Rule rule = Rule.create(ps, idx, true); rule != null; rule = Rule.create(ps, ++idx, true))
			nq.filterRules.add(rule);

		nq.noSameDomain = ps.getIntParameterValue(STRICT, 0, 0) == 1;
		nq.lightSearch = ps.getIntParameterValue(QUICK, 0, 0) == 1;
		nq.comprehensiveSearch = ps.getIntParameterValue(EXTENDED, 0, 0) == 1;
		nq.maxResultSize = ps.getIntParameterValue(RESULTSIZE, -1, 0);
		// Enum.valueOf throws IllegalArgumentException for a name that is not an exact constant;
		// missing values default to direct and original.
		nq.direction = Enum.valueOf(ExecuteStrategy.class, ps.getStringParameterValue(DIRECTION, ExecuteStrategy.direct.toString(), 0));
		nq.sort = Enum.valueOf(SortResultCriteria.class, ps.getStringParameterValue(SORT, SortResultCriteria.original.toString(), 0));

		return nq;
	}
	
    public boolean isValid () {
    	return true;
    }


	protected void setQuery(String query) {
		this.query = query;
	}
	
	
	public String getQuery() {
		return query;
	}

	public ExecuteStrategy getDirection() {
		return direction;
	}
	
	@Override
	public String toString() {
		return "" + query + " " + filterRules;
	}

	public long getMaxResultSize() {
		return maxResultSize;
	}

	public boolean match(PageInfo info) {
		// easy first
		boolean overAllExists = true, any = false;
		// Every rule without the any flag must match, and the loop returns false at the first that
		// fails; then at least one any rule must match, but only if any exist. Example: two any
		// rules, neither matching, set any and give false; with no any rules the result is true.
		for (Rule r: filterRules) {
			if (!r.any) {
				overAllExists &= r.match(info);
			}
			if (overAllExists == false)
				return false;
		}
		
		// check any: one of them must match, where there are any
		for (Rule r: filterRules) {
			if (r.any) {
				if (r.match(info))
					return true;
				any = true;
			}
		}
	
		return !any;
	}
}
