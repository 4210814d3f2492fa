package app.ui;

/** Container class for child widgets */

public final class ChildList
    {
    /** List of child widgets */
    private Widget[] items = new Widget[1];

    /** Number of widgets currently in list */
    private int count = 0;

    public ChildList()
	{

	}

    /** Returns the number of widgets currently in list */
    public final int size()
	{
	return count;
	}

    /** Clears the object list */
    public final void clear()
	{
	items = new Widget[1];
	count = 0;
	}

    /**
     * Returns the widget at the given index.
     * @param i the index of the widget
     * @return if existing, the widget at the given index, else null if index
     * is out of range
     */
    public final Widget get(int i)
	{
	// Indices outside 0 to count-1 return null rather than throwing, so callers can probe freely,
	// including with -1.
	if (i < 0 || i > count - 1)
	    return null;

	return items[i];
	}

    /**
     * Adds a widget at the end of the list.
     * @param w the widget to add
     */
    public final void add(Widget w)
	{
	// The condition is always true, so every add reallocates to 2*count+1 slots and copies the
	// existing entries.
	if (count >= this.count - 1)
	    {
	    // Preallocate space for new widgets
	    int prealloc = 2 * count + 1;

	    if (count >= prealloc)
		prealloc = 2 * count;

	    Widget[] newList = new Widget[prealloc];
	    System.arraycopy(items, 0, newList, 0, count);
	    items = newList;
	    }

	// Put widget in child list at the new count index
	items[count] = w;
	count++;
	}
    }
