/*
 * Stores one object's settings as a single record in an RMS record store named by that object.
 * saveParams empties the store and then adds the bytes from serialize. loadParams reads the first
 * enumerated record and hands it to deserialize. Both methods return true on success and false
 * after logging a caught failure, and both close the store again in finally.
 */
package rendator.map;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Читает/пишет настройки через RMS.
 * 
 *
 */
public final class StoreUtil {
    
    /**
     * Сохраняет настройки пользователя, используя интерфейс {Persistable}.
     *
     * @param persistable Map settings
     * 
     * @return True, если параметры сохранены, иначе - False
     */
    public static boolean saveParams(Persistable persistable) {
        // The store is created if it is absent. Every existing record is deleted before the new
        // one is added, so after a successful save the store holds exactly one record, the one
        // loadParams reads.
        RecordStore store = null;

        try {
            // Открываем хранилище записей
            store = RecordStore.openRecordStore(persistable.getStoreName(), true);

            // Очищаем хранилище
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            // numRecords is read once before any deletion, so the loop runs once for each record
            // present at the start.
            for (int i = 0, numRecords = re.numRecords(); i < numRecords; i++) {
                store.deleteRecord(re.nextRecordId());
            }

            // Получаем сериализованные параметры карты
            byte[] bytesToStore = persistable.serialize();

            // Сохраняем в хранилище
            store.addRecord(bytesToStore, 0, bytesToStore.length);

            // Закрываем хранилище записей
            store.closeRecordStore();
            
            // The store was already closed a few lines above, so on this path the close in finally
            // reaches the not-open branch and only prints a message.
            return true;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (RecordStoreNotOpenException rsnoEx) {
        	rsnoEx.printStackTrace();
        	System.out.println("Problems occured while saving map parameters");
        } catch (RecordStoreException rsEx) {
        	rsEx.printStackTrace();
        	System.out.println("Problems occured while saving map parameters");
        } catch (Exception e) {
        	// Any other exception from the try block, checked or unchecked, is logged here, so a
        	// failure of any kind ends in false instead of propagating.
        	e.printStackTrace();
        	System.out.println("Unknown problems occured while saving map parameters");
		}finally {
            try {
                // Закрываем хранилище записей
                if (store != null) {
                    // store stays null when openRecordStore itself failed, so there is nothing to
                    // close.
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException rsnoEx) {
                System.out.println("Record store has been already closed");
            } catch (RecordStoreException rsEx) {
                rsEx.printStackTrace();
            }
        }
        
        // Reached after every caught failure.
        return false;
    }

    /**
     * Читать параметры, используя интерфейс {@code Persistable}.
     * 
     * @return True, если параметры загружены успешно, иначе - False.
     */
    public static boolean loadParams(Persistable persistable) {
        RecordStore store = null;

        try {
            // Opening with create set to true means a missing store is created empty rather than
            // reported. On an empty store nextRecord throws InvalidRecordIDException, a
            // RecordStoreException, so a first run ends in false.
            store = RecordStore.openRecordStore(persistable.getStoreName(), true);
            
            // Читаем параметры из хранилища
            RecordEnumeration re  = store.enumerateRecords(null, null, false);

            // Считываем настройки в параметры
            byte[] buf = re.nextRecord();
            
            // With keepUpdated false only the first record is read; saveParams keeps the store at
            // one record.
            persistable.deserialize(buf);

            // Закрываем хранилище записей
            store.closeRecordStore();

            return true;
            
        } catch (RecordStoreNotFoundException nfEx) {
            // Reached when deserialize signals missing data this way, as UpdateCanvas does for
            // null bytes.
            nfEx.printStackTrace();
            System.out.println("Required record not found");
        } catch (RecordStoreException rsEx) {
            rsEx.printStackTrace();
            System.out.println("Problem occured while getting map parameters");
        } catch (IOException e) {
        	// IOException from deserialize ends here. Unchecked exceptions are not caught, so they
        	// leave the method after the finally block runs.
        	e.printStackTrace();
		} finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException rsnoEx) {
                System.out.println("Record store has been already closed");
            } catch (RecordStoreException rsEx) {
                rsEx.printStackTrace();
            }
        }
        
        return false;
    }

}
