/*
 * Matches a run of consecutive parser events against an array whose elements are tags,
 * TagMatchers, strings or null. pos counts how many events in a row matched, and any mismatch
 * resets it to 0. When it reaches the array length, it resets and the SuccessAction fires with the
 * final text or the final tag's attributes.
 */
package miravik.u;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTML.Tag;

public class RecognitionPattern
{

    public interface SuccessAction
    {
	public void done(String text, MutableAttributeSet attrs);
    }
    
    protected SuccessAction sa;

    private int pos;
    
    private Object[] pattern;

    private static boolean lowDEBUG=false;
    
    public RecognitionPattern(SuccessAction action, Object... pattern)
    {
        this.pattern = pattern;
        this.sa = action;
    }

    public void next(HTML.Tag tag, MutableAttributeSet attrs)
    {
	if (lowDEBUG)
	    System.err.printf("Tag match: %s at %d%n", tag, pos);
	
        // A mismatch resets without retrying the event at the start: for the pattern DIV, P the
        // events DIV, DIV, P never match, because the second DIV resets and P is then compared
        // with DIV.
        if (tag.equals(pattern[pos]) || matches(tag, attrs, pattern[pos]))
            pos++;
        else
            pos = 0;

	if (lowDEBUG)
	    System.err.printf("Pos: %d at %d%n", pos, pattern.length);
	
        if (pos >= pattern.length)
        {
            pos = 0;
            sa.done(null, attrs);
        }
    }

    public void next(char[] data)
    {
	if (lowDEBUG)
	    System.err.printf("Text match: '%s' at %d to '%s'%n", new String(data), pos, pattern[pos]);
	
        String text = null;
        // a null pattern element matches any text
        if (pattern[pos]!=null && !(text = new String(data)).equals(pattern[pos]))
            pos = 0;
        else
            pos++;

	if (lowDEBUG)
	    System.err.printf("Pos: %d at %d%n", pos, pattern.length);
	
        if (pos >= pattern.length)
        {
            pos = 0;
            // text is still null when a null element matched, hence the fallback to the chunk
            // itself.
            sa.done(text==null?new String(data):text,null);
        }
    }

    protected boolean matches(Tag tag, MutableAttributeSet attrs, Object destPattern)
    {
        if (tag.equals(destPattern))
            return true;
        if (destPattern instanceof TagMatcher)
            return ((TagMatcher)destPattern).matches(tag, attrs);
        return false;
    }
    
    public static class Entry<K,V>
    {
	K key;

	V value;
	
	public Entry(K key, V value)
	{
	    this.key=key;
	    this.value=value;
	}

	public K getKey()
	{
	    return key;
	}
	public V getValue()
	{
	    return value;
	}
    }
    
    public static class TagMatcher
    {

        protected Tag tag;

	protected SimpleAttributeSet attrs;
        
	public TagMatcher(Tag tag, Entry... attrs)
	{
	    this.tag = tag;
	    if (attrs!=null)
	    {
		this.attrs=new SimpleAttributeSet();
		for (Entry entry : attrs)
		{
		    this.attrs.addAttribute(entry.getKey(), entry.getValue());
		}
	    }
	}

	public boolean matches(Tag tag, MutableAttributeSet attrs)
        {
	    if (tag.equals(this.tag))
            {
                // The parser's attributes must contain every required pair with an equal value, so
                // a class attribute naming several classes would not match one of them alone.
                return attrs.containsAttributes(this.attrs);
            }
            return false;
        }
    }
}
