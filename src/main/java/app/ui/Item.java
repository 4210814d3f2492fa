package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** List item. An item is extended from a {@link Widget} by possibly handing
	key events. The default implementation of an Item does not handle key events. */
public class Item extends Widget
    {
    /** Attached key event listener */
    private KeyHandler listener = null;

    /** List item value code */
    private int value;

    /**
     * The width argument is ignored; this constructor always passes 40 as the base class's width
     * argument and the given h as its height.
     */
    public Item(int value, String label, Widget parent, Display display, int x, int y, int w, int h)
	{
	super(label, parent, display, x, y,
	      40, h);

	// Set value code
	this.value = value;
	}

    /**
     * Height fits one line of text plus padding and spacing on both sides; with a font height of
     * 12 and padding and spacing of 1 it is 16.
     */
    public Item(int value, String label, Widget parent, Display display)
	{
	super(label, parent);
	setDisplay(display);
	setPosition(0, 0);
	setSize(
	    getWidth(),
	    font.getHeight() + (getPadding() << 1) + (getSpacing() << 1));

	// Set value code
	this.value = value;
	}

    public final int getValue()
	{
	return value;
	}

    protected void paint(Graphics g)
	{
	if (isVisible())
	    {
	    super.paint(g);

	    // Save clipping rectangle
	    int cx = g.getClipX();
	    int cy = g.getClipY();
	    int cw = g.getClipWidth();
	    int ch = g.getClipHeight();

	    // Constrain inner area to clipped area
	    g.clipRect(
		getX() + getPadding() + getSpacing(), getY() + getPadding() + getSpacing(),
		getWidgetWidth() - (getPadding() << 1) - (getSpacing() << 1),
		getWidgetHeight() - (getPadding() << 1) - (getSpacing() << 1));

	    g.drawString(getText(),
			 getX() + (getWidgetWidth() - font.stringWidth(getText())) / 2,
			 getTextY(),
			 Graphics.LEFT | Graphics.TOP);

	    // Restore clipping rectangle
	    g.setClip(cx, cy, cw, ch);
	    }
	}

    public final void setListener(KeyHandler l)
	{
	listener = l;
	}

    /**
     * Returns the listener's result, or false if hidden or no listener is set.
     */
    public boolean activate()
	{
	if (isVisible())
	    {
	    if (listener != null)
		{
		return listener.handleKey(value);
		}
	    }

	return false;
	}
    }
