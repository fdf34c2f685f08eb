/*
 * Wraps an RMS record store as data streams. Output bytes are buffered in memory and written on
 * close, to the record whose id equals the record count, or added as the first record when the
 * store is empty. Input reads that same record into a byte array, so a record can be read and
 * rewritten at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore extends OutputStream {
    private ByteArrayOutputStream buffer;
    private String recordName;

    private SaveStore(String name) {
        this.buffer = new ByteArrayOutputStream();
        this.recordName = name;
    }

    public final void write(int b) {
        this.buffer.write(b);
    }

    public final void close() throws IOException {
        RecordStore recordStore = null;
        try {
            byte[] data = this.buffer.toByteArray();
            // The store is created if it does not exist.
            recordStore = RecordStore.openRecordStore(this.recordName, true);

            // A failed store write reaches the caller as an IOException.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // With one record the count is 1, so record 1 is overwritten.
                recordStore.setRecord(recordStore.getNumRecords(), data, 0, data.length);
            }
        } catch (RecordStoreException emptyEx) {
            throw new IOException(emptyEx.toString());
        } finally {
            try {
                this.buffer.close();
            } catch (IOException ignored) {
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    public static DataOutputStream openOutputStream(String recordName) {
        return new DataOutputStream(new SaveStore(recordName));
    }

    public static DataInputStream openInputStream(String recordName) {
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() == 0) {
                // An empty store gets an empty record, so the next close overwrites it instead of
                // adding a second, and null is returned.
                recordStore.addRecord(null, 0, 0);
            } else {
                byte[] data = recordStore.getRecord(recordStore.getNumRecords());
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        // Null when the store was empty or on any failure.
        return dataInputStream;
    }
}
