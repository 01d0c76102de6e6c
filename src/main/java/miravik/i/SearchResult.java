package miravik.i;

import miravik.u.SearchException;

import java.net.URL;

/**
 * A basic implementation of the single thread stochastic search result scan
 */
public interface SearchResult {
	/**
	 * Moves to next pointer.
	 * 
	 * @return <code>false</code> if no indices beyond last. Can be repeated any
	 *         time.
	 */
	public boolean next();

	/**
	 * Moves to previous pointer.
	 * 
	 * @return <code>false</code> if no indices before first. Can be repeated any
	 *         time.
	 */
	public boolean prev();

	/**
	 * Rewinds to first pointer. Calling {@link #prev()} always return
	 * <code>false</code>
	 */
	public void first();

	/**
	 * Forwards to last pointer. Calling {@link #next()} always return
	 * <code>false</code>
	 */
	public void last();

	/**
	 * The highlighted page body text. Must be available any time on current index.
	 * 
	 * @return text or null
	 * @throws SearchException
	 *             in case of some communication errors
	 */
	public String getHighlightText() throws SearchException;

	/**
	 * The url to reference page. Must be always supported
	 * 
	 * @return url or null
	 * @throws SearchException
	 *             in case of some communication errors
	 */
	public URL getURL() throws SearchException;

	/**
	 * Sets current pointer into specific location.
	 * 
	 * @param location
	 *          the location of link
	 * @return <code>true</code> if pointer can be moved to specified location
	 */
	public boolean moveTo(long location);

	/**
	 * Gets current pointer
	 * 
	 * @return current location or any negative number otherwise.
	 */
	public long getCurrentPosition();

	/**
	 * Close the current connection if close managed or do nothing
	 */
	public void close();

}
