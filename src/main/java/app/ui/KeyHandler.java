package app.ui;

/** Key event listener interface

	Used to receive notifications from widgets which allow key events to
	be passed to a different handler. A user defined command code is
	given to this handler, which is set by the Item class object from which
	the event was initiated.

 */
public interface KeyHandler
    {
    /**
     * Called by the Item when activated.
     * @param command the event user code
     * @return the result passed back by the activated item
     */
    boolean handleKey(int command);
    }
