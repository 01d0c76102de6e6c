/*
 * Checked exception for search results that could not be fetched or read.
 */
package miravik.u;

public class SearchException extends Exception
{
    public SearchException(String text)
    {
	super(text);
    }

    public SearchException(String text, Throwable throwable)
    {
        super(text,throwable);
    }
}
