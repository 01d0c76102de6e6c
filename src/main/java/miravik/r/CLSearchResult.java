package miravik.r;

import miravik.i.ExecuteStrategy;
import miravik.u.AbstractSearchResult;
import miravik.u.RecognitionPattern;
import miravik.u.SearchPage;
import miravik.u.logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Custom implementation of SearchResult working with Craigs List page.
 * Note: displays 100 items per page, total results are limited to 1000
 */
public class CLSearchResult extends AbstractSearchResult {
	static final int MAX_ENTRIES=1000;
	static final int CHUNK_SIZE=100;
	/**
	 * A null entry marks the text that the matching action receives, so the result size is read
	 * from the text inside the bold tag.
	 */
	protected Object[] sizePat={" ",HTML.Tag.B,null};
	protected Object[] urlPatFollow={HTML.Tag.P,null,HTML.Tag.A};
	protected Object[] textPatFollow={HTML.Tag.P,null,HTML.Tag.A,null};
	protected String area="sys";
	protected String minName="minAsk";
	protected String maxName="maxAsk";
	protected String minValue="min";
	protected String maxValue="max";
	protected String region="sfbay";
	protected String sizeKeyPattern="Found: ";
	/**
	 * Each next() and prev() call sleeps this long before paging, so requests to the site are
	 * spaced out.
	 */
	private int delay=900; // ms delay for each request

	/**
	 * Create CraigsList search result.
	 * @param strategy specifies a common abstraction to pool the pages. The strategy may help libraries share the info scanned across different search instances.
	 * @param agent is this adapter User-agent 
	 * @param query is the search string
	 * @param customParams is the map of additional parameters CraigsList search supports (see CraigsList search page)
	 */
	public CLSearchResult(final ExecuteStrategy strategy,final String agent,final String query, final Map<String,Object> customParams) {
		super(strategy,agent,query);
		sp=new SearchPage();
		
		sp.setResultSizeRec(new RecognitionPattern(
				new RecognitionPattern.SuccessAction() {
					public void done(String result,MutableAttributeSet atts){
						// Once a positive size has been recorded, later matches on the same or
						// following pages are ignored.
						if (resultSize > 0) {
							return;
						}
						int pos=result.indexOf(sizeKeyPattern);
						if (pos>=0) {
							// The number ends at the next space after the "Found: " key, or at the
							// end of the text.
							int k=result.indexOf(' ',pos+sizeKeyPattern.length()+1);
							result=result.substring(pos+sizeKeyPattern.length(),k<0?result.length():k);
						}
						try {
							// NumberFormat accepts US grouping, so "1,234" parses as 1234. On
							// failure the error is only logged and resultSize keeps its earlier
							// value.
							resultSize=(NumberFormat.getIntegerInstance(Locale.US).parse(result)).longValue();
						} catch (Exception e) {
							logger.error("Can't parse:"+result);
						}
					}
				},
				sizePat
		)); 

		final RecognitionPattern.SuccessAction urlAction=new RecognitionPattern.SuccessAction(){
			public void done(String result,MutableAttributeSet a){
				try {
					sp.leaveURL(new URL("http://"+region+".craigslist.org"+a.getAttribute(HTML.Attribute.HREF)));
				} catch (MalformedURLException e) {
					// A null URL is still passed on for a malformed link, which keeps URLs and
					// text entries paired one to one.
					sp.leaveURL(null);
					e.printStackTrace();
				}
			}
		};
		sp.setEntryURLFollowRec(new RecognitionPattern(urlAction,urlPatFollow));
		final RecognitionPattern.SuccessAction textAction=new RecognitionPattern.SuccessAction(){
			public void done(String result,MutableAttributeSet a){
				sp.add(result);
				logger.log(result);
			}
		};
		sp.setEntryTextFollowRec(new RecognitionPattern(textAction,textPatFollow));

		// Each setting is replaced only when present and non-null; any value that is not a String
		// causes a ClassCastException here.
		if (customParams.get(CLSearchAdapter.AREA)!=null) {
			area=(String)customParams.get(CLSearchAdapter.AREA);
		}
		if (customParams.get(CLSearchAdapter.MIN_NAME)!=null) {
			minName=(String)customParams.get(CLSearchAdapter.MIN_NAME);
		}

		if (customParams.get(CLSearchAdapter.MAX_NAME)!=null) {
			maxName=(String)customParams.get(CLSearchAdapter.MAX_NAME);
		}
		if (customParams.get(CLSearchAdapter.MIN_VALUE)!=null) {
			minValue=(String)customParams.get(CLSearchAdapter.MIN_VALUE);
		}

		if (customParams.get(CLSearchAdapter.MAX_VALUE)!=null) {
			maxValue=(String)customParams.get(CLSearchAdapter.MAX_VALUE);
		}
		if (customParams.get(CLSearchAdapter.REGION)!=null) {
			region=(String)customParams.get(CLSearchAdapter.REGION);
		}
	}
 
	/**
	 * Disable the search connection
	 * @see miravik.i.SearchResult#close()
	 */
	@Override
	public void close() {
	}

	/**
	 * Chunk size AbstractSearchResult system offers to the client
	 * @see miravik.u.AbstractSearchResult#getChunkSize()
	 */
	@Override
	protected int getChunkSize() {
		return CHUNK_SIZE;
	}

	@Override
	public boolean next() {
		delay();
		return super.next();
	}

	@Override
	public boolean prev() {
		delay();
		return super.prev();
	}
	
	private void delay() {
		try {
			// An interrupt only cuts the pause short; the interrupt flag is cleared and the page
			// request still goes ahead.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Result size CraigsList system offers to the client
	 * @see miravik.u.AbstractSearchResult#getResultSize()
	 */
	@Override
	protected long getResultSize() {
		// A negative size means "not read yet". Fetching the first page runs the size pattern,
		// which sets resultSize as a side effect.
		if (resultSize < 0) {
			try {
				currentPage = 0;
				cookie = sp.read(makeURL(searchQuery, currentPage), userAgent, cookie);
				// The value is clamped to 0..1000. A page that never matches the size pattern
				// leaves resultSize negative and is then treated as zero results.
				if (resultSize > MAX_ENTRIES) {
					resultSize = MAX_ENTRIES;
				} else if (resultSize < 0) {
					resultSize = 0;
				}
			} catch (IOException e) {
				// After an IOException resultSize stays negative, so the next call tries the fetch
				// again.
				e.printStackTrace();
			}
		}
		return resultSize;
	}

	/**
	 * @param q search string
	 * @param start first item to return, all others are skipped
	 * @return URL for the search
	 * @throws IOException
	 */
	@Override
	protected java.net.URL makeURL(String q, long start) throws java.io.IOException {
		// The first page omits the offset; start 200 adds "&s=200". The minimum and maximum are
		// sent under minName and maxName.
		return new URL("http://"+region+".craigslist.org/search/"
				+area+"?query="+URLEncoder.encode(q,"utf-8")
				+"&"+minName+"="+URLEncoder.encode(minValue,"utf-8")
				+"&"+maxName+"="+URLEncoder.encode(maxValue,"utf-8")+
				(start==0 ? "" : "&s="+start)
		);
	}
}
