package miravik.i;

/**
 * A control option that asks to consider the search result sequence direction.
 */
public enum ExecuteStrategy {
    /**
     * The FIFO direction of the search.
     */
    direct,
    /**
     * The LIFO direction of the search.
     */
    reverse,
    /**
     * The random access to the search results.
     */
	random,
}
