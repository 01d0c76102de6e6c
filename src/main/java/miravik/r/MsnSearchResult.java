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
 * Custom implementation of SearchResult working with with Msn Internet search.
 * Note: total results are limited to 1000 items.
 */
public class MsnSearchResult extends AbstractSearchResult {
	static final int PAGE_SIZE=10; // hardcoded: page size for MSN is 10
	static final int MAX_RESULT=1000;
	protected Object[] sizePat={HTML.Tag.H1,"Web",HTML.Tag.SPAN,null};
	protected Object[] urlPatFollow={HTML.Tag.LI,HTML.Tag.H3,HTML.Tag.A};
	protected Object[] textPatFollow={HTML.Tag.H3,HTML.Tag.A,null};

	/**
	 * Create MSN search result.
	 * @param s specifies a common abstraction to pool the pages. The strategy may help libraries share the info scanned across different search instances.
	 * @param us is this adapter User-agent 
	 * @param q is the search string
	 */

	public MsnSearchResult(ExecuteStrategy s,final  String us,String q) {
		super(s,us,q);
		sp=new SearchPage();
		sp.setResultSizeRec(new RecognitionPattern(
				new RecognitionPattern.SuccessAction() {
					public void done(String result,MutableAttributeSet a){
						// This writes each match to standard error in addition to the logger
						// output below.
						System.err.printf("=========> recogn: %s%n",result);
						if (resultSize > 0) {
							return;
						}
						// The total is taken as the text after the first "of". For example, "1-10
						// of 2,340" gives " 2,340", which is trimmed and parsed to 2340. A
						// position of 0 is skipped along with the not-found case.
						int pos=result.indexOf("of");
						if (pos > 0) {
							result=result.substring(pos+2);
							try {
								resultSize=(NumberFormat.getIntegerInstance(Locale.US).parse(result.trim())).longValue();
							} catch (Exception e) {
								logger.error("Can't parse:"+result);
							}
						}
						// Logs the current resultSize even when nothing was parsed.
						logger.log("RSize:"+resultSize);
					}
				},
				sizePat
		)); 

		final RecognitionPattern.SuccessAction urlAction=
			new RecognitionPattern.SuccessAction(){
				public void done(String result,MutableAttributeSet a){
					try {
						String s=""+a.getAttribute(HTML.Attribute.HREF);
						// An empty href makes no URL, which the catch below handles.
						if (s.startsWith("/")) {
							s="http://search.msn.com"+s;
						} else if (s.startsWith("http://g.msn.com")) {
							// redirect link: the target is the first query parameter
							int p=s.indexOf('?',"http://g.msn.com".length());
							if (p>0) {
								int p1=s.indexOf('&',p);
								if (p1>0) {
									s=s.substring(p+1,p1);
								} else {
									s=s.substring(p+1);
								}
							}
						}
						sp.leaveURL(new URL(s));
					} catch (MalformedURLException e) {
						sp.leaveURL(null);
						e.printStackTrace();
					}
				}
		};
		sp.setEntryURLFollowRec(new RecognitionPattern(urlAction,urlPatFollow));

		final RecognitionPattern.SuccessAction textAction=
			new RecognitionPattern.SuccessAction(){
				public void done(String result,MutableAttributeSet a){
					sp.add(result);
				}
			};
		sp.setEntryTextFollowRec(new RecognitionPattern(textAction,textPatFollow));
	}

	/**
	 * Disable the search connection
	 * @see miravik.i.SearchResult#close()
	 */
	@Override
	public void close() {
	}

	/**
	 * @param q search string
	 * @param start first item to return, all others are skipped
	 * @return URL for the search
	 * @throws IOException
	 */
	@Override
	protected java.net.URL makeURL(String q, long start) throws java.io.IOException {
	     return new URL(
		     "http://search.live.com/results.aspx?form=QBRE&q=" + URLEncoder.encode(q,"utf-8") + (start > 0 ? "&first=" + (start + 1) : "")
	     );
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
	 * Result size Msn system offers to the client
	 * @see miravik.u.AbstractSearchResult#getResultSize()
	 */
	@Override
	protected long getResultSize() {
		if (resultSize < 0) {
			try {
				currentPage = 0;
				cookie = sp.read(makeURL(searchQuery, currentPage), userAgent, cookie);
				// The value is clamped to 0..1000. If the total was never parsed, the count is
				// zero.
				if (resultSize > MAX_RESULT) {
					resultSize = MAX_RESULT;
				} else if (resultSize < 0) {
					resultSize = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultSize;
	}
}
