/*
 * Keeps preferences as a Hashtable of strings in the "prefsv2" record store, one record per entry
 * holding the key, a bar and the value, encoded with the platform default charset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PrefsStore {
    public PrefsStore() {
        super();
    }

    /**
     * Each record is split at its first bar, so "maxitems|10" gives key "maxitems" and value "10";
     * a value may contain bars but a key may not. A record with no bar makes substring throw,
     * which ends the load and returns the entries read so far.
     */
    public static final Hashtable loadPrefs() throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreNotOpenException {
        RecordStore store = null;
        RecordEnumeration records = null;
        Hashtable prefs = new Hashtable();
        try {
            store = RecordStore.openRecordStore("prefsv2", true);
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                byte[] record = store.getRecord(recordId);
                String entry = new String(record);
                int separator = entry.indexOf('|');
                prefs.put(entry.substring(0, separator), entry.substring((separator + 1)));
            }
        }
        catch (Throwable e) {
            if (records != null) {
                records.destroy();
            }

            if (store != null) {
                store.closeRecordStore();
            }

            return prefs;
        }

        if (records != null) {
            records.destroy();
        }

        if (store != null) {
            store.closeRecordStore();
        }

        return prefs;
    }

    /**
     * Deletes all existing records, then adds one per table entry in the table's enumeration
     * order; a failure part way through leaves only the records written so far.
     */
    public static final void savePrefs(Hashtable prefs) throws RecordStoreException, RecordStoreNotOpenException {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("prefsv2", true);
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            Enumeration keys = prefs.keys();
            String key = null;
            String value = null;
            byte[] data = null;
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                value = (String) prefs.get(key);
                data = new StringBuffer().append(key).append("|").append(value).toString().getBytes();
                store.addRecord(data, 0, data.length);
            }

            return;
        }
        finally {
            if (records != null) {
                records.destroy();
            }

            if (store != null) {
                store.closeRecordStore();
            }
        }
    }
}
