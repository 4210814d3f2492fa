/*
 * Receives Bluetooth discovery callbacks for a SearchGpsScreen and writes the results into that
 * screen's package-visible fields. Devices found during an inquiry are collected in the screen's
 * devices vector and become list items only once the inquiry completes. The items get ids starting
 * at 400, so the screen's handleKey can map a key back to a vector index. When a service search
 * ends with a connection URL set, an event with code 100 goes to the screen's parent.
 */
package torriLor;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import app.ui.Event;
import app.ui.Item;

public final class DeviceDiscoveryHandler implements DiscoveryListener {

    private final SearchGpsScreen owner;

    public DeviceDiscoveryHandler(SearchGpsScreen owner) {
        this.owner = owner;
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        owner.devices.addElement(remoteDevice);
    }

    public final void servicesDiscovered(int i, ServiceRecord[] serviceRecords) {
        for (int index = 0; index < serviceRecords.length; index++) {
            ServiceRecord record = serviceRecords[index];
            // Each record overwrites the URL, so the last record in the array wins.
            owner.connectionUrl = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    public final void serviceSearchCompleted(int i, int responseCode) {
        MainScreen.getInstance().getSoftKey(2).setText("Search");
        if (owner.connectionUrl != null) {
            owner.getParent().dispatchEvent(new Event(100, owner));
        }
    }

    public final void inquiryCompleted(int i) {
        MainScreen.getInstance().getSoftKey(2).setText("Search");
        owner.searching = false;
        for (int j = 0; j < owner.devices.size(); j++) {
            try {
                RemoteDevice device = (RemoteDevice) owner.devices.elementAt(j);
                // The id is 400 plus owner.size(), which handleKey reverses with key - 400 to
                // index devices.
                Item item = new Item(400 + owner.size(), device.getFriendlyName(false), owner, owner.getDisplay());
                item.setListener(owner);
                owner.addChild(item);
                owner.requestRedraw();
                owner.setFocused(true);
                MainScreen.getInstance().getSoftKey(1).setVisible(true);
            } catch (IOException e) {
            }
        }
    }
}
