package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Default widget implementation. This class is the base implementation of all
 * widgets.
 */
public class Widget extends Canvas
    {
    /** Widget label name */
    private String text = "";
    /** Parent widget */
    private Widget parent = null;
    /** Primary display */
    private Display display;
    /** Widget location X coordinate */
    private int x, y;
    /** Widget size */
    private int width, height;
    /** Widget background color */
    private Color background = new Color(240, 240, 240);
    /** Widget foreground color (when focused) */
    private Color foreground = new Color(200, 200, 200);
    /** Widget border color */
    private Color borderColor = new Color(1, 1, 1);
    /** Padding width */
    private int padding = 1;
    /** Spacing between widgets */
    private int spacing = 1;
    /** Is the widget visible? */
    private boolean visible = true;
    /** Does this widget have focus? */
    private boolean focused = false;
    /** Border style */
    private int borderStyle = 1;

    // -- Event handling -- //

    /** Key state machine state */
    private int keyState = 2000;

    /** Event handler (null = no handler) */
    private EventHandler eventHandler = null;

    /** Widget text font */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The last two parameters are stored as width then height.
     */
    public Widget(String label, Widget parent, Display display, int x, int y, int w, int h)
	{
	// Set parameters
	this.text = label;
	this.parent = parent;
	this.display = display;
	this.x = x;
	this.y = y;
	width = w;
	height = h;
	}

    public Widget(String label, Widget parent)
	{
	// Set parameters
	this.text = label;
	this.parent = parent;
	}

    /** Sets the widget's event handler. */
    public final void setEventHandler(EventHandler handler)
	{
	eventHandler = handler;
	}

    /**
     * Sets the widget's position.
     * @param x,y the x and y coordinates
     */
    public final void setPosition(int x, int y)
	{
	this.x = x;
	this.y = y;
	}

    /**
     * Sets the widget's size.
     * @param w,h the width and height values
     */
    public final void setSize(int w, int h)
	{
	width = w;
	height = h;
	}

    /** Sets the display instance to use */
    public final void setDisplay(Display d)
	{
	display = d;
	}

    /** Returns the widget's text */
    public final String getText()
	{
	return text;
	}

    /** Returns the widget's parent */
    public final Widget getParent()
	{
	return parent;
	}

    /** Returns the X coordinate of this widget's top left position */
    public final int getX()
	{
	return x;
	}

    /** Returns the Y coordinate of this widget's top left position */
    public final int getY()
	{
	return y;
	}

    /** Returns the width of this widget */
    public final int getWidgetWidth()
	{
	return width;
	}

    /** Returns the height of this widget */
    public final int getWidgetHeight()
	{
	return height;
	}

    /** Returns the width, in pixels, of the widget's padding area */
    public final int getPadding()
	{
	return padding;
	}

    /** Returns the spacing between this widget and other widgets */
    public final int getSpacing()
	{
	return spacing;
	}

    /**
     * Places text vertically centred when the font baseline is at least half its height, otherwise
     * at the widget's top edge.
     */
    public final int getTextY()
	{
	if (font.getBaselinePosition() < (font.getHeight() / 2))
	    {
	    return y;
	    }
	else
	    {
	    return y + (height - font.getBaselinePosition() - 1) / 2;
	    }
	}

    /** Sets the widget's text */
    public final void setText(String text)
	{
	this.text = text;
	}

    /** Sets the widget's parent */
    public final void setParent(Widget parent)
	{
	this.parent = parent;
	}

    /** Sets the background color.
     *  @param p the new background color
    */
    public final void setBackground(Color p)
	{
	background = p;
	}

    /** Sets the foreground color.
     *  @param p the new foreground color
     */
    public final void setForeground(Color p)
	{
	foreground = p;
	}

    /** Returns this widget's background color */
    public final Color getBackground()
	{
	return background;
	}

    /** Returns this widget's border color */
    public final Color getBorderColor()
	{
	return borderColor;
	}

    /** Returns a reference to the widget's internal font instance */
    public final Font getFont()
	{
	return font;
	}

    public final Display getDisplay()
	{
	return display;
	}

    /**
     * Updates the widget's visibility.
     * hidden widgets are excluded from drawing and input events.
     */
    public final void setVisible(boolean visible)
	{
	// Lose focus
	if (!visible)
	    {
	    setFocused(false);
	    }

	if (this.visible != visible)
	    {
	    requestRedraw();
	    }

	this.visible = visible;
	}

    /** Check if widget is visible */
    public final boolean isVisible()
	{
	return visible;
	}

    /** Set widget focus */
    public void setFocused(boolean focused)
	{
	this.focused = focused;
	}

    /** Check if widget has focus */
    public final boolean isFocused()
	{
	return focused;
	}

    /**
     * Adds m to each component without clamping, so results can exceed 255; with border colour
     * 1,1,1 and m of 200 it gives 201,201,201.
     */
    private static Color lighten(Color c, int m)
	{
	int r = c.red();
	int g = c.green();
	int b = c.blue();

	return new Color(r + m, g + m, b + m);
	}

    /**
     * Style 0 draws padding-many nested rectangles; style 1 draws a bevel with a light top, a dark
     * bottom and mid shades on the sides.
     */
    protected final void paintBorder(Graphics g)
	{
	if (!visible)
	    {
	    return;
	    }

	if (borderStyle == 0)
	    {
	    g.setColor(borderColor.pack());

	    for (int i = 0; i < padding; i++)
		{
		g.drawRect(x + i, y + i, width - (i << 1) - 1, height - (i << 1) - 1);
		}
	    }
	else if (borderStyle == 1)
	    {
	    // Simple 3-D box
	    g.setColor(lighten(borderColor, 200).pack());

	    for (int i = 0; i < padding; i++)
		{
		g.drawLine(x + i, y + i, x + width - (i << 1) - 1, y + i);
		}

	    g.setColor(borderColor.pack());

	    for (int i = 0; i < padding; i++)
		{
		g.drawLine(x + i, y + height - (i << 1) - 1, x + width - (i << 1) - 1,
			   y + height - (i << 1) - 1);
		}

	    g.setColor(lighten(borderColor, 128).pack());

	    for (int i = 0; i < padding; i++)
		{
		g.drawLine(x + i, y + i, x + i, y + height - (i << 1) - 1);
		}

	    g.setColor(lighten(borderColor, 63).pack());

	    for (int i = 0; i < padding; i++)
		{
		g.drawLine(x + width - (i << 1) - 1, y + i, x + width - (i << 1) - 1,
			   y + height - (i << 1) - 1);
		}

	    // Restore border color
	    g.setColor(borderColor.pack());
	    }
	}

    protected void paint(Graphics g)
	{
	// Do not paint hidden widgets
	if (!visible)
	    return;

	// Paint background and border
	if (focused)
	    {
	    g.setColor(foreground.pack());
	    }
	else
	    {
	    g.setColor(background.pack());
	    }

	g.fillRect(x, y, width, height);
	paintBorder(g);
	}

    public final void paintIfVisible(Graphics g)
	{
	// Paint if nonhidden only
	if (visible)
	    {
	    paint(g);
	    }
	}

    public final int getKeyState()
	{
	return keyState;
	}

    /**
     * Receives the action computed by keyPressed. The default
     * implementation does nothing.
     */
    public void handleAction(int action)
	{
	}

    /**
     * Keys with no game action, or mapped to GAME_A to GAME_D, are remapped: the listed codes
     * become KEY_NUM1 or KEY_NUM3, others pass through unchanged.
     */
    protected void keyPressed(int keyCode)
	{
	int action = getGameAction(keyCode);

	if (action == 0 || action == GAME_A || action == GAME_B || action == GAME_C ||
	    action == GAME_D)
	    {
	    // Pick up action from key code
	    switch (keyCode)
		{
		case -202:
		case -21:
		case -6:
		case -1:
		case 21:
		    action = KEY_NUM1;
		    break;

		case -203:
		case -22:
		case -7:
		case -4:
		case 22:
		    action = KEY_NUM3;
		    break;

		// Other keys are passed on as key codes
		default:
		    action = keyCode;
		    break;
		}
	    }

	// Set key state
	if (keyState == KEY_STAR + 1000)
	    {
	    keyState = keyCode + 1000;
	    }
	else if (action == KEY_STAR)
	    {
	    keyState = KEY_STAR + 1000;
	    }
	else
	    {
	    keyState = 2000;
	    }

	handleAction(action);
	}

    /** Returns an empty string by default. */
    public String getLabel()
	{
	return "";
	}

    /**
     * Event dispatch function. Dispatches an event by passing it first to its
     * handler (if available) and the parent.
     * @param event event to dispatch
     * @return true if the event was consumed along the way
     */
    public final boolean dispatchEvent(Event event)
	{
	boolean passOn = true;

	if (eventHandler != null)
	    {
	    passOn = !eventHandler.handleEvent(event);
	    }

	// Send event to parent
	if (passOn && parent != null)
	    {
	    return parent.dispatchEvent(event);
	    }

	return !passOn;
	}

    /** Request redraw at parent widget */
    public final void requestRedraw()
	{
	if (parent != null)
	    {
	    parent.requestRedraw();
	    }
	else
	    {
	    repaint();
	    }
	}
    }
