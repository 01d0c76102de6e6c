/*
 * Provides a cursor over search results that are fetched in chunks. Navigation only moves position
 * and checks it against the subclass's getResultSize, while the accessors call readPosition to
 * fetch the chunk holding position when needed. Subclasses build request URLs, give the chunk size
 * and result size, and must set sp before entries are read.
 */
package miravik.u;

import miravik.i.ExecuteStrategy;
import miravik.i.SearchResult;

import java.io.IOException;
import java.net.URL;

public abstract class AbstractSearchResult implements SearchResult
{

    /**
     * Result index of the first entry loaded in sp, not a page number; entry position-currentPage
     * is the current result.
     */
    protected long currentPage;
    protected long position=-1;
    protected SearchPage sp;
    protected String searchQuery;
    protected String userAgent;
    protected long resultSize=-1;
    protected ExecuteStrategy strategy;
    
    protected String cookie;

    public AbstractSearchResult(ExecuteStrategy strategy, String userAgent, String query)
    {
	this.searchQuery=query;
	this.userAgent=userAgent;
	this.strategy=strategy;
    }

    public boolean next()
    {
	long resultSize = getResultSize();
	if (resultSize < 0)
	    throw new IllegalStateException("No result size initialized");

        position++;
        return position<resultSize;
    }

    public boolean prev()
    {
        position--;
        return position>=0;
    }

    public void first()
    {
	position=0;
    }

    public void last()
    {
	long resultSize = getResultSize();
	if (resultSize < 0)
	    throw new IllegalStateException("No result size initialized");

	position=resultSize-1;
    }

    /**
     * Accepts -1 to rewind before the first result; with a count of 50, 49 is accepted and 50
     * rejected.
     */
    public boolean moveTo(long toPos)
    {
	long resultSize = getResultSize();
	if (toPos<-1 || toPos>=resultSize)
	    return false;
	position=toPos;
	return true;
    }

    public String getHighlightText() throws SearchException
    {
	readPosition();
	return sp.getEntry((int)(position-currentPage)).getText();
    }

    public URL getURL() throws SearchException
    {
	readPosition();
	return sp.getEntry((int)(position-currentPage)).getURL();
    }

    public boolean move(int delta)
    {
	long resultSize = getResultSize();
	if (resultSize < 0)
	    throw new IllegalStateException("No result size initialized");

	position+=delta;
	return position>=0 && position<resultSize;
    }

    public abstract void close();

    public long getCurrentPosition()
    {
	return position;
    }

    protected abstract URL makeURL(String query, long page) throws IOException;

    protected abstract int getChunkSize();

    protected abstract long getResultSize();
    
    private URL lastChunkPositionUrl;
    private long lastPosition;

    protected void readPosition() throws SearchException
    {
        // The loaded range runs from currentPage up to currentPage plus the entry count,
        // exclusive: with currentPage 10 and 10 entries, position 20 triggers a fetch.
        if (position<currentPage || position>=currentPage+sp.getSize()) //not read?
        {
            try
            {
                // Reverse walking loads the chunk that ends at position: chunk size 10 and
                // position 25 give currentPage 16, covering 16 to 25.
                if (strategy==ExecuteStrategy.reverse && position>getChunkSize())
                {
                    currentPage=position-getChunkSize()+1;
                }
                else
                {
                    currentPage=position;
                }
                
                cookie=sp.read(makeURL(searchQuery,currentPage),userAgent,cookie);
                if (sp.getSize()==0)
                {
                    // An empty page truncates the count to position, so later next() calls stop
                    // there.
                    resultSize=position;
                    throw new ExhaustedResultSetException();
                }
		URL url = sp.getEntry(0).getURL();
		// If this chunk starts with the same URL as the previously fetched chunk and the start
		// moved on by at least one chunk, the server served the same page again, so the set counts
		// as exhausted.
		if (lastChunkPositionUrl!=null && this.lastPosition>0 && lastChunkPositionUrl.equals(url) && (currentPage-lastPosition)>=getChunkSize()){
		    throw new ExhaustedResultSetException(String.format("Duplicate %s at %d/%d",url,currentPage,lastPosition));
		}
		lastChunkPositionUrl = url;
		lastPosition = currentPage;
            } catch (IOException e)
            {
                e.printStackTrace();
                throw new SearchException("IO problem:"+e);
            }
        }
    }

    public static class ExhaustedResultSetException extends SearchException
    {
	ExhaustedResultSetException(String text)
	{
	    super(text);
	}

        ExhaustedResultSetException()
        {
            super("Accessing exhausted result set");
        }
    }

    static class Location
    {
	int page;
	int line;
	void calculate(int position, int resultsPerPage)
	{
	    page=position/resultsPerPage;
	    line=position%resultsPerPage;
	}
    }
}
