package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Simple keyvalue store with most configurations, for application use.
 * 
 */
public final class SettingsStore {
	
	private RecordStore store =  null;
	/**
	 * The position in keys fixes the record layout: the key at index i lives in record i + 1. Keys
	 * may only be appended, never reordered.
	 */
	private String[] keys = {"CorpID", "MSISDN", "IMEI", "URL", "TCP_TIMEOUT_RUN_MODE", "UDP_TIMEOUT_RUN_MODE"};
	private static Logger logger =  Logger.getLogger("com.ericsson.emtv.conntool.utils", "SettingsDatabase");
	
	public SettingsStore() {	
		try {
			store =  RecordStore.openRecordStore("settings", true);	
			} 
		catch (RecordStoreException e) {
			e.printStackTrace();
			}
		initDatabase();
		}
	
	/**
	 * Adds a record with an empty value for every key that the store
	 * does not hold yet.
	 */
	private void initDatabase() {
		
		if (store == null) {
			return;
			}
		
		int numberOfRecord = 0;	
		try {
			numberOfRecord = store.getNumRecords();
			} 
		catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return;
			}
		
		// Creates records only for keys beyond the current record count. Keys appended later get a
		// record on the next start, and existing values are kept. This relies on record ids
		// starting at 1 with no gaps.
		for (int i = numberOfRecord; i < keys.length; i++) {
			byte[] byteArray = toBytes(keys[i], "");			
			try {
				store.addRecord(byteArray, 0, byteArray.length);
				} 
			catch (RecordStoreException e) {
				logger.error("initDatabase failed" +  e);
				e.printStackTrace();
				}
			}	
		}

	/**
	 * Serializes a key and its value into one record.
	 */
	private static byte[] toBytes(String key, String value) {		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(bos);
        try {
        	outputStream.writeUTF(key);
        	outputStream.writeUTF(value);
        	} 
        catch (IOException e) {
        	logger.error("toByteArray failed" +  e);
        	e.printStackTrace();
        	}						
		return bos.toByteArray();
		}
	
	/**
	 * Save value to the unique array position of index. Index is 0- numbered.
	 * 
	 * @param index Array position.
	 * @param value Value need to be saved.
	 */
	public final void saveValue(int index, String value) {		
		// Record ids are 1-based: index 0 maps to record 1, "CorpID".
		index =  index + 1;
		byte[] byteArray = toBytes(keys[index - 1], value);
        try {
        	System.out.println("SAVE VALUE " + value + " id " + index);
        	store.setRecord(index, byteArray, 0, byteArray.length);
        	}
        catch (RecordStoreException e2) {
        	logger.error("updateValue failed" +  e2);
        	e2.printStackTrace();
        	}
		}
	
	/**
	 * Get value from the unique array position of index. Index is 0- numbered.
	 * 
	 * @param index Key (array) in database.
	 * @return The saved value. Null if record not found.
	 */
	public final String getValue(int index) {
		index =  index + 1;
		DataInputStream input = null;
		String key=null, value=null;
		try {
		byte[] db = store.getRecord(index);
        ByteArrayInputStream bin = new ByteArrayInputStream(db);
        input = new DataInputStream(bin);        
        try {
        		key = input.readUTF();  
        		value = input.readUTF();
        		logger.trace(key + "=" + value);
        	} catch (EOFException e) {
        		logger.error("logger getvalue failed " + e);
        		e.printStackTrace();
        	} 
        } catch (RecordStoreException e) {
        	logger.error("logger getvalue failed " + e); 	
        	e.printStackTrace();
        } catch (IOException e) {
        	logger.error("logger getvalue failed " + e);
			e.printStackTrace();
		}
		
        System.out.println("Value is " + value);
		return value;
		}
	
	/**
	 * Check if storage contains value.
	 * 
	 * @param id
	 * @return True if value exist, false if value is no set. 
	 */
	public final boolean hasValue(int id) {
		// An empty string means unset. A null returned by a failed read counts as set.
		if (!"".equals(getValue(id))) {
			return true;
			}
		return false;
		}
	}
