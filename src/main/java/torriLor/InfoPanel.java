/*
 * Draws the status bar across the top of the screen: a status icon, a run icon, a centred title
 * and a clock. There is one shared instance, made by create and reached through getInstance, so
 * GpsScreen, RootScreen and ClockTask can update it without holding a reference. The constructor
 * starts a ClockTask that pushes a formatted time every 300 ms through setTimeText. The index
 * setters and setTimeText request a redraw, while setTopText waits for RootScreen's next paint.
 */
package torriLor;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.Widget;

final class InfoPanel extends Widget
{
	private static InfoPanel instance = null;

	/**
	 * statusIndex (0 to 1) and runIndex (0 to 2) pick the image loaded into that slot, so an index
	 * past the array length makes paint throw.
	 */
	private Image[] statusIcons = new Image[2];
	private Image[] runIcons = new Image[3];
	
	private int statusIndex;
	private int runIndex;

	private String topText = "";
	private String timeText = "00:00:00";
	
    private ClockTask clockTask;
	
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	public static InfoPanel create(Display display, Widget parent)
	{
		if (instance == null)
		{
			instance = new InfoPanel(display, parent);
		}

		return instance;
	}

	public static InfoPanel getInstance()
	{
		return instance;
	}

	private InfoPanel(Display display, Widget parent)
	{
		super("InfoPanel", parent);

		setDisplay(display);
		
		setSize(getWidth(), getPanelHeight());
        
        // If an icon fails to load, its slot stays null and the bar is painted without it.
        try
        {
        	statusIcons[0] = Image.createImage("/icons/red.png");
        	statusIcons[1] = Image.createImage("/icons/green.png");
        	
        	runIcons[0] = Image.createImage("/icons/tst_stop.png");
        	runIcons[1] = Image.createImage("/icons/tst_run.png");
        	runIcons[2] = Image.createImage("/icons/tst_pause.png");
        }
        catch (IOException e) { }
        
        statusIndex = 0;
        runIndex = 0;
        
        // The clock's first tick runs at once and reads getInstance, so the instance is set first.
        instance = this;

        clockTask = new ClockTask();
	}
	
	public final void stopClock()
	{
		// Cancels the task, so no further ticks call setTimeText.
		clockTask.cancel();
	}
	
	public final void setStatusIndex(int statusIndex)
	{
		this.statusIndex = statusIndex;
		
    	requestRedraw();
	}

	public final void setRunIndex(int runIndex)
	{
		this.runIndex = runIndex;
		
    	requestRedraw();
	}

	/**
	 * Does not repaint. The text shows on the next paint, which RootScreen sets before each
	 * frame.
	 */
	public final void setTopText(String text)
	{
		topText = text;
	}
	
	public final void setTimeText(String timeText)
	{
		this.timeText = timeText;
		
    	requestRedraw();
	}

	protected final int getPanelHeight()
	{
        // One line of bold text plus spacing and padding on both sides, e.g. 14 + 2*2 + 2*2 = 22
        // pixels.
        return (boldFont.getHeight() + getSpacing()*2 + getPadding()*2);
    }

    protected final void paint(Graphics g)
    {
        int x = getX();
        int y = getY();
        int width = getWidgetWidth();
        int height = getWidgetHeight();

        // Paint background.

        g.setColor(128, 128, 128);
        
        g.fillRect(x, y, width, height);

        g.setColor(0, 0, 0);
        
        g.drawRect(x, y, width - getPadding(), height - getPadding() + 1);

        // Vertical offsets for the icons and the text.
        
        int iconY = y + (height - 12)/2;

        // If the baseline sits in the upper half of the font, the text goes at the top. Otherwise
        // the baseline is centred: height 22 and baseline 11 give an offset of (22 - 11 - 1)/2 =
        // 5.
        int textY;
        
        if (boldFont.getBaselinePosition() < (boldFont.getHeight()/2))
        	textY = y;
        else
        	textY = y + (height - boldFont.getBaselinePosition() - 1)/2;
        
        if (statusIcons[statusIndex] != null)
        	g.drawImage(statusIcons[statusIndex], x + getSpacing(), iconY, Graphics.LEFT|Graphics.TOP);
        // The run icon sits after the 12-pixel status icon plus a gap of twice the padding.
        if (runIcons[runIndex] != null)
        	g.drawImage(runIcons[runIndex], x + getSpacing() + 12 + getPadding()*2, iconY, Graphics.LEFT|Graphics.TOP);
        
        g.setFont(boldFont);
        
        g.drawString(topText, x + (width - boldFont.stringWidth(topText))/2, textY, Graphics.LEFT|Graphics.TOP);

        g.setFont(smallFont);

        // The clock is right-aligned, so its right edge stays fixed whatever its length.
        g.drawString(timeText, x + width - getSpacing()*2 - getPadding(), textY, Graphics.RIGHT|Graphics.TOP);
    }
}
