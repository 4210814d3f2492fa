package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** Composite text edit widget (text label and editable box) */

public final class InputItem extends Item 
    {
    /** The input text */
    private String inputText = "";
    /** The input label */
    private String label = "";
    /** The text field */
    private Item innerItem = null;
    /** Width of the label area; the text field starts at this offset */
    private int labelWidth = 0;
    /** Handler called on activation instead of opening the text input box */
    private KeyHandler changeListener = null;

    /**
     * The label area width is the label's pixel width plus padding on both sides; for a 40-pixel
     * label with padding 1 it is 42.
     */
    public InputItem(int value, String label, Widget parent, Display display)
	{
	super(value, "", parent, display);

	this.label = label;
	labelWidth = font.stringWidth(label) + (getPadding() << 1);

	// The inner field is a child of this item, so events it dispatches bubble up through this
	// item.
	innerItem = new Item(value, "", this, display);
	innerItem.setBackground(new Color(255, 255, 255));
	}

    public final void setLabelWidth(int p)
	{
	labelWidth = p;
	}

    public final void setChangeListener(KeyHandler l)
	{
	changeListener = l;
	}

    /**
     * Updates both the stored text and the inner field's display text, then raises event code 100
     * with this item as source.
     */
    public final void setInputText(String inputText)
	{
	this.inputText = inputText;
	innerItem.setText(inputText);
	dispatchEvent(new Event(100, this));
	}


    public final String getInputText()
	{
	return inputText;
	}

    /**
     * Focus is mirrored onto the inner field so it is drawn highlighted together with the label
     * area.
     */
    public final void setFocused(boolean focused)
	{
	super.setFocused(focused);
	innerItem.setFocused(focused);
	}

    /**
     * The inner field is repositioned on every paint, so moving or resizing this item takes effect
     * on the next repaint.
     */
    protected final void paint(Graphics g)
	{
	if (isVisible())
	    {
	    super.paint(g);
	    innerItem.setPosition(getX() + labelWidth, getY());
	    innerItem.setSize(getWidgetWidth() - labelWidth, getWidgetHeight());
	    innerItem.paint(g);
	    // The label is centred inside the label area, left of the inner field.
	    g.drawString(label, getX() + (labelWidth - font.stringWidth(label)) / 2, getTextY(), Graphics.LEFT | Graphics.TOP);
	    }
	}

    /**
     * A change listener replaces the pop-up text box; either way the base activation runs
     * afterwards and its result is returned.
     */
    public final boolean activate()
	{
	if (isVisible())
	    {
	    if (changeListener != null)
		{
		changeListener.handleKey(getValue());
		}
	    else
		{
		new TextInputBox(inputText, this, getDisplay());
		}
	    return super.activate();
	    }

	return false;
	}
    }
