/*
 * Shows a pop-up text box seeded with an input item's text, replacing the current screen. OK
 * writes the typed string back through the item's setInputText, which also dispatches its change
 * event; Cancel leaves it unchanged; both then restore the earlier screen. Constructing the box is
 * enough to show it.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/** Pop-up text input box */

final class TextInputBox extends TextBox implements CommandListener
    {
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    private InputItem owner;
    private Display display;
    private Displayable previous;

    public TextInputBox(String initialText, InputItem owner, Display display)
	{
	super("Enter Text", initialText, 250, 0);

	this.owner = owner;
	this.display = display;

	addCommand(okCommand);
	addCommand(cancelCommand);
	setCommandListener(this);

	// Captured before this box is made current; afterwards getCurrent would return the box itself
	// and closing could not go back.
	previous = display.getCurrent();
	display.setCurrent(this);
	}

    public final void commandAction(Command c, Displayable d)
	{
	if (c == okCommand)
	    {
	    // Set input item text
	    owner.setInputText(getString());
	    display.setCurrent(previous);
	    }
	else if (c == cancelCommand)
	    {
	    display.setCurrent(previous);
	    }
	}
    }
