package torriLor;

import javax.microedition.lcdui.Display;

import app.ui.Color;
import app.ui.Event;
import app.ui.EventHandler;
import app.ui.InputItem;
import app.ui.KeyHandler;
import app.ui.Panel;
import app.ui.Widget;

/**
 * Settings editor panel. Edits stay in the input items and gpsUrl until the Back soft key
 * saves them all at once.
 */
public final class ConfigScreen extends Panel implements KeyHandler, EventHandler
{
	private InputItem gpsItem, folderItem, logTimeItem, mapTimeItem;
	/**
	 * Holds the GPS connection string, which is not shown in any field. It is loaded from settings
	 * and replaced when a device is picked in the GPS search screen.
	 */
	private String gpsUrl = null;
	private SearchGpsScreen searchGpsScreen = null;

	public ConfigScreen(String name, Widget parent, Display display, int x, int y, int width, int height)
	{
        super(name, parent, display, x, y, width, height);

		setForeground(new Color(250, 250, 250));

		// Each item's label area is 35% of the inner width, e.g. 60 for a width of 172 (integer
		// division).
		int labelWidth = getWidgetWidth()*35/100;
		
		gpsItem = new InputItem(200, "GPS", this, display);
		gpsItem.setLabelWidth(labelWidth);
		gpsItem.setChangeListener(this);
		addChild(gpsItem);
		
		folderItem = new InputItem(201, "Folder", this, display);
		folderItem.setLabelWidth(labelWidth);
		folderItem.setChangeListener(this);
		addChild(folderItem);
		
		logTimeItem = new InputItem(202, "Log Time", this, display);
		logTimeItem.setLabelWidth(labelWidth);
		logTimeItem.setListener(this);
		addChild(logTimeItem);

		mapTimeItem = new InputItem(202, "Map Time", this, display);
		mapTimeItem.setLabelWidth(labelWidth);
		mapTimeItem.setListener(this);
		addChild(mapTimeItem);
		
		searchGpsScreen = new SearchGpsScreen("Search GPS", this, display, x, y, width, height);
		
		setEventHandler(this);
		loadSettings();
	}
	
	
	/**
	 * Copies the stored settings into the fields. It also runs after a reset, so any unsaved edits
	 * are dropped.
	 */
	private void loadSettings()
	{
		SettingsStore settings = SettingsStore.getInstance();
		
		gpsItem.setInputText(settings.getGpsName());
		folderItem.setInputText(settings.getFolder());
		logTimeItem.setInputText(settings.getLogTime());
		mapTimeItem.setInputText(settings.getMapTime());
		gpsUrl = settings.getGpsUrl();
	}

	/**
	 * The screen that gains focus takes over soft key 0 as Back and hides the other two keys.
	 */
	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);

		if (isFocused())
		{
			MainScreen.getInstance().getSoftKey(0).setText("Back");
			MainScreen.getInstance().getSoftKey(0).setListener(this);
			MainScreen.getInstance().getSoftKey(0).setVisible(true);
			
			MainScreen.getInstance().getSoftKey(1).setVisible(false);
			MainScreen.getInstance().getSoftKey(2).setVisible(false);
		}
	}

	public final boolean handleKey(int keyCode)
	{
		switch (keyCode)
		{
			// Back: writes every field and the connection string to settings and saves, then tells
			// the parent with event code 0.
			case 0:
			{
				SettingsStore settings = SettingsStore.getInstance();
				
				settings.setGpsName(gpsItem.getInputText());
				settings.setFolder(folderItem.getInputText());
				settings.setLogTime(logTimeItem.getInputText());
				settings.setMapTime(mapTimeItem.getInputText());
				settings.setGpsUrl(gpsUrl);

				settings.save();
				
				return getParent().dispatchEvent(new Event(0, this));
            }
			// Refreshes the search screen before showing it, so a search starts each time the GPS
			// item is chosen.
			case 200:
				searchGpsScreen.reset();
				MainScreen.getInstance().setActiveChild(searchGpsScreen);
				break;
			case 201:
			{
				// Starts the path picker at the folder shown in the field, which may hold an edit
				// that has not been saved yet.
				FileSelector pathScreen = FileSelector.open(this);
				pathScreen.getFileList().setDirectory(folderItem.getInputText());
				MainScreen.getInstance().setActiveChild(pathScreen);
			}
			break;
		}
		
		return true;
	}
	
	public final void handleAction(int keyCode)
	{
		if (!isVisible())
			return;

		switch (keyCode)
		{
    		// The '0' key, matching the help text. Restoring defaults saves them at
    		// once and reloads the fields.
    		case KEY_NUM0:
    		{
    			SettingsStore settings = SettingsStore.getInstance();
            	
    			settings.resetDefaults();
    			
            	settings.save();
            	
            	loadSettings();
   	    		return;
    		}
    		default:
    			super.handleAction(keyCode);
    	}
	}
	
	public final String getLabel()
	{
        String result = "";
        
        result += "GPS : To find a bluetooth GPS device.\n";

        result += "Folder : Default folder where store track log.\n";
        
        result += "Log Time : Time in seconds between track points.\n";

        result += "Map Time : Time in seconds between map points.\n";
        
        result += "\n0 : Restore with default values.\n";

        return result;
	}

    public final boolean handleEvent(Event event)
	{
		switch (event.getCode())
		{
			case 0:
			{
				// If SearchGpsScreen is the active, set ConfigScreen as the
				// active one.
				
				if (MainScreen.getInstance().getActiveChild() == searchGpsScreen)
				{
					MainScreen.getInstance().setActiveChild(this);
					return true;
				}
				
				break;
			}
			// Code 100 from the search screen carries the chosen device. The name goes into the
			// field and the connection URL goes into gpsUrl.
			case 100:
				if (event.getSource() == searchGpsScreen)
				{
					gpsItem.setInputText(searchGpsScreen.getDeviceName());
					gpsUrl = searchGpsScreen.getConnectionUrl();

					MainScreen.getInstance().setActiveChild(this);

				}
				break;
				
			// Codes 400 and 401 come back from the path screen. On 401 the browser's directory
			// plus the highlighted folder becomes the new folder text.
			case 400:
			{
				MainScreen.getInstance().setActiveChild(this);
				return true;
            }
			case 401:
			{
				MainScreen.getInstance().setActiveChild(this);
				
				FileSelector pathScreen = FileSelector.open(this);

				folderItem.setInputText(pathScreen.getFileList().getDirectory()
						+ pathScreen.getFileList().getSelectedName());
				return true;
            }
		}
		return false;
    }
}
