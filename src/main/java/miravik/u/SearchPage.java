/*
 * Fetches one results page over HTTP and turns it into a list of URL and text entries. read sends
 * browser-like headers and scans the response headers for the content encoding and a Set-Cookie
 * value. It then streams the body, unwrapped if compressed, through an HtmlPatternRecognizer using
 * the three patterns set beforehand, whose actions call back into leaveURL and add. read returns
 * the cookie, which AbstractSearchResult passes into its next read.
 */
package miravik.u;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class SearchPage
{
    protected RecognitionPattern resultSizePat;
    protected RecognitionPattern entryURLFollowPat;
    protected RecognitionPattern entryTextFollowPat;

    protected List<SearchPage.Entry> entries=new ArrayList(100);
    public static class Entry
    {
	public Entry(URL url, String text)
	{
	    this.url=url;
	    this.text=text;
	}
	protected URL url;
	protected String text;

	public URL getURL()
	{
	    return url;
	}

	public String getText()
	{
	    return text;
	}
    }

    protected URL lastUrl;

    public String read(URL url, String userAgent, String cookie) throws IOException
    {
	HttpURLConnection uc;

	URLConnection con = url.openConnection();
	logger.log("RequestURL:" + url);
	// Entries hold only the latest page; for a non-HTTP URL the method returns with none and with
	// the cookie passed in.
	entries.clear();
	if (con instanceof HttpURLConnection)
	{
	    uc = (HttpURLConnection) con;
	    uc.setRequestProperty("user-agent", userAgent);

	    cookie="YOUR_COOKIE_HERE";
	    if (cookie!=null)
	    {
		uc.setRequestProperty("cookie", cookie);
	    }
	    uc.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
	    uc.setRequestProperty("Accept-Language", "en-us,en;q=0.5");
	    uc.setRequestProperty("Accept-Encoding", "gzip,deflate");
	    uc.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

	    uc.connect();

	    String headerField;
	    boolean gzip=false, deflate=false;
	    // getHeaderField(i) returns null past the last header; a header without a key, such as the
	    // status line, gets an empty key.
	    for (int i = 0;
		 (headerField = uc.getHeaderField(i)) != null; i++)
	    {
		String headerKey = uc.getHeaderFieldKey(i);
		if (headerKey==null)
		    headerKey="";
		
		System.err.println(headerKey+":"+(headerKey.equalsIgnoreCase("Set-Cookie")?"<hidden>":headerField));
		if ("Content-Encoding".equalsIgnoreCase(headerKey))
		{
		    // A "gzip" or "deflate" body is unwrapped. Any other encoding is parsed as is.
		    gzip="gzip".equals(headerField);
		    deflate="deflate".equals(headerField);
		}
		if (headerKey.equalsIgnoreCase("Set-Cookie"))
		{
		    // Keeps only the part before the first semicolon, so "a=1; path=/" becomes "a=1"; with
		    // several Set-Cookie headers the last one wins.
		    int cookiePartDev=headerField.indexOf(';');
		    if (cookiePartDev>0)
			cookie = headerField.substring(0, cookiePartDev);
		    else cookie=headerField;
		}
	    }

	    new HtmlPatternRecognizer(
		resultSizePat,
		entryURLFollowPat,
		entryTextFollowPat
		).parse(gzip?new GZIPInputStream(uc.getInputStream())
		:deflate?new InflaterInputStream(uc.getInputStream())
		:uc.getInputStream());

	    // Flushes a last URL whose title never arrived, storing it with empty text.
	    leaveURL(null);
	}
	return cookie;
    }

    public void setResultSizeRec(RecognitionPattern resultSizePat)
    {
	this.resultSizePat = resultSizePat;
    }

    public void setEntryURLFollowRec(RecognitionPattern entryURLFollowPat)
    {
	this.entryURLFollowPat = entryURLFollowPat;
    }

    public void setEntryTextFollowRec(RecognitionPattern entryTextFollowPat)
    {
	this.entryTextFollowPat = entryTextFollowPat;
    }

    public void leaveURL(URL url)
    {
        // a pending URL without text is stored with empty text
        if (lastUrl!=null)
        {
            add("");
        }
	lastUrl=url;
    }

    public SearchPage.Entry getEntry(int index)
    {
	return entries.get(index);
    }

    public void add(SearchPage.Entry entry)
    {
	entries.add(entry);
    }

    public void add(String text)
    {
	// Text with no pending URL is dropped, and clearing lastUrl after use keeps one link from
	// yielding two entries.
	if (lastUrl==null)
	{
	    return;
	}
	entries.add(new SearchPage.Entry(lastUrl,text));
	lastUrl=null;
    }

    public int getSize()
    {
	return entries.size();
    }
}
