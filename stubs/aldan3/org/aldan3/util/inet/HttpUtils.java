/*
 * Stand-in for the org.aldan3 HTTP utilities (the framework is served by no registry here):
 * only htmlDecode, which miravik.a.PageAnalyzer calls on every URL attribute.
 */
package org.aldan3.util.inet;

public class HttpUtils {
	/**
	 * Replaces the character references of an attribute value (&amp;amp; &amp;lt; &amp;gt;
	 * &amp;quot; &amp;apos; &amp;#n; &amp;#xh;) by their characters; anything else stays as it is.
	 * The value is already text, so the encoding is not needed to decode it.
	 */
	public static String htmlDecode(String s, String encoding) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			String ref = end > i + 1 ? s.substring(i + 1, end) : "";
			String ch = null;
			switch (ref) {
			case "amp": ch = "&"; break;
			case "lt": ch = "<"; break;
			case "gt": ch = ">"; break;
			case "quot": ch = "\""; break;
			case "apos": ch = "'"; break;
			default:
				if (ref.startsWith("#"))
					try {
						ch = new String(Character.toChars(ref.startsWith("#x") || ref.startsWith("#X")
								? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1))));
					} catch (IllegalArgumentException e) {
					}
			}
			if (ch == null)
				sb.append(c);
			else {
				sb.append(ch);
				i = end;
			}
		}
		return sb.toString();
	}
}
