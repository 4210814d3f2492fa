/*
 * Runs a two-step Bluetooth search for a GPS device: an inquiry for nearby devices, then a Serial
 * Port Profile service search on the device the user picks. The state field decides what soft key
 * 2 does: 0 starts an inquiry, while 1 and 3 cancel the running inquiry or service search and
 * return to 0. A DeviceDiscoveryHandler fills devices, searching and connectionUrl and builds the
 * list items, which is why those fields are package-visible. The parent reads getConnectionUrl and
 * getDeviceName after the handler dispatches its completion event.
 */
package torriLor;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Display;

import app.ui.Color;
import app.ui.Event;
import app.ui.KeyHandler;
import app.ui.Panel;
import app.ui.Widget;

public final class SearchGpsScreen extends Panel implements KeyHandler {

    /**
     * Remote devices found by the current inquiry, in discovery order; an item's id minus 400 is
     * its index here.
     */
    Vector devices;

    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * One listener is shared by the inquiry and the service searches, so cancelInquiry can pass
     * the same object.
     */
    private DeviceDiscoveryHandler listener;

    /**
     * Set when an inquiry or service search is started, and cleared when an inquiry completes or a
     * start fails; the cancel helpers do nothing while it is false.
     */
    boolean searching = false;

    private int state = 0;
    /**
     * Transaction id returned by searchServices, which cancelServiceSearch needs.
     */
    private int searchId = 0;

    /**
     * Null until the handler's servicesDiscovered sets it; it is reset before each service search
     * so a URL from an earlier search is not reported again.
     */
    String connectionUrl = null;
    private String deviceName = null;

    public SearchGpsScreen(String id, Widget parent, Display display, int x, int y, int width, int height) {
        super(id, parent, display, x, y, width, height);

        devices = new Vector();

        setForeground(new Color(250, 250, 250));
        listener = new DeviceDiscoveryHandler(this);
    }

    /**
     * state is set to 1 around clear() and back to 0 afterwards, so reset always leaves the
     * screen idle with an empty device list.
     */
    public final void reset() {
        state = 1;
        clear();
        state = 0;
        devices.removeAllElements();
    }

    /**
     * On focus, this screen takes over all three soft keys as their listener; Use stays hidden
     * until inquiryCompleted adds at least one device item.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);

        if (isFocused()) {
            MainScreen.getInstance().getSoftKey(0).setText("Back");
            if (state == 0) {
                MainScreen.getInstance().getSoftKey(2).setText("Search");
            }
            MainScreen.getInstance().getSoftKey(2).setText("Search");
            MainScreen.getInstance().getSoftKey(2).setVisible(true);
            MainScreen.getInstance().getSoftKey(0).setVisible(true);
            MainScreen.getInstance().getSoftKey(1).setText("Use");
            MainScreen.getInstance().getSoftKey(1).setVisible(false);
            MainScreen.getInstance().getSoftKey(2).setListener(this);
            MainScreen.getInstance().getSoftKey(1).setListener(this);
            MainScreen.getInstance().getSoftKey(0).setListener(this);
        } else {
            // Losing focus hides only soft key 2.
            MainScreen.getInstance().getSoftKey(2).setVisible(false);
        }
    }

    public final String getLabel() {
        String msg = "Steps: \n"
                + " - Press search button and wait.\n"
                + "- Press \"use\" button to select device from list of found devices.\n\n";
        return msg;
    }

    public final boolean handleKey(int key) {
        // Device list items use ids starting at 400
        if (key >= 400 && key < 400 + this.size()) {
            MainScreen.getInstance().getSoftKey(1).setText("Wait..");
            cancelInquiry();
            // Item ids are 400 plus the device's index in devices, so key 401 selects the second
            // device.
            RemoteDevice device = (RemoteDevice) devices.elementAt(key - 400);
            try {
                deviceName = device.getFriendlyName(true);
                UUID uuids[] = new UUID[1];
                // Serial Port Profile
                uuids[0] = new UUID(0x1101);
                connectionUrl = null;
                // searchId is kept so that pressing Cancel in state 3 can stop this search; the
                // listener receives the records and the completion.
                searchId = discoveryAgent.searchServices(null, uuids, device, listener);
                searching = true;
            } catch (BluetoothStateException e) {
                MainScreen.getInstance().getSoftKey(1).setText("Use");
                searching = false;
            } catch (IOException ioe) {
                MainScreen.getInstance().getSoftKey(1).setText("Use");
                searching = false;
            }
            // State 3 makes the next soft key 2 press cancel the service search.
            state = 3;
            MainScreen.getInstance().getSoftKey(2).setText("Cancel");
            return true;
        }
        switch (key) {
            case 0: {
                // Both cancels are guarded by searching, so backing out with nothing running only
                // dispatches event 0 to the parent.
                cancelInquiry();
                cancelServiceSearch();
                return getParent().dispatchEvent(new Event(0, this));
            }
            case 2: {
                switch (state) {
                    case 0: {
                        MainScreen.getInstance().getSoftKey(2).setText("Cancel");
                        MainScreen.getInstance().getSoftKey(1).setVisible(false);
                        state = 1;
                        // Old device items and devices are removed before a new inquiry.
                        clear();
                        devices.removeAllElements();
                        try {
                            // The discovery agent is obtained only here, so selecting an item
                            // relies on an inquiry having been started first.
                            localDevice = LocalDevice.getLocalDevice();
                            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                            discoveryAgent = localDevice.getDiscoveryAgent();
                            searching = true;
                            // searching is set before startInquiry so that a cancel from soft key
                            // 2 in state 1 reaches the agent; inquiryCompleted clears it.
                            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, listener);
                        } catch (BluetoothStateException e) {
                            searching = false;
                            // nothing is searching, so Search is offered again
                            MainScreen.getInstance().getSoftKey(2).setText("Search");
                            state = 0;
                        }
                        break;
                    }
                    case 2: {
                        state = 0;
                        break;
                    }
                    case 1: {
                        cancelInquiry();
                        MainScreen.getInstance().getSoftKey(2).setText("Search");
                        state = 0;
                        break;
                    }
                    case 3: {
                        cancelServiceSearch();
                        MainScreen.getInstance().getSoftKey(2).setText("Search");
                        state = 0;
                        break;
                    }
                    case 4: {
                        state = 0;
                        break;
                    }
                }
                break;
            }
        }
        return true;

    }

    public final String getConnectionUrl() {
        return connectionUrl;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * searching only becomes true after discoveryAgent is assigned, so this guard also keeps the
     * agent from being used before the first inquiry.
     */
    private void cancelInquiry() {
        if (searching) {
            discoveryAgent.cancelInquiry(this.listener);
        }
    }

    private void cancelServiceSearch() {
        if (searching) {
            discoveryAgent.cancelServiceSearch(searchId);
        }
    }
}
