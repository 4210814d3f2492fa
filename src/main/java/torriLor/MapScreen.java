/*
 * Records a GPS track on a background thread and paints it, optionally over a map image, with
 * markers, a height profile and a heading arrow. run() samples GpsTracker, appends Waypoints to
 * trackPoints and, while no map is loaded, refits the degree bounds and derived image size.
 * paint() maps degrees to map pixels through topLeftBounds and bottomRightBounds, then to screen
 * pixels through scale, pan and center, so loadMap and run feed the same transform. Keys change
 * pan, scale and the visibility flags and set needsRedraw. The LoadMap soft key opens a file
 * selector whose event 401 calls loadMap, and a track reset is deferred to the end of paint().
 */
package torriLor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.Event;
import app.ui.EventHandler;
import app.ui.FileBrowser;
import app.ui.KeyHandler;
import app.ui.Widget;
import gps.Coordinate;
import gps.GpsFix;
import gps.GpsTracker;
import gps.SentenceTokenizer;

/* Map screen which tracks route on a map */
public final class MapScreen extends Widget implements KeyHandler, EventHandler, Runnable {

    /**
     * The run loop continues only while the thread running it is the one stored here; startThread
     * sets it once.
     */
    private Thread workerThread;

    /**
     * Null until loadMap decodes an image; resetMap and the out-of-memory path in paint set it
     * back to null.
     */
    private Image mapImage = null; // Map used from track
    /**
     * Taken once from the first accepted fix while it is still 0.0.
     */
    private double initialLatitude = 0.0; // Initial latitude
    /**
     * Half the image size; pan is measured from this point, in map pixels.
     */
    private int centerX = 0; // Center of map in x
    private int centerY = 0; // Center of map in y

    /**
     * Either the decoded image size or, with no map, the track extent at 100000 map pixels per
     * degree.
     */
    private int imageWidth = 0; // Map width in map pixels
    private int imageHeight = 0; // Map height in map pixels

    /**
     * Added to the view's left edge in map pixels; paint clamps it so the view stays inside the
     * image when a map is shown.
     */
    private int panX = 0; // Map pan in x
    private int panY = 0; // Map pan in y

    /**
     * Refreshed from the widget size at every paint.
     */
    private int viewWidth = 0; // Screen view width
    private int viewHeight = 0; // Screen view height

    /**
     * Number of map pixels the view spans, viewWidth * scale.
     */
    private int scaledWidth = 0; // View width in map pixels
    private int scaledHeight = 0; // View height in map pixels

    /**
     * Waypoint elements appended by run; replaced by a fresh Vector when a reset is carried out.
     */
    private Vector trackPoints = null; // Vector with track points

    /**
     * NamedWaypoint elements added through addWaypoint and drawn with their names.
     */
    private Vector waypoints = null; // Vector with all waypoints
    
    /**
     * Map pixels per screen pixel: 2.0 shows twice as much map, 0.5 magnifies it.
     */
    private double scale = 1.0; // Initial scale
    /**
     * Latitude of the top edge and longitude of the left edge; with bottomRightBounds it fixes the
     * linear degree-to-pixel mapping in paint and drawMarker.
     */
    private GpsFix topLeftBounds = null; // Gps track top/left bounds in degrees
    private GpsFix bottomRightBounds = null; // Gps track bottom/right bounds in
    // degrees
    private boolean mapLoaded = false; // map was loaded
    /**
     * Toggled by the * + 4 shift state; it hides only the map image, not the track.
     */
    private boolean mapVisible = true; // map visible ?
    private boolean waypointsVisible = true; // waypoints visible ?
    private boolean heightMapVisible = false; // heightmap visible ?
    /**
     * Set by loadMap for its whole run, so run does not refit the bounds meanwhile.
     */
    private boolean loading = false; // Map is loading : do not update track bounds
    /**
     * Overwritten from the GPS course at every paint.
     */
    private int heading = 0; // heading 
    /**
     * Highest altitude recorded; sets the vertical scale and labels of the height profile.
     */
    private double maxHeight = 0.0D; // maximum height mts
    /**
     * Sum of segment distances in metres; sets the horizontal scale of the height profile.
     */
    private double totalDistance = 0.0D; // Distance in meters
    /**
     * Set by key 0 and honoured at the end of paint, after the current frame is drawn.
     */
    private boolean resetRequested = false; // Map reset was requested

    /**
     * Cycles 0..4, one step per paint; selects which track points flash and the shade of the
     * current-position marker.
     */
    private int blinkCounter = 0; // Counter used to blink current position
    /**
     * When true, paint rebuilds mapPixels from mapImage; otherwise the cached buffer is drawn
     * again.
     */
    private boolean needsRedraw = true; // If true regenerate image
    /**
     * viewWidth * viewHeight pixels of the scaled visible map, kept between paints.
     */
    private int[] mapPixels = null; // Mappixels to draw

    /**
     * Constructor
     * 
     * @param parent
     *            Parent of this widget
     * @param display
     *            Display to use
     * @param x
     *            Position in x direction in pixels
     * @param y
     *            Position in y direction in pixels
     * @param width
     *            Width in pixels
     * @param height
     *            Height in pixels
     */
    public MapScreen(Widget parent, Display display, int x, int y, int width,
            int height) {

        super("MapScreen", parent, display, x, y, width, height);
        viewWidth = width;
        viewHeight = height;
        // At the initial scale of 1.0 this equals the widget size.
        scaledWidth = (int) ((double) width * scale);
        scaledHeight = (int) ((double) height * scale);
        // Both vectors exist before startThread can start run, which reads them without null
        // checks.
        trackPoints = new Vector();
        waypoints = new Vector();
        // designate object itself as event handler
        this.setEventHandler(this);

        // Gives the bounds their starting values before any paint or run uses them.
        resetMap();
    }

    /** Reset current map */
    private void resetMap() {

        // 360-degree values lie outside any real position and serve as starting bounds until run
        // or loadMap replaces them.
        Coordinate lng1 = new Coordinate(360.0, 'E');
        Coordinate lat1 = new Coordinate(360.0, 'S');
        topLeftBounds = new GpsFix(lat1, lng1, 0.0);
        Coordinate lng2 = new Coordinate(360.0, 'W');
        Coordinate lat2 = new Coordinate(360.0, 'N');
        bottomRightBounds = new GpsFix(lat2, lng2, 0.0);
        mapImage = null;
        mapLoaded = false;
        // Restores the unzoomed scale so a new map or track starts at one map pixel per screen
        // pixel.
        scale = 1.0;
    }

    /**
     * Load image
     * 
     * @param path
     *            directory URL of the map description file
     * @param fileName
     *            name of the map description file
     * @return mapLoaded True if map was succesfully loaded
     */
    private boolean loadMap(String path, String fileName) {

        // Holds the one message shown after the attempt; each failing branch overwrites it.
        String error = null;
        String fn = "";
        // Raised before any file access and cleared only after the finally block, so run keeps its
        // hands off the bounds throughout.
        loading = true;
        FileConnection fc = null;
        InputStream inputStream = null;
        InputStream is = null;
        try {

            String label = "";
            // path and fileName are concatenated as given to form the file URL.
            fc = ((FileConnection) Connector.open(path + fileName));

            if (fc.exists()) {

                inputStream = fc.openInputStream();
                // The buffer is sized from fileSize, and only bytesRead bytes of a single read
                // call are turned into text.
                byte readContents[] = new byte[(int) (fc.fileSize())];
                int bytesRead = inputStream.read(readContents, 0,
                        (int) (fc.fileSize()));
                // Closed here on success; the finally block closes them again, which also covers
                // the failure paths.
                inputStream.close();
                fc.close();

                // map info
                Coordinate x = null;
                Coordinate y = null;
                GpsFix f1 = null;
                GpsFix f2 = null;

                // Tokenize string
                SentenceTokenizer st = new SentenceTokenizer(new String(
                        readContents, 0, bytesRead), " ");
                // The first space-delimited token must name one of two accepted format versions.
                String head = st.nextTokenTrimmed(" ");
                if (!head.equals("torriLor-0.2")
                        && !head.equals("torriLor-0.3")) {
                    error = "Not torriLor format in \n\r" + fileName;
                } else {
                    // The rest is comma separated: image file name, then four compact coordinates.
                    fn = st.nextTokenTrimmed(","); // image file name
                    // The image is looked up in the same directory as the description file.
                    String mapName = path + fn;
                    // Top/left bounds of the map followed by
                    // bottom/right bounds of the map
                    label = st.nextTokenTrimmed(",");
                    x = new Coordinate();
                    x.setCompact(label);
                    label = st.nextTokenTrimmed(",");
                    y = new Coordinate();
                    y.setCompact(label);
                    // Built in the argument order resetMap uses for latitude then longitude, so
                    // the file lists top latitude, left longitude, bottom latitude, right
                    // longitude.
                    f1 = new GpsFix(x, y, 0.0);
                    label = st.nextTokenTrimmed(",");
                    x = new Coordinate();
                    x.setCompact(label);
                    label = st.nextTokenTrimmed(",");
                    y = new Coordinate();
                    y.setCompact(label);
                    f2 = new GpsFix(x, y, 0.0);

                    // Reuses fc for the image; the description connection was already closed.
                    fc = ((FileConnection) Connector.open(mapName));
                    if (fc.exists()) {
                        // Open image from file URL
                        is = fc.openInputStream();
                        // Decoding is the step most likely to run out of memory; on failure the
                        // previous image, bounds and size are left as they were.
                        mapImage = Image.createImage(is);
                        is.close();
                        fc.close();
                        // Bounds and size change only after the image has decoded, so paint never
                        // pairs a new image with old bounds.
                        topLeftBounds = f1;
                        bottomRightBounds = f2;
                        imageWidth = mapImage.getWidth();
                        imageHeight = mapImage.getHeight();
                        // Screen pan offset
                        centerX = mapImage.getWidth() / 2;
                        centerY = mapImage.getHeight() / 2;
                        mapLoaded = true;
                        scale = 1.0;
                    } else {
                        error = "Image not found : \n" + fn;
                    }
                }
            } else {
                error = "File not found " + fileName;
            }
        }
        catch (IOException ioe) {
            error = "Error reading : \n" + ioe.toString() + ":" + path + fn;
        } catch (IllegalArgumentException ia) {
            error = "Error reading : \n" + ia.toString() + ":" + path + fn;
        } catch (SecurityException se) {
            error = "Permission denied!";
        } catch (OutOfMemoryError me) {
            error = "No memory: Image to large!";
        } catch (RuntimeException runtimeException) {
            error = "Error : \n" + runtimeException.toString();
        } finally {
            // Whatever a failure left open is closed here.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (is != null)
                    is.close();
                if (fc != null)
                    fc.close();
            } catch (IOException ioe) {
            }
        }

        // Shown only when a branch set a message; a successful load stays silent.
        if (error != null) {
            ((RootScreen) MainScreen.getInstance()).showMessage(error);
        }
        // Cleared last, so run resumes bound fitting only if mapLoaded stayed false.
        loading = false;
        return mapLoaded;
    }

    /**
     * Set focus for this widget.
     * 
     * @param focused
     *            if <code>true</code> this widget gets focus, otherwise not.
     */
    public final void setFocused(boolean focused) {

        super.setFocused(focused);

        // handleKey treats codes 0 and 2 as Back and LoadMaps, the same indices set up here; key 1
        // is hidden.
        if (isFocused()) {
            MainScreen.getInstance().getSoftKey(0).setText("Back");
            MainScreen.getInstance().getSoftKey(0).setVisible(true);
            MainScreen.getInstance().getSoftKey(0).setListener(this);
            MainScreen.getInstance().getSoftKey(1).setVisible(false);
            MainScreen.getInstance().getSoftKey(2).setText("LoadMap");
            MainScreen.getInstance().getSoftKey(2).setVisible(true);
            MainScreen.getInstance().getSoftKey(2).setListener(this);
            // Regaining focus forces the cached map pixels to be rebuilt.
            needsRedraw = true;
        }
    }

    /**
     * Paint screen
     * 
     * @param g
     *            Graphics context to use for painting
     */
    protected final void paint(Graphics g) {

        if (isVisible()) {

            super.paint(g);
            g.setColor(0xF3F3F3);
            g.fillRect(getX(), getY(), getWidgetWidth(), getWidgetHeight());
            // Reading the size each time makes scaling follow changes to the widget size.
            viewWidth = this.getWidgetWidth();
            viewHeight = this.getWidgetHeight();

            // access current GPS data for use on paint
            GpsTracker gps = GpsTracker.getInstance();

            // Saved so the clip narrowed below can be restored before returning.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            // Clipping stops map, track and overlays from drawing over two paddings at the bottom.
            g.clipRect(getX(), getY(), getWidgetWidth(), getWidgetHeight()
                    - (getPadding() << 1));

            // Load + show map
            if (mapLoaded) {

                if (mapVisible) {
                    // Scale size screen to image
                    if (viewWidth * scale > mapImage.getWidth()) {
                        scale = (double) mapImage.getWidth() / (double) viewWidth;
                    }

                    if (viewHeight * scale > mapImage.getHeight()) {
                        scale = (double) mapImage.getHeight()
                                / (double) viewHeight;
                    }

                    // Keep at least 10 map pixels in view
                    if (viewWidth * scale < 10) {
                        scale = 10.0 / (double) viewWidth;
                    }

                    if (viewHeight * scale < 10) {
                        scale = 10.0 / (double) viewHeight;
                    }

                    scaledWidth = (int) ((double) viewWidth * scale);
                    scaledHeight = (int) ((double) viewHeight * scale);

                    // Check pan valid for scale
                    if (centerX - scaledWidth / 2 + panX + scaledWidth > imageWidth) {
                        panX = -((centerX - scaledWidth / 2 - imageWidth + scaledWidth));
                    }

                    // Checked after the right edge, so when the view is wider than the image the
                    // left edge is pinned at 0.
                    if (centerX - scaledWidth / 2 + panX < 0) {
                        panX = -((centerX - scaledWidth / 2));
                    }

                    if (centerY - scaledHeight / 2 + panY + scaledHeight > imageHeight) {
                        panY = -((centerY - scaledHeight / 2 + scaledHeight - imageHeight));
                    }

                    if (centerY - scaledHeight / 2 + panY < 0) {
                        panY = -((centerY - scaledHeight / 2));
                    }

                    try {

                        // The costly scaling runs only after a key, focus change or load set
                        // needsRedraw.
                        if (needsRedraw) {

                            // Scale size screen to image
                            if (viewWidth * scale > mapImage.getWidth()) {
                                scale = (double) mapImage.getWidth()
                                        / (double) viewWidth;
                            }

                            if (viewHeight * scale > mapImage.getHeight()) {
                                scale = (double) mapImage.getHeight()
                                        / (double) viewHeight;
                            }

                            // Same formula as scaledWidth, so the source block starts at the
                            // clamped edges computed above.
                            int sourceWidth = (int) ((double) viewWidth * scale);
                            int sourceHeight = (int) ((double) viewHeight * scale);

                            // Read the visible part of the map
                            int[] rgb = new int[sourceWidth * sourceHeight];
                            mapImage.getRGB(rgb, 0, sourceWidth, centerX
                                    - (scaledWidth / 2) + panX, centerY
                                    - (scaledHeight / 2) + panY, sourceWidth,
                                    sourceHeight);

                            // Scale image
                            int ofs = 0;
                            int ofs2 = 0;
                            mapPixels = new int[viewWidth * viewHeight];
                            for (int y = 0; y < viewHeight; y++) {
                                ofs = y * viewWidth;
                                // The row index is truncated before multiplying by the row width,
                                // so each screen row maps to a whole source row.
                                ofs2 = (y * sourceHeight) / viewHeight
                                        * sourceWidth;
                                for (int x = 0; x < viewWidth; x++) {
                                    mapPixels[ofs + x] = rgb[ofs2
                                            + ((x * sourceWidth) / viewWidth)];
                                }
                            }
                            // Cleared only after the buffer is complete, so a failure leads to a
                            // retry on the next paint.
                            needsRedraw = false;
                        }

                        // Draw map
                        g.drawRGB(mapPixels, 0, viewWidth, 0, this.getY(),
                                viewWidth, viewHeight, false);

                    } catch (OutOfMemoryError e) {
                        ((RootScreen) MainScreen.getInstance())
                                .showMessage("Insufficient memory, unloading image..");
                        // Dropping the image frees its memory; from the next paint on, only the
                        // track and markers are drawn.
                        mapImage = null;
                        mapLoaded = false;
                        scale = 1.0;
                    }
                }
            } // if mapLoaded

            // Draw track
            Waypoint n1 = null;
            Waypoint n2 = null;

            // Stops one short of the end so each pass joins point i to point i+1; fewer than two
            // points draw no line.
            for (int i = 0; i < trackPoints.size() - 1; i++) {

                n1 = (Waypoint) trackPoints.elementAt(i);
                n2 = (Waypoint) trackPoints.elementAt(i + 1);
                double longitude1 = n1.getPoint().getLongitude()
                        .getDecimalDegrees();
                double latitude1 = n1.getPoint().getLatitude()
                        .getDecimalDegrees();

                double longitude2 = n2.getPoint().getLongitude()
                        .getDecimalDegrees();
                double latitude2 = n2.getPoint().getLatitude()
                        .getDecimalDegrees();

                int newX1, newY1, newX2, newY2;
                int color = 0xFF5555;

                // Conversion point 1
                double f1 = (topLeftBounds.getLatitude().getDecimalDegrees() - latitude1)
                        / (topLeftBounds.getLatitude().getDecimalDegrees() - bottomRightBounds
                                .getLatitude().getDecimalDegrees());
                double pixelY1 = f1 * (double) imageHeight;
                pixelY1 /= scale;
                double f2 = (longitude1 - topLeftBounds.getLongitude()
                        .getDecimalDegrees())
                        / (bottomRightBounds.getLongitude()
                                .getDecimalDegrees() - topLeftBounds
                                .getLongitude().getDecimalDegrees());
                double pixelX1 = f2 * (double) imageWidth;
                pixelX1 /= scale;
                // Conversion point 2
                double f3 = (topLeftBounds.getLatitude().getDecimalDegrees() - latitude2)
                        / (topLeftBounds.getLatitude().getDecimalDegrees() - bottomRightBounds
                                .getLatitude().getDecimalDegrees());
                double pixelY2 = f3 * (double) imageHeight;
                pixelY2 /= scale;
                double f4 = (longitude2 - topLeftBounds.getLongitude()
                        .getDecimalDegrees())
                        / (bottomRightBounds.getLongitude()
                                .getDecimalDegrees() - topLeftBounds
                                .getLongitude().getDecimalDegrees());
                double pixelX2 = f4 * (double) imageWidth;
                pixelX2 /= scale;

                // Draw transformed
                newX1 = (int) ((double) (viewWidth / 2) + (pixelX1 - (double) (panX / scale) - (double) (centerX / scale)));
                newY1 = (int) ((double) (this.getY() + viewHeight / 2) + (pixelY1
                        - (double) (panY / scale) - (double) (centerY / scale)));
                newX2 = (int) ((double) (viewWidth / 2) + (pixelX2 - (double) (panX / scale) - (double) (centerX / scale)));
                newY2 = (int) ((double) (this.getY() + viewHeight / 2) + (pixelY2
                        - (double) (panY / scale) - (double) (centerY / scale)));
                // paint red track line
                g.setColor(color);
                g.drawLine(newX1, newY1, newX2, newY2);
            }

            // All track points
            Waypoint p = null;
            // Every fifth point, offset by blinkCounter, is drawn yellow and the rest blue, so the
            // highlight moves along the track from one paint to the next.
            for (int i = 0; i < trackPoints.size(); i++) {

                p = (Waypoint) trackPoints.elementAt(i);
                int color = 0x000000FF;
                if (i % 5 == blinkCounter) {
                    color = 0x00FFFF00;
                }
                drawMarker(
                        g,
                        p.getPoint().getLongitude().getDecimalDegrees(),
                        p.getPoint().getLatitude().getDecimalDegrees(),
                        color, null);
            }
            // Blinking marker current position
            int color = blinkCounter * 50 << 8 << 8;
            drawMarker(g, gps.getFix().getLongitude().getDecimalDegrees(), gps
                    .getFix().getLatitude().getDecimalDegrees(), color, null);
            blinkCounter++;
            // Wraps after five paints, the same period as the track highlight.
            if (blinkCounter == 5) {
                blinkCounter = 0;
            }

            // All waypoints
            if (waypointsVisible) {
                NamedWaypoint w;
                for (int i = 0; i < waypoints.size(); i++) {
                    w = (NamedWaypoint) waypoints.elementAt(i);
                    drawMarker(
                            g,
                            w.getPoint().getLongitude().getDecimalDegrees(),
                            w.getPoint().getLatitude().getDecimalDegrees(),
                            0x0000FF00, w.getName());
                }
            }

            // Draw heightmap
            try {
                if (heightMapVisible) {
                    // The profile takes half the widget height and is drawn into an off-screen
                    // image so its pixels can be edited before display.
                    int width = getWidgetWidth() - getPadding();
                    int height = (int) ((double) getWidgetHeight() * 0.5);
                    Image heightMap = Image.createImage(width, height);
                    Graphics hg = heightMap.getGraphics();
                    hg.setColor(0);
                    hg.drawRect(0, 0, width - 1, height - 1);
                    // The profile needs more than two points.
                    if (trackPoints.size() > 2) {
                        // max_y is metres per pixel and max_x pixels per metre: maxHeight 300 with
                        // height 101 gives 3 m per pixel, so altitude 150 sits 50 pixels above the
                        // bottom.
                        double max_y = maxHeight / (double) (height - 1);
                        double max_x = (double) (width - 2) / totalDistance;
                        // Starting at 1 keeps the first segment off the left border.
                        double h = 1.0;
                        for (int i = 1; i < trackPoints.size(); i++) {
                            Waypoint w1 = (Waypoint) trackPoints
                                    .elementAt(i - 1);
                            Waypoint w2 = (Waypoint) trackPoints.elementAt(i);
                            // h is the running x position. Each step advances it by the segment's
                            // distance scaled by max_x.
                            int x1Map = (int) h;
                            int x2Map = (int) (h + w2.getDistanceM() * max_x);
                            int y1Map = height
                                    - (int) ((double) w1.getPoint().getAltitude() / max_y);
                            int y2Map = height
                                    - (int) ((double) w2.getPoint().getAltitude() / max_y);
                            // This green is the colour the fill passes look for when they read the
                            // pixels back as 0xFF00F000.
                            hg.setColor(0x0000F000);
                            hg.drawLine(x1Map, y1Map, x2Map, y2Map);
                            h += w2.getDistanceM() * max_x;
                        }
                    }

                    // Fill the area below the profile line
                    int[] hrgb = new int[width * height];
                    heightMap.getRGB(hrgb, 0, width, 0, 0, width, height);
                    // Walks each inner column upward from just above the bottom border, tinting
                    // pixels semi-transparent blue until it meets the profile colour; setting y to
                    // -1 ends that column.
                    for (int x = 1; x < width - 1; x++) {
                        int ofs = (height - 2) * width + x;
                        for (int y = height - 1; y > 1; y -= 1) {
                            if (hrgb[ofs] != 0xFF00F000) {
                                hrgb[ofs] = 0xA00000FF;
                            } else {
                                y = -1;
                            }
                            ofs -= width;
                        }
                    }

                    // Clear the area above the profile line
                    for (int x = 1; x < width - 1; x++) {
                        int ofs = width + x;
                        for (int y = 1; y < height - 1; y++) {
                            if (hrgb[ofs] != 0xFF00F000) {
                                hrgb[ofs] = 0x00000000;
                            } else {
                                y = height;
                            }
                            ofs += width;
                        }
                    }

                    // The profile sits in the lower half, measured from y 0 rather than the
                    // widget's y.
                    int offset = (int) ((double) getWidgetHeight() * 0.5);
                    g.drawRGB(hrgb, 0, width, getPadding(), offset, width,
                            height, true);

                    // Draw middle
                    g.setColor(0x005A5A5A);
                    // Mid-height reference line, labelled below with half of maxHeight; the top
                    // edge is labelled with maxHeight.
                    g.drawLine(getPadding() + 1, offset + (height / 2),
                            width - 1, offset
                            + (height / 2));
                    g.setColor(0x00000000);
                    g.drawString("" + maxHeight + " mts", getPadding() + 1,
                            offset, Graphics.TOP | Graphics.LEFT);
                    g.drawString("" + maxHeight / 2.0 + " mts", getPadding()
                            + 1, offset + height / 2, Graphics.TOP | Graphics.LEFT);
                }
            } catch (OutOfMemoryError e) {
                ((RootScreen) MainScreen.getInstance())
                        .showMessage("Insufficient memory, unloading image..");
                // Besides dropping the map image, resetMap restores the starting bounds and scale.
                resetMap();
            }

            // Draw heading
            heading = (int) gps.getCourse();
            // sin and cos give a unit direction in which 0 degrees points up, because y is
            // subtracted on screen; heading 90 puts the tip at (30, 40).
            double x = Math.sin(Math.toRadians((double) heading));
            double y = Math.cos(Math.toRadians((double) heading));
            // The two rear corners sit at 150 and 210 degrees from the tip, forming a narrow arrow
            // of radius 10 around (20, 40).
            double x2 = Math.sin(Math.toRadians((double) (heading + 150)));
            double y2 = Math.cos(Math.toRadians((double) (heading + 150)));
            double x3 = Math.sin(Math.toRadians((double) (heading + 210)));
            double y3 = Math.cos(Math.toRadians((double) (heading + 210)));
            color = 0x00202020;
            g.setColor(color);
            g.fillTriangle((int) (20 + x * 10), (int) (40 - y * 10), (int) (20 + x2 * 10), (int) (40 - y2 * 10),
                    (int) (20 + x3 * 10), (int) (40 - y3 * 10));
            // A 22-pixel circle centred on the arrow's pivot at (20, 40).
            g.drawArc(9, 29, 22, 22, 0, 360);

            // Restore cliprect
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        } // if visible

        // The reset happens after drawing and even when the widget is hidden; run appends to the
        // new vectors from then on, while the bounds and the map stay as they are.
        if (resetRequested) {
            trackPoints = new Vector();
            waypoints = new Vector();
            totalDistance = 0.0;
            maxHeight = 0.0;
            resetRequested = false;
        }
    } // paint

    /**
     * Tracking loop: adds the current GPS position to the track.
     */
    public final void run() {

        // Exits once workerThread no longer refers to the running thread.
        while ((Thread.currentThread() == this.workerThread)) {

            // query the Gps
            GpsTracker gps = GpsTracker.getInstance();

            if (gps != null) {

                Waypoint last = null;
                // Retrieve last waypoint
                if (trackPoints.size() > 0) {
                    // The latest stored point, used both for the duplicate test and as the start
                    // of the new segment.
                    last = (Waypoint) trackPoints.elementAt(trackPoints.size() - 1);
                }

                // Do not add if data same as previous
                if (last == null
                        || (last != null
                        && (gps.getFix().getLongitude().getDecimalDegrees()
                        != last.getPoint().getLongitude()
                        .getDecimalDegrees() || gps.getFix()
                        .getLatitude().getDecimalDegrees() != last.getPoint()
                        .getLatitude().getDecimalDegrees()))) {

                    try {
                        // Skip fixes without a position
                        if (gps.getFix().getLongitude().getDecimalDegrees()
                                != 0.0
                                && gps.getFix().getLatitude()
                                .getDecimalDegrees() != 0.0) {

                            // Add waypoint
                            Waypoint w = new Waypoint(this, gps.getFix(),
                                    gps.getCourse(),
                                    (last == null) ? 0.0 : gps.getFix()
                                    .distanceTo(last.getPoint()));
                            // Accumulate total track distance
                            totalDistance += w.getDistanceM();
                            // Always add waypoint
                            trackPoints.addElement(w);
                            // Maximum height
                            if (maxHeight < w.getPoint().getAltitude()) {
                                maxHeight = w.getPoint().getAltitude();
                            }
                            // Fit map bounds to the track while no map is loaded
                            if (!mapLoaded && !loading) {

                                double top = topLeftBounds.getLatitude()
                                        .getDecimalDegrees();
                                double left = topLeftBounds.getLongitude()
                                        .getDecimalDegrees();
                                double bottom = bottomRightBounds.getLatitude()
                                        .getDecimalDegrees();
                                double right = bottomRightBounds.getLongitude()
                                        .getDecimalDegrees();

                                // left becomes the larger of itself and the point's longitude, top
                                // the larger latitude, right the smaller longitude and bottom the
                                // smaller latitude.
                                if (left < w.getPoint().getLongitude().getDecimalDegrees()) {
                                    left = w.getPoint().getLongitude().getDecimalDegrees();
                                }
                                if (top < w.getPoint().getLatitude().getDecimalDegrees()) {
                                    top = w.getPoint().getLatitude().getDecimalDegrees();
                                }
                                if (right > w.getPoint().getLongitude().getDecimalDegrees()) {
                                    right = w.getPoint().getLongitude().getDecimalDegrees();
                                }
                                if (bottom > w.getPoint().getLatitude().getDecimalDegrees()) {
                                    bottom = w.getPoint().getLatitude().getDecimalDegrees();
                                }

                                // Try to keep it square
                                double widthTrack = Math.abs(
                                        Math.abs(right)
                                        - Math.abs(left));

                                double heightTrack = Math.abs(
                                        Math.abs(bottom)
                                        - Math.abs(top));

                                // The shorter side is padded equally on both ends: spans 0.02 wide
                                // by 0.01 high give 0.005 added to top and taken from bottom. The
                                // padded values are stored, so later points compare against them.
                                if (heightTrack < widthTrack) {
                                    double h1 = (widthTrack - heightTrack) / 2.0;
                                    top += h1;
                                    bottom -= h1;
                                }
                                if (widthTrack < heightTrack) {
                                    double w1 = (heightTrack - widthTrack) / 2.0;
                                    left += w1;
                                    right -= w1;
                                }

                                // Bounds are rebuilt in the latitude-then-longitude order of
                                // GpsFix, tagged 'W' and 'N'.
                                Coordinate clng1 = new Coordinate(left, 'W');
                                Coordinate clat1 = new Coordinate(top, 'N');
                                topLeftBounds = new GpsFix(clat1, clng1, 0.0);

                                Coordinate clng2 = new Coordinate(right, 'W');
                                Coordinate clat2 = new Coordinate(bottom, 'N');
                                bottomRightBounds = new GpsFix(clat2, clng2, 0.0);

                                // 100000 map pixels per degree: a span of 0.02 degrees gives a
                                // 2000-pixel extent and a centre at 1000.
                                imageWidth = (int) ((Math.abs(
                                        Math.abs(right)
                                        - Math.abs(left))
                                        * 100000.0D));
                                imageHeight = (int) ((Math.abs(
                                        Math.abs(bottom) - Math.abs(top))
                                        * 100000.0D));
                                // Screen pan offset
                                centerX = imageWidth / 2;
                                centerY = imageHeight / 2;
                            }
                            if (initialLatitude == 0.0) {
                                initialLatitude = gps.getFix().getLatitude()
                                        .getDecimalDegrees();
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // Skip this position when out of memory
                    }
                }
            } // if gps is not null

            try {
                // Waits Map Time seconds between map points, and 3 when the stored value is not a
                // number.
                int interval = 3;
                try {
                    interval = Integer.parseInt(SettingsStore.getInstance()
                            .getMapTime());
                } catch (NumberFormatException e) {
                }

                // An interrupt only shortens the wait; the loop condition decides whether to
                // continue.
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
            }
        }
    } // run

    /**
     * Add waypoint to vector
     * 
     * @param name
     *            name of the waypoint
     * 
     */
    final void addWaypoint(String name) {

        // Query GPS
        GpsTracker gps = GpsTracker.getInstance();

        // Unlike run, this stores the current fix without duplicate or zero checks and with
        // distance 0, in the list drawn with labels.
        if (gps != null) {

            // retrieve current gps position
            NamedWaypoint w = new NamedWaypoint(this, name, gps.getFix(),
                    gps.getCourse(), 0.0);
            // Always add waypoint
            waypoints.addElement(w);
        }
    }

    /**
     * Starting the thread.
     */
    public final void startThread() {

        // Only the first call starts a thread; later calls do nothing while the field is set.
        if (workerThread == null) {
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    /**
     * Handles key strokes..
     * 
     * @param key
     *            code of the pressed key
     * @return <code>true</code> if the key was handled by widget,
     *         <code>false</code> otherwise
     */
    public final boolean handleKey(int key) {

        // Keys other than 0 and 2 still report true.
        boolean ret = true;

        switch (key) {

            case 0: // Back
                // Back is passed to the parent as event 0, and its result becomes this method's
                // result.
                ret = getParent().dispatchEvent(new Event(0,
                        this));
                break;

            case 2: // LoadMaps
                // The selector lists only .egt files from the configured folder.
                FileSelector fileSelector = FileSelector.open(this);
                fileSelector.getFileList().setFilter(".egt");
                fileSelector.getFileList().setDirectory(
                        SettingsStore.getInstance().getFolder());
                MainScreen.getInstance().setActiveChild(fileSelector);
                break;

        }

        return ret;
    }

    /**
     * Handle button pressed event of the button of this widget.
     * 
     * @param evt
     *            event to handle
     * @return <code>true</code> if this event was handled by widget,
     *         <code>false</code> otherwise.
     */
    public final boolean handleEvent(Event evt) {

        boolean ret = false;

        // Codes 400 and 401 return true, and every other code returns false.
        switch (evt.getCode()) {

            case 400: // Return to this screen
                MainScreen.getInstance().setActiveChild(this);
                ret = true;
                break;

            case 401: // Map file selected: load map
                // The selector is reopened only to read its directory and selected name; root URL
                // plus directory becomes the path that loadMap prefixes to the file name.
                FileSelector fileSelector = FileSelector.open(this);
                if (loadMap(
                        FileBrowser.getRootUrl()
                        + fileSelector.getFileList().getDirectory(),
                        fileSelector.getFileList().getSelectedName())) {
                    // This screen is reactivated only on success; on failure loadMap has already
                    // shown a message.
                    MainScreen.getInstance().setActiveChild(this);
                    requestRedraw();
                }
                ret = true;
                break;

        }
        return ret;
    }

    /**
     * Draw waypoint marker into image graphics
     * 
     * @param g
     *            Image graphics to draw into
     * @param longitude
     *            in degrees to draw
     * @param latitude
     *            in degrees to draw
     * @param color
     *            RGB color of the marker
     * @param name
     *            label drawn next to the marker, or null for none
     */
    private void drawMarker(Graphics g, double longitude, double latitude,
            int color, String name) {

        // Conversion
        double f1 = (topLeftBounds.getLatitude().getDecimalDegrees() - latitude)
                / (topLeftBounds.getLatitude().getDecimalDegrees() - bottomRightBounds
                        .getLatitude().getDecimalDegrees());
        // Same degree-to-screen transform as the track lines in paint, so markers sit on the line
        // vertices.
        double f2 = (longitude - topLeftBounds.getLongitude()
                .getDecimalDegrees())
                / (bottomRightBounds.getLongitude().getDecimalDegrees() - topLeftBounds
                        .getLongitude().getDecimalDegrees());
        double imagex = f2 * (double) imageWidth;
        imagex /= scale;
        double imagey = f1 * (double) imageHeight;
        imagey /= scale;

        // Draw transformed
        double newX = (double) (viewWidth / 2)
                + (imagex - (double) (panX / scale) - (double) (centerX / scale));
        double newY = (double) (this.getY() + viewHeight / 2)
                + (imagey - (double) (panY / scale) - (double) (centerY / scale));
        // Only points strictly inside the widget are drawn, so off-screen markers and their labels
        // are skipped entirely.
        if (newX > 0.0 && newX < getWidgetWidth() && newY > 0 && newY < getHeight()) {
            // String on screen
            if (name != null) {
                // The label goes 10 pixels right and below, or left and above when the point lies
                // in the right or lower half, so it points toward the centre of the view.
                int nameTextX = (int) newX + 10;
                int nameRectX = 0;
                int nameRectY = 0;
                if (newX > (viewWidth / 2)) {
                    nameTextX = (int) newX - 10;
                    // Moves the box left by the text width so that, on the right half, the box
                    // ends near the leader line.
                    nameRectX = getFont().stringWidth(name);
                }
                int nameTextY = (int) newY + 10;
                if (newY > (viewHeight / 2)) {
                    nameTextY = (int) newY - 10;
                    nameRectY = getFont().getHeight();
                }
                g.setColor(0);
                g.drawLine((int) newX, (int) newY, nameTextX, nameTextY);

                // The label is drawn into an off-screen image, 4 pixels larger than the text, so
                // its pixels can be made translucent.
                Image frame = Image.createImage(getFont().stringWidth(name)
                        + 4, getFont().getHeight() + 4);
                Graphics fg = frame.getGraphics();
                fg.setColor(0x000000FF);
                fg.fillRect(0, 0, frame.getWidth(), frame.getHeight());
                fg.setColor(0);
                fg.drawRect(0, 0, frame.getWidth() - 1, frame.getHeight() - 1);
                fg.drawRect(1, 1, frame.getWidth() - 3, frame.getHeight() - 3);
                fg.setFont(getFont());
                fg.drawString(name, 2, 2, Graphics.TOP | Graphics.LEFT);

                int[] frgb = new int[frame.getWidth() * frame.getHeight()];
                frame.getRGB(frgb, 0, frame.getWidth(), 0, 0, frame.getWidth(),
                        frame.getHeight());
                // make the label semi-transparent
                int fdx = 0;
                for (int fy = 0; fy < frame.getHeight(); fy++) {
                    fdx = fy * frame.getWidth();
                    for (int fx = 0; fx < frame.getWidth(); fx++) {
                        // Subtracting 0x40000000 lowers each pixel's alpha by 0x40, turning opaque
                        // 0xFF into 0xBF.
                        frgb[fdx + fx] -= 0x40000000;
                    }
                }
                // Masking off the top alpha bit turns 0xBF into 0x3F at the corners; the third
                // index, (h-2)*w + w, equals (h-1)*w, the bottom-left pixel, and the fourth is
                // bottom-right.
                frgb[0] = frgb[0] & 0x7FFFFFFF;
                frgb[frame.getWidth() - 1] = frgb[frame.getWidth() - 1]
                        & 0x7FFFFFFF;
                frgb[(frame.getHeight() - 2) * frame.getWidth()
                        + frame.getWidth()] = frgb[(frame.getHeight() - 2)
                        * frame.getWidth() + frame.getWidth()] & 0x7FFFFFFF;
                frgb[(frame.getHeight() - 1) * frame.getWidth()
                        + frame.getWidth() - 1] = frgb[(frame.getHeight() - 1)
                        * frame.getWidth() + frame.getWidth() - 1] & 0x7FFFFFFF;
                g.drawRGB(frgb, 0, frame.getWidth(), nameTextX - nameRectX,
                        nameTextY - nameRectY, frame.getWidth(),
                        frame.getHeight(), true);
            }

            // Draw marker
            g.setColor(0x00000000);
            // A 5-pixel black disc under a 3-pixel coloured one gives each marker an outline.
            g.fillArc((int) newX - 3, (int) newY - 3, 3 + 2, 3 + 2, 0, 360);
            g.setColor(color);
            g.fillArc((int) newX - 2, (int) newY - 2, 3, 3, 0, 360);
        }
    }

    // Return help on screen
    public final String getLabel() {

        // Help text for this screen; its keys must stay in step with the cases in handleAction.
        String help = "Cursors : Map scrolling.\n";
        help += "2/8/4/6 : Map scrolling.\n";
        help += "7 : Map zoom in.\n";
        help += "9 : Map zoom out.\n";
        help += "* + 4: Map show/hide.\n";
        help += "* + 5: Height map show/hide.\n";
        help += "* + 6: Waypoints show/hide.\n";
        help += "0 : Reinit map points.\n";

        return help;
    } // getLabel

    /**
     * Handle action
     * 
     * @param keycode
     *            game action or key code
     */
    public final void handleAction(int keycode) {

        if (isVisible()) {
            // Panning moves 50 screen pixels whatever the zoom: at scale 2 the step is 100 map
            // pixels.
            int step = (int) (50.0 * scale);

            // Handle shift commands
            boolean handled = false;
            // A matching shift state takes priority and the keycode is ignored.
            switch (MainScreen.getInstance().getKeyState()) {

                case 1052: // * + 4: Map on/off
                    mapVisible = !mapVisible;
                    handled = true;
                    break;
                case 1053: // * + 5: HeightMap on/off
                    heightMapVisible = !heightMapVisible;
                    handled = true;
                    break;
                case 1054: // * + 6: Waypoints on/off
                    waypointsVisible = !waypointsVisible;
                    handled = true;
                    break;

            } // While shift action

            if (!handled) {

                // Then single key
                switch (keycode) {

                    // Maps start
                    case Canvas.UP: // Map pan up
                        panY -= step;
                        break;

                    case Canvas.DOWN: // Map pan down
                        panY += step;
                        break;

                    // Fits width first, then height if that overflows. Image 1000x800 in a 240x300
                    // view gives 4.167, then 800/300 ≈ 2.667; the span becomes 640 and panX is
                    // -(500 - 320) = -180, putting the left edge at 0.
                    case Canvas.FIRE: // Fit whole map on screen
                        scale = (double) imageWidth / (double) viewWidth;
                        if (viewHeight * scale > imageHeight) {
                            scale = (double) imageHeight / (double) viewHeight;
                        }
                        scaledWidth = (int) ((double) viewWidth * scale);
                        scaledHeight = (int) ((double) viewHeight * scale);
                        // Screen pan offset
                        panX = -((centerX - scaledWidth / 2));
                        panY = -((centerY - scaledHeight / 2));
                        break;

                    case Canvas.RIGHT: // Map pan right
                        panX += step;
                        break;

                    case Canvas.LEFT: // Map pan left
                        panX -= step;
                        break;

                    case Canvas.KEY_NUM7: // Map zoom in
                        // Halving magnifies the map; paint raises scale again if fewer than 10 map
                        // pixels would be in view while a map is shown.
                        scale = scale / 2.0;
                        if (scale < 0.0) {
                            scale = 0.01;
                        }
                        break;

                    case Canvas.KEY_NUM9: // Map zoom out
                        // There is no upper limit here; paint lowers scale to the image size when
                        // a map is shown.
                        scale = scale * 2.0;
                        break;

                    case Canvas.KEY_NUM0: // Reinit map points
                        // Only flags the reset; paint replaces the vectors once the current frame
                        // is drawn.
                        resetRequested = true;
                        break;

                } // While single key actions
                // Any non-shift key forces a rebuild, even one no case matched; shift toggles
                // leave the cached map pixels as they are.
                needsRedraw = true;
            }

        }
    }

} // MapScreen
