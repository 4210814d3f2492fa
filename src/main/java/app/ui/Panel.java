package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Simple grouping widget for arranging one or more widgets in a vertical layout
 */
public class Panel extends Widget
    {
    /** List of child widgets */
    private ChildList children = new ChildList();
    /** Current index of the selected child widget */
    private int selectedIndex = -1;
    /** Centered mode */
    private int centered = 1;

    /**
     * The foreground is set equal to the background, so a focused panel paints the same as an
     * unfocused one.
     */
    public Panel(String label, Widget parent, Display display, int x, int y, int w, int h)
	{
	super(label, parent, display, x, y, w, h);
	setForeground(getBackground());
	}

    /**
     * Adds a child widget to this panel
     * @param w the new child widget
     */
    public final void addChild(Widget w)
	{
	children.add(w);
	w.setParent(this);
	layout();
	}

    /** Disable item centering mode */
    public final void setCentered(int c)
	{
	centered = 0;
	}

    /**
     * Removes all widgets from this widget's child list.
     */
    public final void clear()
	{
	children.clear();
	layout();
	selectedIndex = -1;
	}

    /**
     * Centred mode offsets the first child so the stack, including one spacing after each child,
     * is vertically centred; if the stack is taller than the panel the offset goes negative.
     */
    private void layout()
	{
	// Position children vertically
	int ty = getY();

	if (centered == 1)
	    {
	    // First, calculate total height of all items
	    int h = 0;

	    for (int i = 0; i < children.size(); i++)
		{
		Widget w;

		if ((w = children.get(i)) != null)
		    {
		    h += w.getWidgetHeight();
		    h += getSpacing();
		    }
		}

	    // Start at center and lay out children
	    ty += (getWidgetHeight() - h) / 2;
	    }

	// Position and size all widgets
	final int mw = getWidgetWidth() * 10 / 100;
	final int w = getWidgetWidth() * 80 / 100;

	for (int i = 0; i < children.size(); i++)
	    {
	    Widget c;

	    if ((c = children.get(i)) != null)
		{
		c.setPosition(getX() + mw, ty);
		ty += c.getWidgetHeight() + getSpacing();
		c.setSize(w, c.getWidgetHeight());
		}
	    }

	}

    public void setFocused(boolean focused)
	{
	super.setFocused(focused);
	Widget selected;

	// On first focus the first child is selected, if there is one.
	if (focused && selectedIndex == -1 && children.get(0) != null)
	    {
	    selectedIndex = 0;
	    }

	if (selectedIndex != -1)
	    {
	    if ((selected = children.get(selectedIndex)) != null)
		{
		selected.setFocused(focused);
		}
	    }
	}

    /** Returns the number of child widgets */
    public final int size()
	{
	return children.size();
	}

    protected void paint(Graphics g)
	{
	if (isVisible())
	    {
	    super.paint(g);

	    // Paint each child
	    for (int i = 0; i < children.size(); i++)
		{
		Widget c;

		if ((c = children.get(i)) != null)
		    {
		    c.paint(g);
		    }
		}
	    }
	}

    /**
     * UP stops at index 0 and DOWN at the last child; with no children DOWN leaves the selection
     * at -1.
     */
    public void handleAction(int action)
	{
	if (isVisible())
	    {
	    int ni = selectedIndex;

	    // Perform selection update
	    switch (action)
		{
		case Canvas.UP:
		    if (ni != -1)
			{
			ni--;

			if (ni == -1)
			    ni = 0;
			}

		    break;
		case Canvas.DOWN:
		    ni++;

		    if (ni == children.size())
			ni--;

		    break;
		case Canvas.FIRE:
		    if (selectedIndex != -1)
			{
			Widget c;

			if ((c = children.get(selectedIndex)) != null)
			    {
			    // An InputItem is also an Item, and activate reaches its own override.
			    if (c instanceof Item)
				{
				((Item)c).activate();
				}
			    }
			}

		    break;
		};

	    // Focus moves from the old child to the new one before the index is stored, so exactly one
	    // child shows focus.
	    if (isVisible() && ni != selectedIndex)
		{
		Widget c;

		if ((c = children.get(selectedIndex)) != null)
		    {
		    c.setFocused(false);
		    }

		if ((c = children.get(ni)) != null)
		    {
		    c.setFocused(true);
		    }

		selectedIndex = ni;
		requestRedraw();
		}
	    }
	}
    }
