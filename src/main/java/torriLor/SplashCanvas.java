package torriLor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas
{
    private Image splashImage, copyrightImage;
    private boolean showCopyright = false;
    
    public SplashCanvas(boolean showCopyright)
    {
        try
        {
            splashImage = Image.createImage("/splashScreen.png");
            copyrightImage = Image.createImage("/copyright.png");
            
        	this.showCopyright = showCopyright;
        }
        catch (IOException e) { }
    }

    protected final void paint(Graphics g)
    {
    	int x = g.getClipX();
    	int y = g.getClipY();

    	int width = g.getClipWidth();
    	int height = g.getClipHeight();
        
    	g.setColor(255, 255, 255);

    	g.fillRect(x, y, width, height);
        
    	// Centred within the clip size. For example, a 100x50 image on a 176x208 clip lands at
    	// (38, 79).
    	g.drawImage(splashImage, width/2 - splashImage.getWidth()/2, height/2 - splashImage.getHeight()/2, Graphics.LEFT|Graphics.TOP);
    	
    	if (showCopyright)
    	{
        	// Placed 10 pixels above the bottom edge.
        	g.drawImage(copyrightImage, width/2 - copyrightImage.getWidth()/2, height - copyrightImage.getHeight() - 10, Graphics.LEFT|Graphics.TOP);
    	}
    }
}
