/*
 * Scrapes Yahoo result pages by giving a SearchPage three recognition patterns: one for the total
 * result count, one for each result link and one for each result title. The link action leaves its
 * URL pending in the SearchPage, and the title action pairs the next title with it. getResultSize
 * fetches the first page once to trigger the count pattern, and the base class calls makeURL and
 * getChunkSize for later chunks.
 */
package miravik.r;

import miravik.i.ExecuteStrategy;
import miravik.u.AbstractSearchResult;
import miravik.u.RecognitionPattern;
import miravik.u.RecognitionPattern.SuccessAction;
import miravik.u.SearchPage;
import miravik.u.logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

public class YahooSearchResult extends AbstractSearchResult
{

    static final int PAGE_SIZE=10;
    
    /**
     * Matches consecutive DIV, P and SPAN start tags followed by any text chunk, because null
     * accepts any text; that chunk goes to the result-size action.
     */
    protected Object[] sizePat={HTML.Tag.DIV, HTML.Tag.P, HTML.Tag.SPAN, null};

    protected Object[] urlPat={HTML.Tag.DIV, HTML.Tag.DIV, HTML.Tag.H3, HTML.Tag.A};

    /**
     * Matches LI, DIV, then an A whose class attribute equals the given value, then two text
     * chunks of any content; the second chunk becomes the entry text.
     */
    protected Object[] txtPat={HTML.Tag.LI, HTML.Tag.DIV, new RecognitionPattern.TagMatcher(HTML.Tag.A, new RecognitionPattern.Entry<HTML.Attribute,String>(HTML.Attribute.CLASS, "yschttl")), null, null};
    protected String sizeKeyPattern="of ";

    public YahooSearchResult(ExecuteStrategy strategy, String userAgent,
	    String searchQuery) {
	super(strategy, userAgent, searchQuery);
	sp=new SearchPage();
	sp.setResultSizeRec(new RecognitionPattern(
		new SuccessAction()
		{
		    public void done(String text, MutableAttributeSet attrs)
		    {
			// Only the first positive count is kept, so matches on later reads through the same
			// SearchPage are ignored.
			if (resultSize>0)
			    return;
			
			int pos;
			int epos;
			// For "1 - 10 of 1,234 results", the text between "of " and the next space (or the end)
			// is "1,234", which parses to 1234.
			if ((pos=text.indexOf(sizeKeyPattern))>0)
			{
			    epos=text.indexOf(' ', pos+sizeKeyPattern.length()+1);
			    text=text.substring(pos+sizeKeyPattern.length(),epos<0?text.length():epos);		
			}
			try
			{
			    // The US integer format reads grouping commas and stops at the first character it
			    // can't use, so trailing words are ignored; text that doesn't start with a number
			    // leaves resultSize as it was.
			    resultSize=NumberFormat.getIntegerInstance(Locale.US).parse(text).longValue();
			}catch(Exception e)
			{
			    logger.error("Can't parse:"+text);
			}
		    }
		}
		,sizePat));
	
	
	SuccessAction urlAction=new SuccessAction()
	{
	    public void done(String text, MutableAttributeSet attrs)
	    {
		Object href=attrs.getAttribute(HTML.Attribute.HREF);
		int destEnd;
		// the target URL follows "**" in redirect links
		if ((destEnd=href.toString().indexOf("**"))>0)
		{
		    try {
			href=URLDecoder.decode(href.toString().substring(destEnd+2),"utf-8");
		    } catch (UnsupportedEncodingException e) {
			// leaveURL(null) stores any earlier pending URL with empty text and clears the slot,
			// so the following title text is dropped rather than paired with a wrong link.
			sp.leaveURL(null);
			e.printStackTrace();
			return;
		    }
		}
		try {
		    sp.leaveURL(new URL(""+href));
		} catch (MalformedURLException e) {
		    sp.leaveURL(null);
		    e.printStackTrace();
		}
	    }
	};
	sp.setEntryURLFollowRec(new RecognitionPattern(urlAction,urlPat));
	
	SuccessAction textAction=new SuccessAction()
	{
	    public void done(String text, MutableAttributeSet attrs)
	    {
		sp.add(text);
	    }
	};
	sp.setEntryTextFollowRec(new RecognitionPattern(textAction,txtPat));	
    }

    @Override
    public void close() {
    }

    @Override
    protected URL makeURL(String query, long chunkSlot) throws IOException
    {
	// chunkSlot is a zero-based result index and b is one-based: slot 0 sends no b, and slot 10
	// sends b=11.
	return new URL("http://search.yahoo.com/search?p="+URLEncoder.encode(query, "utf-8")+"&ei=UTF-8"+(chunkSlot<1?"":"&b="+(chunkSlot+1)));
    }
    
    @Override
    protected int getChunkSize() {
	return PAGE_SIZE;
    }

    @Override
    protected long getResultSize()
    {
	// Fetches page 0 only while the size is unknown; the read also loads that page's entries, with
	// currentPage set to match. The count is capped at 1000, and a page without a count gives 0;
	// on IOException it stays -1, which makes next() throw.
	if (resultSize<0)
	{
	    try {
		currentPage=0;
		cookie=sp.read(makeURL(searchQuery,currentPage), userAgent, cookie);
		logger.log(String.format("Result size %d",resultSize));
		if (resultSize>1000)
		{
		    resultSize=1000;
		}
		else if (resultSize<0)
		    resultSize=0;

		logger.log(String.format("Result size after: %d",resultSize));
		
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	
	return resultSize;
    }
    
    
}
