package miravik.a;

import miravik.u.logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.prefs.Preferences;

import org.aldan3.util.inet.HttpUtils;

/**
 * Processor of one page at the time. Recognizes all words and urls on given
 * page. Recursive page retrieval is initiated from upper level classes.
 * WARNING: NOT SAFE TO MULTITHREADING!
 * 
 */
public class PageAnalyzer {
	public static final String PREFS_IE_INETSETTINGS_NODE = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
	protected PageInfo pageInfo;

	/**
	 * Fetches one page and fills pageInfo; a non-text or missing content type leaves pageInfo
	 * null. A null recPattern records content from the start, otherwise recording begins once the
	 * recent tag names contain recPattern.
	 */
	public void processPage(URL pageUrl, String userAgent, String recPattern)
			throws IOException {
		InputStream istream = null;
		applyProxy();
		// Redirects are followed by hand below so the target can be checked against redirectChain;
		// this flag is JVM-wide and affects every HttpURLConnection.
		HttpURLConnection.setFollowRedirects(false);
		URLConnection conn = pageUrl.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		conn.setRequestProperty(
				"User-Agent",
				userAgent == null ? "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)"
						: userAgent);
		// getContentType opens the connection, so timeouts and User-Agent must be set before this
		// call.
		String cType = conn.getContentType();
		if (cType != null && cType.startsWith("text")) {
			this.pageInfo = new PageInfo(pageUrl);
			this.pageInfo.contentType = cType;
			// The charset of the Content-Type header, else UTF-8; a meta content-type tag may
			// replace it later in the page.
			int ind = cType.toLowerCase().indexOf("charset=");
			encoding = ind < 0 ? "UTF-8" : cType.substring(ind + "charset=".length()).split(";")[0].replace("\"", "").trim();
			try {
				this.pageInfo.contentLength = conn.getContentLength();
			} catch (NumberFormatException ex) {
				try {
					this.pageInfo.contentLength = Long.parseLong(conn
							.getHeaderField("content-length"));
				} catch (Exception e) {
				}
			}
			this.pageInfo.lastModified = conn.getLastModified();
			// Assigns the field and sets recordContent in one step: recording starts only when no
			// pattern is given.
			recordContent = (this.recPattern = recPattern) == null;
			// Concatenates the recent tag names with no separator, e.g. "/a","br","br","br" gives
			// "/abrbrbr".
			currentPattern = new LinkedList<String>() {
				@Override
				public String toString() {
					if (this.size() == 0)
						return "";
					StringBuffer sb = new StringBuffer(128);
					for (String el : this)
						sb.append(el);
					return sb.toString();
				}
			};
			HttpURLConnection httpConn = (conn instanceof HttpURLConnection) ? (HttpURLConnection) conn
					: null;
			try {
				if (httpConn != null) {
					int code = httpConn.getResponseCode();
					// Codes below 200 or above 305 leave pageInfo with no words or urls.
					if (code < HttpURLConnection.HTTP_OK
							|| code > HttpURLConnection.HTTP_USE_PROXY)
						return;
					// 300 to 305 are redirects; a relative Location is resolved against the
					// current page URL.
					if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
						String newLocation = conn.getHeaderField("Location");
						if (newLocation != null) {
							URL tgt;
							try {
								tgt = new URL(newLocation);
							} catch (MalformedURLException ex) {
								tgt = new URL(pageInfo.baseUrl, newLocation);
							}
							String tgtKey = tgt.toExternalForm();
							// Skips a redirect to itself, to a non-http target, or to a page
							// already in the chain, so redirect loops end.
							if (!pageUrl.equals(tgt) && isHttpProtocol(tgt)
									&& !redirectChain.contains(tgtKey)) {
								String srcKey = pageUrl.toExternalForm();
								boolean added = redirectChain.add(srcKey);
								try {
									// The recursive call replaces pageInfo, so the caller sees the
									// final target's info.
									processPage(tgt, userAgent, recPattern);
								} finally {
									// Only removes the key if this frame added it, so an outer
									// frame's entry stays in the chain.
									if (added)
										redirectChain.remove(srcKey);
								}
							}
						}
						return;
					}
				}

				istream = conn.getInputStream();
				BufferedInputStream bin = new BufferedInputStream(istream);
				byte[] buffer = new byte[PROCESSBUFSIZE];
				// Parser state is reset for each page because fields carry over between calls.
				state = State.INWS;
				subState = SubState.NONE;

				// read page content
				int cnt;
				long len = 0;

				while ((cnt = bin.read(buffer)) > 0) {
					len += cnt;
					// Each chunk is decoded on its own; a multibyte character split across a 4096
					// byte boundary decodes wrongly. Parser state does carry over between chunks.
					processBuffer(new String(buffer, 0, cnt, encoding));
				}
				// When no length header is given, the number of bytes read is used.
				if (this.pageInfo.contentLength <= 0)
					this.pageInfo.contentLength = len;
			} finally {
				if (istream != null)
					try {
						istream.close();
					} catch (Exception ex) {
					}
			}
		} else {
			this.pageInfo = null;
		}
	}

	/**
	 * Reads the Windows Internet Settings in user preferences and copies any proxy into JVM-wide
	 * system properties, affecting every connection in the process.
	 */
	protected void applyProxy() {
		if (Preferences.userRoot()
				.node(PREFS_IE_INETSETTINGS_NODE)
				.getInt("ProxyEnable", 0) == 1) {
			String proxyServer = Preferences.userRoot()
					.node(PREFS_IE_INETSETTINGS_NODE)
					.get("ProxyServer", null);
			if (proxyServer != null) {
				System.getProperties().put("proxySet", "true");
				int ind = proxyServer.indexOf(':');
				if (ind > 0) {
					// proxy given as host:port
					System.getProperties().put("http.proxyHost",
							proxyServer.substring(0, ind));
					System.getProperties().put("http.proxyPort",
							proxyServer.substring(ind + 1));
				} else {
					// proxy given as host only
					System.getProperties().put("http.proxyHost", proxyServer);
				}
			}
		} else {
			// This key differs from the "proxySet" key set above, so an earlier "proxySet" value
			// stays.
			System.getProperties().put("http.proxySet", "false");
		}
	}

	public PageInfo getPageInfo() {
		return this.pageInfo;
	}

	private static boolean isHttpProtocol(URL url) {
		String proto = url.getProtocol();
		return "http".equalsIgnoreCase(proto) || "https".equalsIgnoreCase(proto);
	}

	/**
	 * Character state machine over one decoded chunk: words go to pageInfo, src/href/url
	 * attributes to its url lists, title and script/style tracked through subState.
	 */
	protected void processBuffer(String s) {
		CharacterIterator it = new StringCharacterIterator(s);
		char c = it.first();
		// Expects a non-empty chunk; the loop reads first() before any DONE check.
		do {
			switch (state) {
			case INWORD:
				if (!(Character.isWhitespace(c) || isWordSeparator(c))) {
					if (c == '&') {
						savedState = state;
						state = State.INENTITY;
					} else if (c == '<') {
						savedState = state; // remember we were in word
						state = State.INTAGWS;
						tagName.setLength(0);
					} else {
						word.append(c);
						if (subState != SubState.SCRIPT) {
							if (subState == SubState.INTITLE)
								tagVal.append(c);
							beefPageContent(c);
						}
					}
				} else {
					// word is finished
					if (subState != SubState.SCRIPT) {
						pageInfo.add(word.toString());
						beefPageContent(c);
						if (subState == SubState.INTITLE)
							tagVal.append(c);
					}
					// After '.' or '@' the word keeps growing, so "a.b" adds "a" and then "a.b".
					if (!isSoftSeparator(c)) {
						word.setLength(0);
						state = State.INWS;
					} else
						word.append(c);
				}
				break;

			case INWS:
				// we are now in whitespace - skip all ws
				if (c == '<') {
					savedState = state;
					state = State.INTAGWS;
					tagName.setLength(0);
				} else if (c == '&') {
					savedState = state;
					state = State.INENTITY;
				} else if (Character.isWhitespace(c) || isWordSeparator(c)) {
					if (state == State.INWS && subState == SubState.INTITLE) {
						tagVal.append(c);
					}
				} else {
					state = State.INWORD;
					word.append(c);
					if (subState == SubState.INTITLE)
						tagVal.append(c);
					beefPageContent(c);
				}
				break;

			case INTAGWS: {
				// we are in whitespace inside tag
				if (c == '>') {
					// process tag
					String tagNameStr = tagName.toString().toLowerCase();
					// A transparent tag such as <b> inside a word does not split it, so
					// "foo<b>bar" stays one word.
					if (savedState == State.INWORD) {
						// transparent tag!
						if (PageAnalyzer.isTransparentTag(tagNameStr)) {
							state = savedState;
							savedState = State.INVALID;
						} else {
							// non transparent
							pageInfo.add(word.toString());
							word.setLength(0);
							state = State.INWS;
						}
					} else {
						// no word was processed
						state = State.INWS;
					}

					// process finish of tags semantics
					finishTag(tagNameStr);
				} else if (c == '&') {
					savedState = state;
					state = State.INENTITY;
				} else if (Character.isWhitespace(c)) {
					state = State.INTAGATTR;
					tagAttr.setLength(0);
				} else {
					tagName.append(c);
				}
				break;
			}

			case INTAGATTR:
				// we are processing attribute inside tag
				if (c == '>') {
					// process tag
					String tagNameStr = tagName.toString().toLowerCase();
					if (savedState == State.INWORD) {
						// transparent tag!
						if (PageAnalyzer.isTransparentTag(tagNameStr)) {
							state = savedState;
							savedState = State.INVALID;
						} else {
							// non transparent
							pageInfo.add(word.toString());
							word.setLength(0);
							state = State.INWS;
						}
					} else {
						// no word was processed
						state = State.INWS;
					}

					// a meta tag's quoted attributes take effect when it closes
					processMetaAttr(true);
					// process finish of tags semantics
					finishTag(tagNameStr);
				} else if (c == '=') {
					// end of attribute name
					state = State.INTAGVALBEG;
				} else if (!Character.isWhitespace(c)) {
					tagAttr.append(c);
				}
				break;

			case INTAGVALBEG:
				// we are before attribute value
				if (c == '\'' || c == '"') {
					quote = c;
					state = State.INTAGVALUEQ;
				} else if (c == '>') {
					state = State.INWS;
					if (!processUrlAttr()) {
						// not recognized attr
						processMetaAttr(true);
					}
					tagAttr.setLength(0);
					tagAttrVal.setLength(0);
				} else {
					if (!Character.isWhitespace(c) && !isSeparator(c)) {
						state = State.INTAGVALUE;
						tagAttrVal.append(c);
					} else
						state = State.INTAGVALUE;
				}
				break;

			case INTAGVALUEQ:
				// we are inside quoted string, waiting for the end of
				// attribute
				// value
				if (c == quote) {
					state = State.INTAGATTR;
					if (!processUrlAttr()) {
						// not recognized attr
						processMetaAttr(false);
					}
					tagAttr.setLength(0);
					tagAttrVal.setLength(0);
				} else
					tagAttrVal.append(c);
				break;

			case INTAGVALUE:
				// we are inside nonquoted string, waiting for the end of
				// attribute, separator or > char
				if (c == '>') {
					state = State.INTAGATTR;
					if (!processUrlAttr()) {
						// not recognized attr
						processMetaAttr(true);
					}
					tagAttr.setLength(0);
					tagAttrVal.setLength(0);
					// the '>' is processed again, to close the tag
					continue;
				} else if (Character.isWhitespace(c) || isSeparator(c)) {
					state = State.INTAGATTR;
					if (!processUrlAttr()) {
						// not recognized attr
						processMetaAttr(false);
					}
					tagAttr.setLength(0);
					tagAttrVal.setLength(0);
				} else
					tagAttrVal.append(c);
				break;
			case INENTITY:
				// within word, entity is processed
				if (c == ';') {
					// The ';' is fed again to the restored state; "&nbsp;" becomes a space. Any
					// other entity name is dropped.
					state = savedState;
					if ("nbsp".contentEquals(entityVal))
						c = ' ';
					entityVal.setLength(0);
					// the character is processed again in the restored state
					continue;
				} else {
					if (Character.isLetterOrDigit(c))
						entityVal.append(c);
					else {
						// An unterminated entity is abandoned and the current char is not
						// reprocessed.
						state = savedState;
						entityVal.setLength(0);
					}
				}
				break;

			}
			c = it.next();
		} while (c != CharacterIterator.DONE);
	}

	/**
	 * Collects http-equiv and content from meta tags; on tag close a content-type charset switches
	 * the encoding for later chunks.
	 */
	private void processMetaAttr(boolean closeTag) {
		if (this.tagName.toString().equalsIgnoreCase("meta")) {
			String attrN = tagAttr.toString();
			if ("http-equiv".equalsIgnoreCase(attrN)) {
				httpHdrName = tagAttrVal.toString();
			} else if ("content".equalsIgnoreCase(attrN)) {
				httpHdrVal = tagAttrVal.toString();
			}
		}
		if (closeTag && httpHdrName != null && httpHdrVal != null) {
			if ("content-type".equalsIgnoreCase(httpHdrName)) {
				int ind = httpHdrVal.indexOf(';');
				if (ind > 0) {
					// E.g. "text/html; charset=windows-1251" yields "windows-1251".
					ind = httpHdrVal.indexOf("charset=", ind);
					if (ind > 0) {
						encoding = httpHdrVal.substring(ind
								+ "charset=".length());
						logger.log("Encoding changed to:" + encoding);
					}
				}
			}
			httpHdrName = httpHdrVal = null;
		}
	}

	/**
	 * Tracks title and script/style sections by tag name and resets attribute buffers; only
	 * script/style content is left out of words.
	 */
	protected void finishTag(String lowTagName) {
		switch (subState) {
		// Recognize tags like <title>
		case NONE:
			if ("title".equals(lowTagName)) {
				subState = SubState.INTITLE;
			} else if ("script".equals(lowTagName)
					|| "style".equals(lowTagName)) {
				subState = SubState.SCRIPT;
			}
			break;
		case INTITLE:
			if ("/title".equals(lowTagName)) {
				if (tagVal.length() > 0)
					pageInfo.title = tagVal.toString();
				subState = SubState.NONE;
			}
			break;
		case SCRIPT:
			if ("/script".equals(lowTagName) || "/style".equals(lowTagName)) {
				subState = SubState.NONE;
			}
			break;
		}
		tagAttrVal.setLength(0);
		tagAttr.setLength(0);
		tagVal.setLength(0);
		// Once recording starts it stays on for the rest of the page.
		if (!recordContent)
			recordContent = checkPattern(lowTagName);
	}

	protected boolean checkPattern(String lowTagName) {
		if (currentPattern == null)
			return true;
		String cp = updateCurrentPat(lowTagName);
		return cp.indexOf(recPattern) >= 0;
	}

	/**
	 * Keeps the recent tag list near the pattern's length by dropping the oldest tag when the
	 * joined string grows longer.
	 */
	protected String updateCurrentPat(String lowTagName) {
		currentPattern.addLast(lowTagName);
		String cp = currentPattern.toString();
		if (cp.length() > recPattern.length()) {
			/*
			 * Shrink the pattern
			 */
			currentPattern.removeFirst();
			cp = currentPattern.toString();
		}
		return cp;
	}

	protected boolean processUrlAttr() {
		String attrN = tagAttr.toString();
		if ("src".equalsIgnoreCase(attrN) || "href".equalsIgnoreCase(attrN)
				|| "url".equalsIgnoreCase(attrN)) {
			pageInfo.addUrl(HttpUtils.htmlDecode(tagAttrVal.toString(), "utf-8"));
			return true;
		} else
			return false;
	}

	protected boolean isWordSeparator(char c) {
		// Characters that end a word besides whitespace.
		return "-.,;/\\!?()\"'+>[]*#`~:{}@".indexOf(c) >= 0;
	}

	protected boolean isSoftSeparator(char c) {
		return ".@".indexOf(c) >= 0;
	}

	protected boolean isSeparator(char c) {
		return false;
	}

	public static boolean isTransparentTag(String name) {
		// One-letter names are transparent unless p or a; longer names are checked as substrings
		// of the list, so "able" or "h" fragments also count as non-transparent.
		if (name.length() == 1)
			return "pa".indexOf(name) < 0;
		else
			return ("brtabletdtrdivh1h2h3h4h5h6thhrcenterlayerspan"
					+"scriptinputlabeloptionselectiframe").indexOf(name) < 0;

	}

	protected void beefPageContent(char c) {
		// Recorded content is capped near 200 characters.
		if (recordContent && pageInfo.content.length() < 200)
			pageInfo.content.append(c);
	}

	private State state;
	private SubState subState;
	private State savedState;
	private char quote;
	private static final int PROCESSBUFSIZE = 4096;
	/**
	 * Pending http-equiv name and content of a meta tag
	 */
	private String httpHdrName, httpHdrVal;
	/**
	 * String buffers to minimize new operations inside loop
	 */
	private StringBuffer word = new StringBuffer(60), tagName = new StringBuffer(
			20), tagVal = new StringBuffer(60), tagAttr = new StringBuffer(60),
			tagAttrVal = new StringBuffer(60), entityVal = new StringBuffer(5);
	private String encoding;

	/**
	 * Whether page content is currently recorded
	 */
	private boolean recordContent;
	/**
	 * Sequence of tags after which page content starts being recorded
	 */
	private String recPattern;
	/**
	 * The last encountered tags, kept about as long as the pattern
	 */
	private LinkedList<String> currentPattern;
	/**
	 * Pages of the redirect chain currently being followed
	 */
	private final Set<String> redirectChain = new HashSet<String>();
	// Timeout configuration of HttpUrlConnection.
	protected int connectTimeout = 60000;
	protected int readTimeout = 60000;

	enum State {
		TAGSTART, INWORD, INWS, INTAGWS, INTAGATTR, INTAGVALUE, INENTITY, INTAGVALBEG, INTAGVALUEQ, INVALID
	};

	enum SubState {
		NONE, INTITLE, SCRIPT
	};

	public static void main(String... args) throws MalformedURLException,
			IOException {
		PageAnalyzer pa = new PageAnalyzer();
		pa.processPage(new URL(args[0]), null, "/abrbrbr");
		System.out.println(pa.getPageInfo());
	}

}
