package net.ixsaza.pi3.backup;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Contains information about a backup file.
 */
public class BackupInfoModel {
	private static final String TAG_BACKUP = "backup"; 	// all backup files start with 'backup'
	private static final String TAG_MANUAL = "m";		// manual backup file has 'm'
	private static final String TAG_AUTO = "a";			// auto backup file has 'a'
	private static final String EXTENSION = ".zip";		// all backup files end with .zip
	
	private static final int _COMPONENTS = 3;	// total number of components separated by _
	private static final int COMPONENT_TAG = 0; 
	private static final int COMPONENT_DATE_TIME = 1;
	private static final int COMPONENT_SUFFIX = 2;
	
	private static final int _DTS = 6;		// number of date/time parts separated by .
	private static final int DT_YEAR = 0;
	private static final int DT_MONTH = 1;
	private static final int DT_DAY = 2;
	private static final int DT_HOUR = 3;
	private static final int DT_MINUTE = 4;
	private static final int DT_SECOND = 5;
	
	public static final int TYPE_MANUAL			= 0x00;
	public static final int TYPE_AUTO			= 0x01;
	public static final int TYPE_ALL			= 0xff;
	
	public Metadata mDropboxFile = null;	// the backup if loaded from DropBox
	public File mFile;						// the backup if loaded from SD Card
	public long mDate;						// the date of the backup file
	public int mType;						// the type of the backup file (Manual/Automatic)
	
	
	
	public BackupInfoModel (Metadata file, int type) throws Exception {
		mDropboxFile = file;
		String[] components = file.getName().split("_");
		initComponents(components, type);		
	}
	
	public BackupInfoModel (File file, int type) throws Exception {
		mFile = file;
		String[] components = file.getName().split("_");
		initComponents(components, type);		
	}
	
	/**
	 * Tries to extract date and type of the backup from the
	 * file name components.
	 * @param components The file name components.
	 * @param type The desired type of the backup file
	 */
	private void initComponents(String[] components, int type) throws Exception {
		// we check the components  to determine if the
		// backup file name matches.
		if (components.length != _COMPONENTS)
			throw new Exception();
		
		if (!components[COMPONENT_TAG].equals(TAG_BACKUP))
			throw new Exception();
		
		if (components[COMPONENT_SUFFIX].startsWith(TAG_AUTO)) {
			mType = TYPE_AUTO;
		} else {
			mType = TYPE_MANUAL;			
		}
		
		if (type != TYPE_ALL && type != mType)
			throw new Exception();

		String[] dts = components[COMPONENT_DATE_TIME].split("\\.");
		if (dts.length != _DTS)
			throw new Exception();
		
		Time date = new Time();
		
		date.year = Integer.parseInt(dts[DT_YEAR]);
		date.month = Integer.parseInt(dts[DT_MONTH])-1; // months start at 0		
		date.monthDay = Integer.parseInt(dts[DT_DAY]);
		date.hour = Integer.parseInt(dts[DT_HOUR]);
		date.minute = Integer.parseInt(dts[DT_MINUTE]);
		date.second = Integer.parseInt(dts[DT_SECOND]);
		mDate = date.normalize(true);		
	}
	
	public CharSequence getDisplayInfo(Context context, int options) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		
		String s = context.getString(
				mType == TYPE_MANUAL ? R.string.label_backup_manual : R.string.label_backup_automatic);
		result.append(s);
		
		result.append("\n");
		
		int start = result.length();
		
		s = getDisplayDate(context, options);
		result.append(s);
		
		
		// make date/time smaller
		result.setSpan(new RelativeSizeSpan(0.75f), start, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		return result;
	}
	
	public String getDisplayDate(Context context, int options) {
		String dayString = UtilsDate.getDayName(context, UtilsDate.getJulianDay(mDate), options);
		if (TextUtils.isEmpty(dayString)) {
			dayString = UtilsDate.dateToMediumString(context, mDate);
		}
		return dayString + " " + UtilsDate.dateToHoursMinutesStr(context, mDate);		
	}
	
	/**
	 * Builds a list of all backup files found in the specified folder and matching the specified type.
	 */
	public static ArrayList<BackupInfoModel> buildList(String dirPath, int type) {
		File backupDir = new File(dirPath);

		// get all files in the folder starting with 'backup' and ending with '.zip'
    	FilenameFilter filter = new FilenameFilter() {
	    	public boolean accept(File dir, String name) {
	    		if (name.startsWith(TAG_BACKUP) && name.endsWith(EXTENSION))
	    			return true;
	    		else
	    			return false;
	    	}
	    };    	        
		File[] fileList = backupDir.listFiles(filter);
		
		ArrayList<BackupInfoModel> result = new ArrayList<BackupInfoModel>();
		if (null != fileList) {
			BackupInfoModel backupInfo = null;
			for (int i=0; i<fileList.length; i++) {
				try {					
					backupInfo = new BackupInfoModel(fileList[i], type);
				} catch (Exception e) {
					backupInfo = null;
				}
				if (null != backupInfo) {
					result.add(backupInfo);
				}
			} 
		}
		
		return result;
	}
	
	public static ArrayList<BackupInfoModel> buildDropboxList(DbxClientV2 dbapi, int type) {
		ArrayList<BackupInfoModel> backupList = new ArrayList<BackupInfoModel>();
		
		try {
			BackupInfoModel backupInfo = null;
			ListFolderResult listFolder = dbapi.files().listFolder("");
			while (true) {
				for (Metadata entry : listFolder.getEntries()) {
					String name = entry.getName();
					if (name.startsWith(TAG_BACKUP) && name.endsWith(EXTENSION)) {
						try {					
							backupInfo = new BackupInfoModel(entry, type);
						} catch (Exception e) {
							backupInfo = null;
						}
						if (null != backupInfo) {
							backupList.add(backupInfo);
						}
					}
				}

				if (!listFolder.getHasMore()) {
					break;
				}

				listFolder = dbapi.files().listFolderContinue(listFolder.getCursor());						
			}
		}
		catch (Exception e) {
			Log.w("PIA3", "Failed to build list of Dropbox files", e);
		}
		
		return backupList;
	}
	
	public static String generateFileName(long date, int type) {
		Time dt = new Time();
		dt.set(date);

		String[] components = new String[3];
		components[COMPONENT_TAG] = TAG_BACKUP;
		components[COMPONENT_DATE_TIME] = String.format(
				"%04d.%02d.%02d.%02d.%02d.%02d", 
				dt.year, dt.month+1, dt.monthDay, dt.hour, dt.minute, dt.second);
		components[COMPONENT_SUFFIX] = type==TYPE_MANUAL ? TAG_MANUAL : TAG_AUTO;
				
		return String.format("%s_%s_%s%s", 
				components[COMPONENT_TAG], 
				components[COMPONENT_DATE_TIME],
				components[COMPONENT_SUFFIX],
				EXTENSION);
	}
}
