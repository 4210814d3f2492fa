package app.ui;

// UI file entry, used by FileBrowser widget.
final class  FileEntry
    {
    /** Name of file/directory */
    public String name;
    /** Path of file/directory */
    public String path;
    /** Is this entry a directory? */
    boolean isDirectory;

    /**
     * The owner argument is not stored; isDirectory decides the icon and whether FIRE enters the
     * entry.
     */
    public FileEntry(FileBrowser owner, String name, String path, boolean isDirectory)
	{
	this.name = name;
	this.path = path;
	this.isDirectory = isDirectory;
	}
    }
