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

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Custom implementation of SearchResult working with with Google Internet search.
 * Note: total results are limited to 1000 items, page size is 10
 */
public class GoogleSearchResult extends AbstractSearchResult {
	static final int PAGE_SIZE=10;
	/**
	 * The pattern has three null elements, at the first shown item, the last shown item and the
	 * total. Its action runs once the whole pattern has matched, with the text of the last one, the
	 * total; once resultSize is positive, the totals of later pages are ignored.
	 */
	protected Object[] sizePat={HTML.Tag.P,"\u00a0Results ",HTML.Tag.B,null," - ",HTML.Tag.B,null," of about ",HTML.Tag.B,null};
	protected Object[] urlPatFirst={HTML.Tag.LI,HTML.Tag.H3,HTML.Tag.A};
	/**
	 * Both fields refer to one array, so changing an element of one also changes the other.
	 */
	protected Object[] urlPatFollow=urlPatFirst;
	protected Object[] textPat={HTML.Tag.LI,HTML.Tag.H3,HTML.Tag.A,null};
	protected Object[] textPatFollow={new RecognitionPattern.TagMatcher(HTML.Tag.P,new RecognitionPattern.Entry<HTML.Attribute, Object>(HTML.Attribute.CLASS,"g")),HTML.Tag.A,null};
	/**
	 * An empty pattern; this class does not use it.
	 */
	protected Object[] pagePat=new Object[0];

	/**
	 * Create Google Internet search result.
	 * @param s specifies a common abstraction to pool the pages. The strategy may help libraries share the info scanned across different search instances.
	 * @param us is this adapter User-agent 
	 * @param q is the search string
	 */
	public GoogleSearchResult(ExecuteStrategy s,String us, String q) {
		super(s,us,q);
		sp=new SearchPage();

		sp.setResultSizeRec(
				new RecognitionPattern(
					new RecognitionPattern.SuccessAction() {
						public void done(String result,MutableAttributeSet a){
							// Only the first positive size is kept; later matches are ignored.
							if (resultSize > 0) {
								return;
							}
							try {
								resultSize=(NumberFormat.getIntegerInstance(Locale.US).parse(result)).longValue();
							} catch (Exception e) {
								logger.error("Can't parse:"+result);
							}
						}
					},
					sizePat
				)
		);

		final RecognitionPattern.SuccessAction actNext=
			new RecognitionPattern.SuccessAction(){
				public void done(String result,MutableAttributeSet a){
					try {
						// Hrefs are used as absolute URLs. A relative href raises
						// MalformedURLException, and a null URL is left so that URLs and text
						// entries stay paired.
						sp.leaveURL(new URL(""+a.getAttribute(HTML.Attribute.HREF)));
					} catch (MalformedURLException e) {
						sp.leaveURL(null);
						e.printStackTrace();
					}
				}
			};
		sp.setEntryURLFollowRec(new RecognitionPattern(actNext,urlPatFollow));

		final RecognitionPattern.SuccessAction actT=
			new RecognitionPattern.SuccessAction(){
				public void done(String result,MutableAttributeSet a){
					sp.add(result);
				}
			};
		sp.setEntryTextFollowRec(new RecognitionPattern(actT,textPatFollow));
	}

	/**
	 * @param q search string
	 * @param start first item to return, all others are skipped
	 * @return URL for the search
	 * @throws IOException
	 */
	@Override
	protected java.net.URL makeURL(String q, long start) throws java.io.IOException {
		// The start value is an item offset; start 20 requests the third page of 10 results.
		return new URL(
			"http://www.google.com/search?sourceid=searchdirector&q="+URLEncoder.encode(q,"utf-8")+
			(start>0 ? "&start="+start : "")
		);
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
		return PAGE_SIZE;
	}

	/**
	 * Result size Google system offers to the client
	 * @see miravik.u.AbstractSearchResult#getResultSize()
	 */
	@Override
	protected long getResultSize() {
		if (resultSize < 0) {
			try {
				currentPage = 0;
				cookie = sp.read(makeURL(searchQuery, currentPage), userAgent, cookie);
				// The value is clamped to 0..1000. A page with no recognizable count is reported
				// as zero results.
				if (resultSize > 1000) {
					resultSize = 1000;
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
}
