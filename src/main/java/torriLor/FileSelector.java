/*
 * Panel that wraps a FileBrowser and drives the shared soft keys of MainScreen while it has focus.
 * Each construction stores itself as the static instance, and open reuses that instance, so a
 * FileSelector must be built before open is called. Presses on soft keys 0 and 2 are turned into
 * events 400 and 401 for the parent. Event codes 500 to 503 show or hide the "Select" and "Enter"
 * soft keys.
 */
package torriLor;

import javax.microedition.lcdui.Display;

import app.ui.Event;
import app.ui.EventHandler;
import app.ui.FileBrowser;
import app.ui.KeyHandler;
import app.ui.Panel;
import app.ui.Widget;

public final class FileSelector extends Panel implements KeyHandler, EventHandler {

private static FileSelector instance = null;

private FileBrowser fileList;

public FileSelector(Widget parent, Display display, int x, int y, int width, int height) {
	super("FileSelector", parent, display, x, y, width, height);
	this.setCentered(0); 
	
	// The list is shorter than the panel by the InfoPanel's height plus 5 pixels.
	int h = height - InfoPanel.getInstance().getWidgetHeight() - 5;
	fileList = new FileBrowser("FC", this, display, x, y, width, h);
	this.addChild(fileList);
	
	instance = this;
	this.setEventHandler(this);
}

public static FileSelector open(Widget parent) {
	if (instance != null) {
		instance.setParent(parent);
	}
	
	// Each open resets the browser's filter to the root "/".
	instance.fileList.setFilter("/");
	return instance; 
}

final FileBrowser getFileList() {
	return fileList;
}

public final void setFocused(boolean focused) {
	super.setFocused(focused);
	// Soft keys are only set up on gaining focus; the browser receives the focus state either way.
	if (this.isFocused()) {
		MainScreen.getInstance().getSoftKey(0).setText("Back");
		MainScreen.getInstance().getSoftKey(0).setListener(this);
		MainScreen.getInstance().getSoftKey(0).setVisible(true);

		MainScreen.getInstance().getSoftKey(2).setListener(this);
		MainScreen.getInstance().getSoftKey(2).setVisible(false);

		MainScreen.getInstance().getSoftKey(1).setVisible(false);
		MainScreen.getInstance().getSoftKey(1).setListener(null);
	}
	
	fileList.setFocused(focused);
}

public final boolean handleKey(int key) {
	switch (key) {
		case 0: // right softkey
			return this.getParent().dispatchEvent(new Event (400, this));                              
		case 2: // left softkey
			return this.getParent().dispatchEvent(new Event (401, this));        
	}
	
	// Keys other than 0 and 2 are still reported as handled.
	return true;
}

public final void handleAction(int action) {
	fileList.handleAction(action);
}

public final boolean handleEvent(Event e) {
	switch(e.getCode()) {
		case 500: {
			MainScreen.getInstance().getSoftKey(2).setVisible(true);
			MainScreen.getInstance().getSoftKey(2).setText("Select");
			break;
		}
		case 501: {
			MainScreen.getInstance().getSoftKey(2).setVisible(false);        
			break;
		}
		case 502: {            
			MainScreen.getInstance().getSoftKey(1).setVisible(true);
			MainScreen.getInstance().getSoftKey(1).setText("Enter");
			break;
		}
		case 503: {            
			MainScreen.getInstance().getSoftKey(1).setVisible(false);
			break;
		}        
	}

	// The soft key changes never consume the event.
	return false;
}
}
