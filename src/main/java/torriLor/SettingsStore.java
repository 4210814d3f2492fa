/*
 * Keeps five string settings in an array and persists them in an RMS record store, one record per
 * slot whose first byte is the slot index and whose remaining bytes are the string. getInstance
 * creates the singleton when needed and reloads from the store on every call, writing defaults
 * when nothing was read. save rebuilds the whole store from the array.
 */
package torriLor;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
//Internal variables
private RecordStore recordStore;
private String[] values;
private static SettingsStore instance = null;
private static String RECORD_STORE_NAME = "torriLor0.0.1";

private static int INDEX_GPS_NAME = 0;
private static int INDEX_FOLDER = 1;
private static int INDEX_GPS_URL = 2;
private static int INDEX_LOG_TIME = 3;
private static int INDEX_MAP_TIME = 4;

private static int SLOT_COUNT = 5;

public static SettingsStore getInstance() {
	if(instance == null) {
		instance = new SettingsStore();		
	} 
	
	try {
	
		instance.recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		
		RecordEnumeration ree = instance.recordStore.enumerateRecords(null, null, false);
		
		// Starts at 1, so a value of 1 afterwards means no usable record was read.
		int counter = 1;
		
		while(ree.hasNextElement()) {			
			byte[] data = ree.nextRecord();
			// Records whose first byte is 5 or more are skipped.
			int index = data[0];
			if(index < SLOT_COUNT) {
				instance.values[index] = new String(data, 1, data.length - 1);
				counter++;
			}
		}
		
		// The store is closed first, since save deletes it.
		instance.recordStore.closeRecordStore();
		
		// Defaults are written only for an empty store; any exception above leaves the instance
		// with whatever values were already loaded.
		if(counter == 1) {
			instance.resetDefaults();
			instance.save();
		}
	} catch(Exception e) {
		// exception
	}
	
	return instance;
}

public final void resetDefaults() {
	values[INDEX_GPS_NAME] = "";
	values[INDEX_FOLDER] = "None";
	values[INDEX_LOG_TIME] = "10";
	values[INDEX_MAP_TIME] = "60";
	values[INDEX_GPS_URL] = "";	
}

public final void save() {
	try {
		// The store is deleted and recreated so it holds exactly one record per slot, e.g. folder
		// "None" becomes bytes {1, 'N', 'o', 'n', 'e'}.
		RecordStore.deleteRecordStore(RECORD_STORE_NAME);
		recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		
		for (int i=0; i<SLOT_COUNT; i++) {
			byte[] array = new byte[values[i].getBytes().length+1];
			array[0] = (byte)i;
			System.arraycopy(values[i].getBytes(), 0, array, 1, values[i].getBytes().length);
			
			recordStore.addRecord(array, 0, array.length);    			
		}
		
		recordStore.closeRecordStore();
	} catch (Exception e) {
		//exception
	}
}

public final String getGpsName() {
	return values[INDEX_GPS_NAME];
}

public final String getFolder() {
	return values[INDEX_FOLDER];
}

public final String getGpsUrl() {
	return values[INDEX_GPS_URL];
}

public final String getLogTime() {
	return values[INDEX_LOG_TIME];
}

public final String getMapTime() {
	return values[INDEX_MAP_TIME];
}

public final void setGpsName(String gpsName) {
	values[INDEX_GPS_NAME] = gpsName;
}

public final void setFolder(String folder) {
	values[INDEX_FOLDER] = folder;
}

public final void setGpsUrl(String gpsUrl) {
	values[INDEX_GPS_URL] = gpsUrl;
}

public final void setLogTime(String logTime) {
	values[INDEX_LOG_TIME] = logTime;
}

public final void setMapTime(String mapTime) {
	values[INDEX_MAP_TIME] = mapTime;
}

protected SettingsStore() {
	// Every slot starts as an empty string so getters return "" rather than null before anything
	// is loaded.
	values = new String[SLOT_COUNT];
	
	for (int i=0; i<SLOT_COUNT; i++) {
		values[i] = "";
	}
}
}
