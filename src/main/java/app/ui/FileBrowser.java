package app.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** File browser widget class, derived from {@link Widget}. */

public final class FileBrowser extends Widget
    {
    /** Root directory */
    private static String rootDir = "/";

    /** Current directory */
    private String currentDir;

    /** Currently displayed directory */
    private Item pathBar;

    /** Entry vector containing files and directories */
    private Vector entries;

    /** Directory icon */
    private Image dirIcon;

    /** File icon */
    private Image fileIcon;

    /** Selected item in list */
    private int selected = -1;

    /** Highlight color of the selected entry */
    private Color color = new Color(150, 150, 150);

    /** File extension to accept, or "/" for directories only */
    private String extensionFilter = "/";

    /**
     * The directory listing is read during construction, so file system access starts as soon as
     * the browser is created.
     */
    public FileBrowser(String text, Widget parent, Display display,
				     int x, int y, int w, int h)
	{
	super(text, parent, display, x, y, w, h);

	setForeground(getBackground());

	pathBar = new Item(0, rootDir, this, display);
	entries = new Vector();

	// A missing icon leaves the field null, and entries are then drawn without that icon.
	try
	    {
	    dirIcon = Image.createImage("/icons/dir.png");
	    }
	catch (IOException ioe)
	    {
	    dirIcon = null;
	    }

	try
	    {
	    fileIcon = Image.createImage("/icons/file.png");
	    }
	catch (IOException ioe)
	    {
	    fileIcon = null;
	    }

	currentDir = rootDir;
	reload();
	}

    public final void setFilter(String e)
	{
	extensionFilter = e;
	}

    public final void setFocused(boolean b)
	{
	super.setFocused(b);

	if (isFocused())
	    {
	    updateCommands();
	    }
	}

    /** Set current directory */
    public final void setDirectory(String s)
	{
	currentDir = s;
	reload();
	}

    /** Returns the browser's current (active) directory */
    public final String getDirectory()
	{
	return currentDir;
	}

    /** Returns the root URL accessed by the file browser */
    public static String getRootUrl()
	{
	return "file://";
	}

    /** Returns the currently selected entry name */
    public final String getSelectedName()
	{
	if (selected != -1)
	    {
	    FileEntry fe = (FileEntry)entries.elementAt(selected);
	    return fe.name;
	    }

	return "";
	}

    /** Select by file path, update current directory */
    public final void selectByName(String fileName)
	{
	int i = fileName.lastIndexOf('/', fileName.length() - 2);

	String itemName = fileName;

	if (i != -1)
	    {
	    currentDir = fileName.substring(0, i + 1);
	    itemName = fileName.substring(i + 1, fileName.length());
	    }
	else
	    currentDir = rootDir;

	reload();

	selected = -1;

	// If several entries match, the last match is selected; with none the selection stays -1.
	for (i = 0; i < entries.size(); i++)
	    {
	    FileEntry fe = (FileEntry)entries.elementAt(i);

	    if (fe.name.equals(itemName))
		selected = i;
	    }
	}

    /**
     * Fires 502 for a selected directory or 503 for a selected file, then 500 or 501 as the
     * command id; with nothing selected only 501 is sent.
     */
    private void updateCommands()
	{
	int id = 501;

	if (selected != -1)
	    {
	    FileEntry fe = (FileEntry)entries.elementAt(selected);

	    // Choose the command ID for the selected entry
	    if (!fe.isDirectory || ("/".equals(extensionFilter) && !fe.name.equals("..")))
		{
		id = 500;
		}

	    // Send file/folder notification message
	    if (fe.isDirectory)
		{
		getParent().dispatchEvent(
		    new Event(502, this));
		}
	    else
		{
		getParent().dispatchEvent(
		    new Event(503, this));
		}
	    }

	// Send command ID
	getParent().dispatchEvent(
	    new Event(id, this));

	requestRedraw();
	}

    /**
     * At the root the mount points are listed with no ".." entry; elsewhere ".." comes first,
     * pointing at the parent path, and the selection resets to it.
     */
    private void reload()
	{
	FileConnection fc = null;

	try
	    {
	    Enumeration items;

	    // Mount point names end in '/', so they are added as directories.
	    if (rootDir.equals(currentDir))
		{
		// Get list of mount points from system
		items = FileSystemRegistry.listRoots();
		entries.removeAllElements();
		selected = -1;
		}
	    else
		{
		// Open file connection
		fc = (FileConnection)Connector.open(getRootUrl() + currentDir);
		items = fc.list();

		entries.removeAllElements();
		selected = -1;

		int trimPos = currentDir.lastIndexOf('/', currentDir.length() - 2);
		String parentPath;

		if (trimPos != -1)
		    parentPath = currentDir.substring(0, trimPos + 1);
		else
		    parentPath = rootDir;

		// Add parent entry
		entries.addElement(new FileEntry(this, "..", parentPath, true));

		selected = 0;
		}

	    // Load directory contents
	    while (items.hasMoreElements())
		{
		selected = 0;

		String name = (String)items.nextElement();

		// Directory?
		if (name.charAt(name.length() - 1) == '/')
		    {
		    entries.addElement(new FileEntry(this, name, currentDir + name, true));
		    }
		else
		    {
		    // Files are kept only if their name ends with the filter; in directory-only mode no
		    // file ends with "/", so only directories appear.
		    if (name.endsWith(extensionFilter))
			{
			// Add entry
			entries.addElement(new FileEntry(this,
							 name, currentDir + name, false));
			}
		    }
		}

	    pathBar.setText(currentDir);
	    }
	catch (IOException ioe)
	    {
	    // The directory can't be read: the roots are listed instead
	    currentDir = rootDir;
	    reload();
	    return;
	    }
	catch (SecurityException se)
	    {
	    // Access forbidden: nothing is listed for this directory
	    entries.removeAllElements();
	    selected = -1;
	    pathBar.setText(currentDir);
	    }
	finally
	    {
	    try
		{
		if (fc != null)
		    {
		    fc.close();
		    }
		}
	    catch (IOException ioe)
		{
		}
	    }

	updateCommands();
	}

    protected final void paint(Graphics g)
	{
	if (isVisible())
	    {
	    super.paint(g);

	    // Paint path bar
	    pathBar.setPosition(getX(), getY());
	    pathBar.setSize(getWidgetWidth(), pathBar.getWidgetHeight());
	    pathBar.paint(g);

	    int y = getY() + pathBar.getWidgetHeight();

	    // Determine display bounds
	    int fi = 0;
	    int ls = entries.size();

	    // The list scrolls so the selected row is the last visible one once it would go below the
	    // path bar; only as many rows as fit are drawn.
	    if ((selected + 1) * font.getHeight() > getWidgetHeight() - pathBar.getWidgetHeight())
		{
		fi = selected + 1 - (getWidgetHeight() - pathBar.getWidgetHeight()) / font.getHeight();
		ls = selected + 1;
		}

	    if ((ls - fi) * font.getHeight() > getWidgetHeight() - pathBar.getWidgetHeight())
		{
		ls = fi + (getWidgetHeight() - pathBar.getWidgetHeight()) / font.getHeight();
		}

	    for (int i = fi; i < ls; i++)
		{
		FileEntry fe = (FileEntry)entries.elementAt(i);

		if (selected == i)
		    g.setColor(color.pack());
		else
		    g.setColor(getBackground().pack());

		// Draw text highlight box
		g.fillRect(getX() + getPadding(), y,
			   getWidgetWidth() - (getPadding() << 1),
			   font.getHeight());

		// Set color to border color
		g.setColor(getBorderColor().pack());

		Image icon = null;

		// Draw directory icon
		if (fe.isDirectory)
		    icon = dirIcon;
		else
		    icon = fileIcon;

		int yofs = 0;
		int txofs = 0;

		// Set text adjust if image is larger than text size
		if ((yofs = (font.getHeight() - 12) / 2) > 0)
		    yofs += y;
		else
		    yofs = y;

		if ((txofs = (font.getHeight() - 12) / 2) < 0)
		    txofs += y;
		else
		    txofs = y;

		if (icon != null)
		    g.drawImage(icon, getX() + getPadding(), yofs,
				Graphics.LEFT | Graphics.TOP);

		// Save clipping rectangle
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Constrain drawing to fit inside widget rectangle
		g.clipRect(
		    getX() + getPadding(),
		    y,
		    getWidgetWidth() - (getPadding() << 1),
		    font.getHeight());

		// Paint directory name
		g.drawString(fe.name, getX() + 12 + (getPadding() << 1), txofs,
			     Graphics.LEFT | Graphics.TOP);

		g.setClip(cx, cy, cw, ch);

		y += font.getHeight();
		}
	    }
	}

    /**
     * Commands are re-sent after every action, even if the selection did not change; FIRE on a
     * directory enters it and FIRE on a file does nothing here.
     */
    public final void handleAction(int action)
	{
	if (isVisible())
	    {
	    switch (action)
		{
		case UP:

		    if (selected != -1)
			{
			selected--;

			if (selected == -1)
			    selected = 0;
			}

		    break;
		case DOWN:
		    selected++;

		    if (selected == entries.size())
			selected--;

		    break;
		case FIRE:
		    if (selected != -1)
			{
			FileEntry fe = (FileEntry)entries.elementAt(selected);

			if (fe.isDirectory)
			    {
			    currentDir = fe.path;
			    reload();
			    }
			}

		    break;
		}

	    updateCommands();
	    }
	}
    }
