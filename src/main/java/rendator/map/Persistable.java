/*
 * Contract for objects saved as one byte array in a named record store.
 */
package rendator.map;

import java.io.IOException;

import javax.microedition.rms.RecordStoreNotFoundException;

public interface Persistable {
    byte[] serialize() throws IOException;

    void deserialize(byte[] data) throws IOException, RecordStoreNotFoundException;


    String getStoreName();
}
