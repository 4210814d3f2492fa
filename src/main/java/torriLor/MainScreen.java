/*
 * Full-screen root widget holding three soft keys along the bottom (index 0 right, 1 centre, 2
 * left) and one active child, reached through the static instance set in the constructor. Keys 3,
 * FIRE and 1 activate those soft keys unless help is shown, then the action goes on to the child;
 * '#' only toggles a static help flag. paint draws the child and soft keys, then a translucent
 * help overlay when the flag is set.
 */
package torriLor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.Item;
import app.ui.KeyHandler;
import app.ui.TextBlock;
import app.ui.Widget;

public class MainScreen extends Widget {
    private static MainScreen instance = null;
    private MainMIDlet controller;
    private Item[] softKeys;
    private Widget activeChild;
    private TextBlock helpOverlay;
    private static boolean helpVisible = false;

 public static MainScreen getInstance() {
	 return instance;
 }

protected MainScreen(String title, Display display, MainMIDlet controller) {    
	super(title, null);
	softKeys = new Item[3];
	activeChild = null;
	helpOverlay = null; 

 	this.setDisplay(display);
	this.setFullScreenMode(true);
  	this.setPosition(0,0);
  	this.setSize(getWidth(), getHeight());
  	this.controller = controller;
  	
  	// Soft key height is the font height plus padding on both sides; each key is at least 40
  	// pixels wide and sits 3 pixels above the bottom edge.
  	int height = getFont().getHeight() + (getPadding() << 1);
  	softKeys[0] = new Item(0, "Right", this, display, 
  			getX() + getWidth() - 40 - 3, getHeight()- height - 3, 40, height);   
  	softKeys[1] = new Item(1, "CENTRE", this, display, 
  			getX() + (getWidth() / 2) - (40/2), getHeight()- height - 3, 40, height);
  	softKeys[2] = new Item(2, "LEFT", this, display,
  			getX() + 3, getHeight()- height - 3, 40, height);    
  	
  	instance = this;
  	int w = getWidgetWidth();
  	int h = getWidgetHeight();
  	helpOverlay = new TextBlock("Help", this, display, 0, 0, w, h, "");
}
  	
public final void setActiveChild(Widget child) {
	if (activeChild != null) {
		activeChild.setVisible(false);
		activeChild.setFocused(false);
	}
	
	activeChild = child;
	
	// Soft keys are cleared before the new child gets focus, so a child that sets keys in
	// setFocused, like FileSelector, keeps its own settings.
	if (activeChild != null) {
		// disable softkeys by default
		for (int i = 0; i < softKeys.length; i++) {
			softKeys[i].setVisible(false);
			softKeys[i].setListener(null);
		}
		
		activeChild.setVisible(true);
		activeChild.setFocused(true);
	}
}

public final Widget getActiveChild() {
	return activeChild;
}
  
protected void sizeChanged(int w, int h) {
	this.setSize(w, h);
	this.layoutSoftKeys();
	
	helpOverlay = new TextBlock("Help", this, this.getDisplay(), 0, 0, w, h, "");// the help overlay is recreated to fit the new size
}

public final void layoutSoftKeys() {
	int height = getFont().getHeight() + (getPadding() << 1);
	softKeys[0].setPosition(getX() + getWidth() - 40 - 3, getHeight()- height - 3);   
	softKeys[1].setPosition(getX() + (getWidth() / 2) - (40/2), getHeight()- height - 3);
	softKeys[2].setPosition(getX() + 3, getHeight()- height - 3);    	
}

/**
 * Any index outside 0 to 2 gives null.
 */
public final Item getSoftKey(int key) {
	switch (key) {
	case 0:
	case 1:
	case 2:
		return softKeys[key];
	}
	return null;
}

public final MainMIDlet getController() {
	return controller;
}

protected void paint(Graphics g) {
	paintBorder(g);
	// With no active child only the soft keys are painted.
	if (activeChild != null)
		activeChild.paintIfVisible(g);
	
	for (int i = 0; i < softKeys.length; i ++) {
		Item softKey = softKeys[i];
		// Width is the text width plus twice the padding and twice the spacing, with 40 as the
		// minimum; "Back" narrower than that stays 40.
		int w = this.getFont().stringWidth(softKey.getText()) + (getPadding() << 1) + (getSpacing() << 1);
		softKey.setSize((w > 40 ? w : 40), softKey.getWidgetHeight());
		softKey.paintIfVisible(g);   
	}
	
	try {
		String label = (activeChild != null) ? activeChild.getLabel() : "";
		if (MainScreen.helpVisible && label != "")
		{
			String message = label + "# : help show/hide.\n";                                                
			helpOverlay.setBlockText(message);
			
			// create an off screen image
			Image img = Image.createImage(getWidth(), getHeight());
			Graphics g2 = img.getGraphics();  
			
			helpOverlay.paintIfVisible(g2);                      
						
			int[] rgbBuffer;
			rgbBuffer = new int[getWidth() * getHeight()];
			
			// get image data
			img.getRGB(rgbBuffer, 0, getWidth(), 0, 0, getWidth(), getHeight());
			
			// add transparency
			int c = 0;
			
			for (int y = 0; y < getHeight(); y++)
			{
				c = y * getWidth();
				
				for (int x = 0; x < getWidth(); x++)
				{
					// Opaque black pixels stay fully opaque; every other pixel gets alpha 200, for
					// example 0xFFFFFFFF becomes 0xC8FFFFFF.
					if (rgbBuffer[c + x] != 0xFF000000) 
					{
						rgbBuffer[c + x] = 0xC8000000 + (rgbBuffer[c + x] & 0x00FFFFFF); // set 200 alpha
					}
				}
			}
			
			// draw image data
			g.drawRGB(rgbBuffer, 0, getWidth(), 0, 0, getWidth(), getHeight(), true);
		}
	}
	// the off screen image may not fit in memory
	catch (OutOfMemoryError e)
	{
	}
}

public final void handleAction(int action) {
	switch (action) {
	case KEY_NUM3:
		if (!(MainScreen.helpVisible))
			softKeys[0].activate();
		break;
	case FIRE:
		if (!(MainScreen.helpVisible))
			softKeys[1].activate();
		break;      
	case KEY_NUM1:
		if (!(MainScreen.helpVisible))
			softKeys[2].activate();
		break;
	// Returns without passing '#' to the child; the overlay appears on the next paint.
	case KEY_POUND:   // '#' toggles the help overlay
		MainScreen.helpVisible = !(MainScreen.helpVisible);
		return;                                
	}	
	
	// Reached for every action except '#', including after a soft key was activated.
	activeChild.handleAction(action);
}
}
