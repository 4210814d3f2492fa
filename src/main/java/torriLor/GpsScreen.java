/*
 * Shows live GPS readings and trip statistics, and drives a three-state tracking cycle through the
 * shared soft keys. handleKey moves state between 0 (stopped), 2 (started with the log off) and 1
 * (started and logging). It calls start, stop, pause and resume on the GpsTracker, then sets the
 * soft key labels and the InfoPanel icons to match. setFocused rebuilds the same labels from state
 * whenever the screen regains focus. paint reads the tracker on every frame in one of two view
 * modes, which handleAction toggles. Waypoint entry swaps the display to a TextBox, and
 * commandAction swaps it back, sending the text to both the tracker and the map screen.
 */
package torriLor;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.ui.Color;
import app.ui.Event;
import app.ui.KeyHandler;
import app.ui.Panel;
import app.ui.Widget;
import gps.GpsFix;
import gps.GpsTracker;

public final class GpsScreen extends Panel implements KeyHandler, CommandListener
{
	/**
	 * Source of every painted reading and the target of the start, stop, pause, resume, reset,
	 * logging and waypoint calls.
	 */
	private GpsTracker gpsData = null;

	/**
	 * state is 0 when stopped, 2 when started with the log off (soft key 2 offers StartLog) and 1
	 * when started and logging. viewMode 0 shows the current fix and 1 shows trip statistics.
	 */
	private int state = 0, viewMode = 0;
	
	private static final Command okCommand     = new Command("OK", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	private TextBox waypointBox;
	private Displayable prevDisplay;

	public GpsScreen(String name, Widget parent, Display display, int x, int y, int width, int height)
	{
        super(name, parent, display, x, y, width, height);

        setForeground(new Color(250, 250, 250));

	    gpsData = new GpsTracker();

	    // Holds at most 12 characters of any kind. It replaces the current displayable while a
	    // waypoint name is typed.
	    waypointBox = new TextBox("Waypoint", null, 12, TextField.ANY);
		
        waypointBox.addCommand(okCommand);
        waypointBox.addCommand(cancelCommand);

        waypointBox.setCommandListener(this);
	}

	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);

		// Change menu option according to internal state.
		
		if (isFocused())
		{
			// The soft keys are shared with other screens, which relabel them, so their labels are
			// rebuilt from state each time this screen gains focus.
			if (state == 0)
			{
				MainScreen.getInstance().getSoftKey(1).setText("Start");
				MainScreen.getInstance().getSoftKey(2).setVisible(false);
				
				InfoPanel.getInstance().setStatusIndex(0);
			}

			if (state == 1)
			{
				MainScreen.getInstance().getSoftKey(1).setText("Stop");
				MainScreen.getInstance().getSoftKey(2).setText("STPLog");
				MainScreen.getInstance().getSoftKey(2).setVisible(true);
				
				InfoPanel.getInstance().setStatusIndex(1);
			}
			
			if (state == 2)
			{
				MainScreen.getInstance().getSoftKey(1).setText("Stop");
				MainScreen.getInstance().getSoftKey(2).setText("STRLog");
				MainScreen.getInstance().getSoftKey(2).setVisible(true);
			}
			
			MainScreen.getInstance().getSoftKey(1).setVisible(true);

			MainScreen.getInstance().getSoftKey(0).setText("Back");
			MainScreen.getInstance().getSoftKey(0).setVisible(true);
			
			// All three keys are pointed at this screen, so handleKey sees presses as codes 0, 1
			// and 2.
			MainScreen.getInstance().getSoftKey(2).setListener(this);
			MainScreen.getInstance().getSoftKey(1).setListener(this);
			MainScreen.getInstance().getSoftKey(0).setListener(this);
		}
		else
			MainScreen.getInstance().getSoftKey(1).setVisible(false);
	}

	private void drawCentered(Graphics g, String str, int y)
	{
		// Offsets the text by half the leftover width. For example, a 100-pixel string in a
		// 160-pixel panel starts 30 pixels in. A string wider than the panel gets a negative
		// offset.
		int x = getX() + (getWidgetWidth() - getFont().stringWidth(str))/2;

		g.drawString(str, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	protected final void paint(Graphics g)
    {
        super.paint(g);
        
        if (gpsData == null)
        	return;

        // Rows start 3 pixels below the top, and each row moves down by font height plus spacing,
        // e.g. 14 + 2 = 16 pixels.
        int y = getY() + 3;
        
        GpsFix fix;
        
        switch (viewMode)
        {
        	// Info
        	
        	case 0:
        	{
        		fix = gpsData.getFix();

        		drawCentered(g, "lat:" + fix.getLatitude().toDmsString(), y);
        		
        		y += getSpacing() + getFont().getHeight();
        		
        		drawCentered(g, "Lon:" + fix.getLongitude().toDmsString(), y);
        		
        		y += getSpacing() + getFont().getHeight();

        		drawCentered(g, "Alt:" + fix.getAltitude() + " mt", y);
                
        		y += getSpacing() + getFont().getHeight();
        		
        		// Cuts the speed text to two decimals without rounding. For 12.3456 the dot is at
        		// index 2 and the cut is at 5, giving 12.34, while 12.5 is left as it is.
        		String speed = Double.toString(gpsData.getSpeed());
        		
        		int pos = speed.indexOf(".");

        		if ((pos + 3) < speed.length())
        			speed = speed.substring(0, pos + 3);
                
        		drawCentered(g, "Vel:" + speed + " km/h", y);
        		
        		y += getSpacing() + getFont().getHeight();
        		
        		drawCentered(g, "Dir:" + gpsData.getCourse() + " \u00BA", y);
                
 	       		break;
        	}
        	// Statistics
        	
        	case 1:
			{
        		// Statistics rows use formatDouble, which makes the same two-decimal cut but
        		// leaves text without a dot alone.
        		drawCentered(g, "Dist:" + formatDouble(gpsData.getDistance()) + " km", y);
        		
        		y += getSpacing() + getFont().getHeight();

        		drawCentered(g, "U-alt:" + formatDouble(gpsData.getAscent()) + " mt", y);
        		
        		y += getSpacing() + getFont().getHeight();

        		drawCentered(g, "D-alt:" + formatDouble(gpsData.getDescent()) + " mt", y);
        	
        		y += getSpacing() + getFont().getHeight();

        		drawCentered(g, "A-vel:" + formatDouble(gpsData.getMeanSpeed()) + " km/h", y);
        		
        		y += getSpacing() + getFont().getHeight();

        		drawCentered(g, "AA-vel:" + formatDouble(gpsData.getAverageSpeed()) + " km/h", y);

        		break;
        	}
        }
    }
	
	public final void stopTracking()
	{
		if (gpsData != null)
			gpsData.stop();
	}
	
	public final boolean handleKey(int keyCode)
	{
		switch (keyCode)
		{
			case 0:
				return dispatchEvent(new Event(0, this));
			case 1:
				// To swich internal state.
				
				switch (state)
				{
    				// Starting needs both a GPS URL and a folder. If either is empty, a timed
    				// message names the missing one, checking GPS first, and state stays 0.
    				case 0:
    				{
     		    		// Check Bluetooth path.
     		    		
     		    		String gpsUrl = SettingsStore.getInstance().getGpsUrl();
     		    		String folderName = SettingsStore.getInstance().getFolder();

     		    		String message = null;
     		    		
     		    		if ((gpsUrl.compareTo("") == 0) || (folderName.compareTo("") == 0))
     		    		{
     		    			message = "Configure ";
     		    			
     		    			if (gpsUrl.compareTo("") == 0)
     		    				message += "GPS";
     		    			else
     		    				message += "Path";
     		    			
	     		    		((RootScreen)MainScreen.getInstance()).showMessageTimed(message, 2000);
     		    			break;
     		    		}
     		    		
     		    		if (gpsData != null)
     		    		{
     		    			// Falls back to 3 seconds when the log time text is not an integer,
     		    			// e.g. empty or 2.5.
     		    			int updateInterval = 3;
     		    			
     		    			try
     		    			{
     		    				updateInterval = Integer.parseInt(SettingsStore.getInstance().getLogTime());
     		    			}
     		    			catch (NumberFormatException e) { }
     		    			
     		    			gpsData.start(gpsUrl, folderName, updateInterval);

     		    			// Tracking starts with the log off, so soft key 2 offers StartLog
     		    			// next.
     		    			state = 2;
     		    		}

						MainScreen.getInstance().getSoftKey(1).setText("Stop");

						MainScreen.getInstance().getSoftKey(2).setText("StartLog");
						
						InfoPanel.getInstance().setStatusIndex(1);
						
						MainScreen.getInstance().getSoftKey(2).setVisible(true);
						break;
    				}
    				// Both running states stop the tracker and return to state 0. Both bar icons
    				// go back to their first images and soft key 2 is hidden.
    				case 1:
    				case 2: 
    					// Stop
    					
    		    		if (gpsData != null)
						{
    		    			gpsData.stop();
    		    			
							state = 0;
						}
						
						MainScreen.getInstance().getSoftKey(1).setText("Start");

						InfoPanel.getInstance().setStatusIndex(0);
						InfoPanel.getInstance().setRunIndex(0);
						
						MainScreen.getInstance().getSoftKey(2).setVisible(false);
						
						break;
				}
				
				break;
			case 2:
				// To swich internal state log.
				
				switch (state)
				{
					// Soft key 2 only toggles the log while tracking. In state 0 the key is hidden
					// and this switch has no case for it.
					case 1:
					{
			    		if (gpsData != null)
						{
			    			gpsData.pause();

							state = 2;
						}
			    		
						MainScreen.getInstance().getSoftKey(2).setText("StartLog");
						MainScreen.getInstance().getSoftKey(2).setVisible(true);
						
						InfoPanel.getInstance().setRunIndex(2);
						break;
					}
					// If resume throws, state and labels stay as they were and the error text
					// shows for 2000 ms.
					case 2:
					{
						try
						{
				    		if (gpsData != null)
							{
				    			gpsData.resume();
				    			
								state = 1;
							}
				    		
							MainScreen.getInstance().getSoftKey(2).setText("StopLog");
							MainScreen.getInstance().getSoftKey(2).setVisible(true);

							InfoPanel.getInstance().setRunIndex(1);
						}
						catch (IOException e)
						{
							((RootScreen)MainScreen.getInstance()).showMessageTimed("Err:" + e.getMessage(), 2000);
						}
						break;
					}
				}
				break;
		}
		
		return true;
    }

	public final String getLabel()
	{
        String result = "";
        
        result += "Left/Right : Change between information/statistics screen.\n";
        result += "4/6 : Change between information/statistics screen.\n";
        result += "7 : New track log file.\n";
        result += "0 : Restart counters.\n";
        result += "* : Insert waypoint.\n";
        
        return result;
	}
	
	public final void handleAction(int keyCode)
	{
    	// Keys are ignored while the screen is hidden.
    	if (!isVisible())
            return;

        switch (keyCode)
        {
    		case LEFT:
    		case RIGHT:

    			// Left and right both flip between the two views.
    			viewMode = (viewMode == 0 ? 1 : 0);
    			return;
    		case KEY_STAR:
    		{
    			waypointBox.setString("");
    			
    			// Saves the current displayable so commandAction can restore it after OK or
    			// Cancel.
    			prevDisplay = getDisplay().getCurrent();

    			getDisplay().setCurrent(waypointBox);
    	    }
    		break;
    		case KEY_NUM0:
    		{
    			// Restarts the counters without changing the tracking state.
    			gpsData.reset();
   	    		return;
    		}
    		case KEY_NUM7:
    		{
				try
				{
	    			// Opens a new track log file. A failure shows the exception text for 2000 ms
	    			// and leaves state unchanged.
	    			gpsData.startLogging();
	        	}
	        	catch (IOException e)
	        	{
	        		((RootScreen)MainScreen.getInstance()).showMessageTimed("Err:" + e.toString(), 2000);
	        	}
	        	
    			return;
    		}
    	}
	}

	public final void commandAction(Command command, Displayable displayable)
    {
		// Only OK sends the text, to both the tracker and the map screen. Cancel just restores the
		// previous display.
		if (command == okCommand)
    	{
    		gpsData.sendWaypoint(waypointBox.getString());

			RootScreen rootScreen = (RootScreen)MainScreen.getInstance();
			
    		rootScreen.mapScreen.addWaypoint(waypointBox.getString());
		}
    	
    	getDisplay().setCurrent(prevDisplay);
	}
	
	/**
	 * Truncates to two decimals. For example, 3.14159 gives 3.14 (dot at 1, cut at 4), while 5.0
	 * stays 5.0 because the cut would fall past the end.
	 */
	private static String formatDouble(double value)
	{
		String text = Double.toString(value);
		
		int pos = text.indexOf(".");
		
		if (pos != -1)
		{
			pos += 3;

			if (pos < text.length())
				return text.substring(0, pos);
		}
		
		return text;
	}
}
