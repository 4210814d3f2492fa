package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Plain text block widget. This class can be used to draw multi-line text */
public final class TextBlock extends Widget
    {
    /** The block of text to draw */
    private String blockText = null;

    /** The lines of text in the Vector */
    private Vector lines = null;

    /** Default font */
    private Font blockFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public TextBlock(String label, Widget parent, Display display, int x, int y, int w, int h, String text)
	{
	super(label, parent, display, x, y, w, h);
	blockText = text;
	}

    public final void setBlockText(String blockText)
	{
	this.blockText = blockText;
	}

    /**
     * Splits a line into chunks of pos characters; the final chunk is always added, so an empty
     * line still adds one empty entry.
     */
    private void wrapLine(String line, int pos)
	{
	String rest = line;

	for (int i = pos; i < line.length(); i += pos)
	    {
	    if (rest.length() < pos)
		pos = rest.length();

	    String newLine = rest.substring(0, pos);
	    rest = rest.substring(pos);
	    lines.addElement(newLine);
	    }

	lines.addElement(rest);
	}

    /**
     * Lines are rebuilt on every paint from the current text, so setBlockText needs no extra step.
     */
    protected final void paint(Graphics g)
	{
	// Read clipping rectangle
	int cx = g.getClipX();
	int cy = g.getClipY();
	final int cw = g.getClipWidth();
	int ch = g.getClipHeight();

	// Characters per line are estimated from the clip width and the font's size constant, at least
	// one; a size constant of 2 or less would divide by zero or go negative.
	int max = Math.max(1, cw / (blockFont.getSize() - 2));
	lines = new Vector();

	String text = blockText;

	for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n'))
	    {
	    String line = text.substring(0, i);
	    text = text.substring(i + 1);
	    wrapLine(line, max);
	    }

	wrapLine(text, max);

	// Fill background
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, cw, ch);

	g.setColor(64, 64, 64);
	g.setFont(blockFont);
	// The block of lines is vertically centred within the clip area.
	int y = cy + (ch - lines.size() * g.getFont().getHeight()) / 2;

	for (int i = 0; i < lines.size(); i++)
	    {
	    g.drawString((String)lines.elementAt(i), 1, y,
			 Graphics.LEFT | Graphics.TOP);
	    y += g.getFont().getHeight();
	    }
	}
    }
