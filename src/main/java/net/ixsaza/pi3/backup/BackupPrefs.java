package net.ixsaza.pi3.backup;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.ixsaza.pi3.shared.Utils;

/**
 * Handles import/export of shared preferences
 */
public class BackupPrefs {

	/*
	 * Serialization format per entry:
	 * 
	 * {key}\0{type}\0{value}\0
	 */
	public static final byte TYPE_BOOLEAN = 1;
	public static final byte TYPE_FLOAT = 2;
	public static final byte TYPE_INTEGER = 3;
	public static final byte TYPE_LONG = 4;
	public static final byte TYPE_STRING = 5;	
	
	/**
	 * Exports all shared preferences/properties to a temporary file.
	 * @param prefs The shared preferences to export.
	 * @param exportPrefix The name of the file (prefix)
	 * @param excludedKeys Keys that should be excluded or null
	 * @return Returns a temporary file with all shared prefs/props.  
	 */
	public static File exportSharedPrefsToTempFile(
			SharedPreferences prefs, 
			String exportPrefix,
			String[] excludedKeys) {
		File tempFile = null;
		
		Map<String, ?> propsAndValues = prefs.getAll();
		ByteArrayOutputStream outputStream = 
				exportSharedPrefsToStream(prefs, propsAndValues, propsAndValues.keySet(), exportPrefix, excludedKeys);		

    	try {
			// encrypt with AES before writing
	    	byte[] key = Utils.computeSHA256("PLACEHOLDER_PREFS_KEY");
	    	SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS5Padding");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        byte[] iv = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	        						 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv, 0, 16));
	        byte[] encrypted = cipher.doFinal(outputStream.toByteArray());

	        // write encrypted data to temp file
			tempFile = File.createTempFile(exportPrefix, null);
			
			FileOutputStream fos = new FileOutputStream(tempFile);			
			try {
				fos.write(encrypted);
			} finally {
				fos.close();
			}
    	}
    	catch(Exception e) {
    		Log.e("PIA3", "Error on prefs export", e);
    		if (null != tempFile) {
    			tempFile.delete();
    			tempFile = null;
    		}
    	}

		return tempFile;
	}
	
	/**
	 * Exports the specified properties and values to the specified output stream.
	 * @param prefs The shared preferences.
	 * @param propsAndValues The properties and values of the shared preferences.
	 * @param keySet The keys of the properties/values to export.
	 * @param exportPrefix The name of the export file.
	 * @param excludedKeys Keys that should be excluded or null.
	 * @return The exported data as output stream.
	 */	
	public static ByteArrayOutputStream exportSharedPrefsToStream(
			SharedPreferences prefs,
			Map<String, ?> propsAndValues,
			Iterable<String> keySet,
			String exportPrefix,
			String[] excludedKeys) {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();		
		try {
			for (String key : keySet) {
				if (null != excludedKeys && Utils.arrayContains(excludedKeys, key))
					continue;
				Object value = propsAndValues.get(key);
				exportKeyValue(outputStream, key, value);
			}
		} catch (Exception e) {
		}
		
		return outputStream;
	}
	
	/**
	 * Serialize the specified key and value to the specified stream.
	 */				
	private static void exportKeyValue(
			ByteArrayOutputStream stream, 
			String key, 
			Object value) throws Exception {
		
		boolean isSerializable = 
				value instanceof Boolean || 
				value instanceof Float ||
		        value instanceof Integer ||
		        value instanceof Long ||
		        value instanceof String; 
		
		if (!isSerializable) {
			Log.i("PIA3", "Unknown property: " + key);
			return;
		}
		
		stream.write(key.getBytes("UTF8"));
		stream.write(0);
		
        if (value instanceof Boolean) {
        	stream.write(TYPE_BOOLEAN);
        	stream.write(0);
        	stream.write(String.valueOf((Boolean)value).getBytes("UTF8"));
        	stream.write(0);
        } else if (value instanceof Float) {
        	stream.write(TYPE_FLOAT);
        	stream.write(0);
        	stream.write(String.valueOf((Float)value).getBytes("UTF8"));
        	stream.write(0);
        } else if (value instanceof Integer) {
        	stream.write(TYPE_INTEGER);
        	stream.write(0);
        	stream.write(String.valueOf((Integer)value).getBytes("UTF8"));
        	stream.write(0);
        } else if (value instanceof Long) {
        	stream.write(TYPE_LONG);
        	stream.write(0);
        	stream.write(String.valueOf((Long)value).getBytes("UTF8"));
        	stream.write(0);
        } else if (value instanceof String) {
        	stream.write(TYPE_STRING);
        	stream.write(0);
        	stream.write(((String)value).getBytes("UTF8"));
        	stream.write(0);
        }               				
	}

	/**
	 * Imports shared prefs from the specified backup file.
	 * @param prefs The target preferences to import to.
	 * @param backupFile The backup file to import from.
	 * @param encrypted True if file is encrypted, false otherwise.
	 * @return Returns true in case of success, false otherwise.
	 */
	public static boolean importSharedPrefsFromFile(
			SharedPreferences prefs, 
			File backupFile,
			boolean encrypted) {

    	byte[] data = null;
    	try {
    		FileInputStream fis = new FileInputStream(backupFile);
    		try {
    			int dataSize = fis.available();
    			data = new byte[dataSize];
    			fis.read(data);
    		} finally {
    			fis.close();
    		}
    	} catch(Exception e) {
    		Log.e("PIA3", "Error on prefs import", e);
    		return false;
    	}
	
	  	if(encrypted) {
			// decrypt with AES before writing 
	    	 byte[] key = Utils.computeSHA256("PLACEHOLDER_PREFS_KEY");
	    	 SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS5Padding");
	         try {
	        	 Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	 	         byte[] iv = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	 	        		 				  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
	 	         cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
				 data = cipher.doFinal(data, 0, data.length);
	         } catch(Exception e) {
	    		 Log.e("PIA3", "Error on prefs decode", e);
	    		 return false;
	         }
		}

		if(null != data) {
			Utils.IntegerArg offset = new Utils.IntegerArg(0);
			String propKey;
			Integer propType;
			String propVal;
			SharedPreferences.Editor edit = prefs.edit();
			
			while(true) {
				propKey = getString(data, offset);
				if(null == propKey || propKey.length() == 0)
					break;
				
				propType = getByte(data, offset);
				if(null == propType)
					break;
				
				propVal = getString(data, offset);
				if(null == propVal)
					break;

				try {
				switch(propType.intValue()) {
				case TYPE_BOOLEAN:
					edit.putBoolean(propKey, Boolean.parseBoolean(propVal));
					break;
				case TYPE_FLOAT:
					edit.putFloat(propKey, Float.parseFloat(propVal));
					break;
				case TYPE_INTEGER:
					edit.putInt(propKey, Integer.parseInt(propVal));
					break;
				case TYPE_LONG:
					edit.putLong(propKey, Long.parseLong(propVal));
					break;
				case TYPE_STRING:
					edit.putString(propKey, propVal);
					break;
				}
				} catch(NumberFormatException e) {
					Log.e("PIA3", "Error on prefs import", e);
					return false;
				}
			}
			
			edit.commit();
		} else {
			return false;
		}
					
		return true;
	}
	
	private static String getString(byte[] buffer, Utils.IntegerArg offset) {
		if(offset.getValue() >= buffer.length)
			return null;
		
		int start = offset.getValue();
		while(offset.getValue() < buffer.length && buffer[offset.getValue()] != 0)
			offset.inc();
		
		if(offset.getValue() >= buffer.length)
			return null;

		offset.inc(); //skip null byte
		
		String out = null;
		try {
			out = new String(buffer, start, offset.getValue() - start - 1 /*ignore null char*/, "UTF8");
		}
		catch(Exception e) {
		}
		
		return out;
	}
	
	private static Integer getByte(byte[] buffer, Utils.IntegerArg offset) {
		if(offset.getValue() >= buffer.length)
			return null;
		
		Integer out = (int)buffer[offset.getValue()];
		offset.inc();
		offset.inc(); //skip null byte
		return out;
	}
}
