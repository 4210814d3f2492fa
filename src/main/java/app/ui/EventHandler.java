package app.ui;

/**
 * Event listener interface.
 * This interface is used to handle returned events from user interface
 * elements.
 * */
public interface EventHandler
    {
    /**
     * Called by the widget when a notable event occurs.
     * @param event the event
     * */
    boolean handleEvent(Event event);
    }
