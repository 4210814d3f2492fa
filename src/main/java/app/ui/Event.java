package app.ui;

/** Event class for event delivery */

public final class Event 
    {
    /** Event type code */
    private int code;

    /** Event source object */
    private Object source;

    /**
     * Creates an immutable event; the code is an application-defined number and the source is
     * usually the widget that raised it.
     */
    public Event(int code, Object source)
	{
	this.code = code;
	this.source = source;
	}

    public final int getCode()
	{
	return code;
	}

    public final Object getSource()
	{
	return source;
	}
    }
