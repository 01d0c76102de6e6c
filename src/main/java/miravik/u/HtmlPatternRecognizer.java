/*
 * Parses an HTML stream with Swing's parser and feeds each start tag and text chunk, in document
 * order, to every RecognitionPattern it holds, each keeping its own progress. With learn set, the
 * patterns are skipped, and tags with their attributes and texts are logged instead.
 */
package miravik.u;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class HtmlPatternRecognizer
{
    protected RecognitionPattern[] patterns;
    
    private boolean learn;
    
    public HtmlPatternRecognizer(RecognitionPattern... patterns)
    {
	this.patterns=patterns;
    }
    
    public void parse(InputStream is) throws IOException
    {
	Reader r=new InputStreamReader(is);
	HTMLEditorKit.Parser kit = new ParserDelegator();
	// The final true tells the parser to ignore charset declarations in the document; bytes are
	// decoded with the platform default charset.
	kit.parse(r, new Recognizer(), true);
    }
    
    protected class Recognizer extends HTMLEditorKit.ParserCallback
    {
	int sizeRec;
	
	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos)
	{
	    if (learn)
	    {
		logger.log(""+tag+">>"+attrs);
	    }
	    else
	    {
		// End tags and simple tags never reach the patterns, so they neither advance nor reset
		// them.
		for (RecognitionPattern rec : patterns)
		{
		    rec.next(tag,attrs);
		}
	    }
	}

	@Override
	public void handleText(char[] data, int pos)
	{
	    if (learn)
	    {
		logger.log("'"+new String(data)+"'");
	    }
	    else
	    {
		for (RecognitionPattern rec : patterns)
		{
		    rec.next(data);
		}
	    }
	}
	
	@Override
	public void flush() throws BadLocationException {
	    if (learn)
	    {
		logger.log("flush");
	    }
	}
    };

    public void setLearn(boolean learn)
    {
	this.learn = learn;
    }
}
