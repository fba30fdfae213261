/*
 * Thin wrappers over MIDP record stores, plus resource opening. Each call opens the named store,
 * does one operation and closes it again. Failure becomes a return value: false, -1, or the
 * one-byte array {-1} from readRecord.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

    public static boolean createStore(String name) {
        try {
            // Opening with create set to true makes the store if it is absent.
            RecordStore.openRecordStore(name, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean storeExists(String name) {
        try {
            // Opening with create set to false fails when the store is absent, which is the
            // existence test.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int addRecord(String name, byte[] data) {
        int id = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Returns the new record id; records in a new store are numbered from 1, which the
            // sound settings rely on.
            id = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return id;
        } catch (RecordStoreException e) {
            return id;
        }
    }

    public static boolean setRecord(String name, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getRecordCount(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public static byte[] readRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The buffer is sized by getRecordSize, so it holds the whole record, and an empty
            // record gives an empty array.
            byte[] data = new byte[store.getRecordSize(id)];
            store.getRecord(id, data, 0);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return new byte[]{-1};
        }
    }

    public static DataInputStream openResource(String path) {
        // The lookup goes through String's class, so the path must start with "/" as in
        // "/image.dat".
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }
}
