/*
 * Top-level screen holding the status bar, a menu panel, and the config, GPS, map and file
 * selector screens, all laid out in one rectangle under the bar. Menu item ids and soft key 0
 * arrive in handleKey, which swaps the active child. Event code 0 arrives in handleEvent, which
 * restores the menu and its Exit soft key. paint copies the active child's text into the bar and
 * paints the bar before the children.
 */
package torriLor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.ui.Color;
import app.ui.Event;
import app.ui.EventHandler;
import app.ui.Item;
import app.ui.KeyHandler;
import app.ui.Panel;

public final class RootScreen extends MainScreen implements KeyHandler, EventHandler
{
    InfoPanel infoPanel;
	
	private Panel menuForm;

    private ConfigScreen configScreen;
    GpsScreen gpsScreen;
    /**
     * Package-visible so GpsScreen can reach it through MainScreen.getInstance() to add waypoints.
     */
    MapScreen mapScreen;
    private FileSelector pathScreen;
    
	public RootScreen(Display display, MainMIDlet controller)
	{
		super("Main", display, controller);

		infoPanel = InfoPanel.create(display, this);

		// Main form with menu options.
		
		menuForm = new Panel("torriLor", this, display, getPadding(), getPadding() + infoPanel.getPanelHeight(), getWidth() - 2*getPadding(), getHeight() - infoPanel.getPanelHeight() - 2*getPadding());
        
		menuForm.setForeground(new Color(250, 250, 250));

		Item item;
		
		// Item ids are the codes handled in handleKey. Code 102 has no menu item.
		item = new Item(100, "Config", this, display);
		item.setListener(this);
		menuForm.addChild(item);
		
        item = new Item(101, "GPS", this, display);
        item.setListener(this);
        menuForm.addChild(item);

        item = new Item(103, "Map", this, display);
        item.setListener(this);
        menuForm.addChild(item);

        item = new Item(104, "About", this, display);
        item.setListener(this);
        menuForm.addChild(item);
        
        // Set menu form.
        
        menuForm.setFocused(true);
        
        // Every child screen takes the same area as the menu, below the bar and inside the
        // padding. For example, a 176x208 screen with padding 2 and a 22-pixel bar gives 172x182
        // at (2, 24).
        configScreen = new ConfigScreen("Config", this, display, getPadding(), getPadding() + infoPanel.getPanelHeight(), getWidth() - 2*getPadding(), getHeight() - infoPanel.getPanelHeight() - 2*getPadding());
        gpsScreen = new GpsScreen("GPS", this, display, getPadding(), getPadding() + infoPanel.getPanelHeight(), getWidth() - 2*getPadding(), getHeight() - infoPanel.getPanelHeight() - 2*getPadding());
        mapScreen = new MapScreen(this, display, getPadding(), getPadding() + infoPanel.getPanelHeight(), getWidth() - 2*getPadding(), getHeight() - infoPanel.getPanelHeight() - 2*getPadding());
        pathScreen = new FileSelector(this, display, getPadding(), getPadding() + infoPanel.getPanelHeight(), getWidth() - 2*getPadding(), getHeight() - infoPanel.getPanelHeight() - 2*getPadding());
        
        setActiveChild(menuForm);

        // Set softkeys.
        
        getSoftKey(0).setText("Exit");
        getSoftKey(0).setListener(this);

        getSoftKey(1).setVisible(false);
        getSoftKey(2).setVisible(false);
        getSoftKey(0).setVisible(true);

        setEventHandler(this);
		layoutSoftKeys();
	}

	public final void showMessage(String text)
	{
		new ErrorMessageTask(getDisplay(), text);
	}

	public final void showMessageTimed(String text, int timeout)
	{
		new ErrorMessageTask(getDisplay(), text, 2000);
	}

    protected final void paint(Graphics g)
    {
        // Updates the bar title from the active child before painting, so the title follows screen
        // changes without extra calls; with no active child (key 102) it stays as it was.
        if (getActiveChild() != null)
            infoPanel.setTopText(getActiveChild().getText());

        infoPanel.paintIfVisible(g);
        
        super.paint(g);
    }
    
    public final boolean handleKey(int keyCode)
	{
		switch (keyCode)
		{
			case 0:
			{
				// Menu form is active.
				
				if (getActiveChild() == menuForm)
				{
					// Exit only quits when a controller was supplied. Otherwise the press does
					// nothing.
					if (getController() != null)
						getController().quit();
				}
				else
				if ((getActiveChild() == configScreen) || (getActiveChild() == gpsScreen) || (getActiveChild() == mapScreen))
				{
					setActiveChild(menuForm);
					 
					// Soft key 0 is reset to Exit because the child screen had given it its own
					// label and listener.
					getSoftKey(0).setText("Exit");
					getSoftKey(0).setVisible(true);
					getSoftKey(0).setListener(this);
				}
				break;
			}
			
			case 100:
				// Config.
				setActiveChild(configScreen);
				break;
				
			// Also starts the map screen's tracking loop, once, when the GPS screen is opened.
			case 101:
				// GPS.
				setActiveChild(gpsScreen);
				
				// To start tracking on mapScreen.
				
				mapScreen.startThread();
				break;
				
			// With no active child, an event with code 0 still brings the menu back through
			// handleEvent.
			case 102:
				setActiveChild(null);
				break;

			case 103:
				// Map.
				setActiveChild(mapScreen);
				break;

			case 104:
			{
				MainMIDlet.createSplash().show(true, 5000);
				break;
			}
		}
		
		// Every key code reports as handled, including unknown ones.
		return true;
    }

	public final boolean handleEvent(Event event)
	{
		switch (event.getCode())
		{
			case 0:
			{
				// Covers each child screen and the empty case, so an event with code 0 from any of
				// them returns to the menu with only the Exit key showing.
				if ((getActiveChild() == configScreen) || (getActiveChild() == gpsScreen) || (getActiveChild() == mapScreen) || (getActiveChild() == pathScreen) || (getActiveChild() == null))
				{
					setActiveChild(menuForm);

					getSoftKey(0).setText("Exit");
					getSoftKey(0).setListener(this);

					getSoftKey(1).setVisible(false);
					getSoftKey(2).setVisible(false);
					getSoftKey(0).setVisible(true);
				}
				break;
			}
		}
		
		// Every event reports as handled, whatever its code.
		return true;
    }
}
