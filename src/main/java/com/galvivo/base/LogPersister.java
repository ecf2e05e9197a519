/*
 * Stores JSON log records as separate files in a directory under the app's private files area.
 * Each file can be AES-encrypted with a key hashed from its file name. Names come from
 * generateLogFileName, so sorting names puts records in time order. getSavedLogFileList returns
 * the lowest names first, and clearLogFile removes the lowest names beyond a cap. logPath is
 * joined to file names by plain string concatenation, so it must end with a separator.
 */
package com.galvivo.base;

import android.content.Context;
import android.text.format.Time;

import com.galvivo.Configuration;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class LogPersister {

	public String logPath;
	/**
	 * Suffix added to the millisecond stamp so that names made within the same millisecond differ.
	 */
	private volatile int tickCounter = 0;
	
	public LogPersister(String logPath) {
		super();
		
		this.logPath = logPath;
		
		Context context = Configuration.getContext();
		
		File dir = new File(context.getFilesDir(), logPath);
		// Creates the whole directory chain once, so later reads and writes can assume the
		// directory is there.
		if(dir.exists() == false) {
			dir.mkdirs();
		}
		
		tickCounter = 0;
	}
	
	public synchronized String generateLogFileName() {
		Time now = new Time();
		now.setToNow();
		long nowInMillisec = now.toMillis(false);
		
		// Increments before use and wraps after 99, giving 1 to 99 and then 0. For example, millis
		// 1234 with counter 7 gives "12347".
		tickCounter++;
		if(tickCounter > 99) {
			tickCounter = 0;
		}
		
		String strFileName = "" + nowInMillisec + tickCounter;
		return strFileName;
	}
	
	// Save Log
	public String[] getSavedLogFileList(int maxCount) {
		
		Context context = Configuration.getContext();
		
		File dir = new File(context.getFilesDir(), logPath);
		if(dir.exists() == false) {
			return new String[0];	// empty
		}
		
		// get file names & sort (sort with filename, filename : timestamp)
		String [] fileNameArray = dir.list();
		// list() returns null when the directory cannot be read; that case is reported as an empty
		// list.
		if(fileNameArray == null) {
			return new String[0];	// empty
		}
		else {
			Arrays.sort(fileNameArray);
			// Keeps the first maxCount names in sorted order. maxCount must not be negative, or
			// copyOf throws.
			if(fileNameArray.length > maxCount) {
				fileNameArray = Arrays.copyOf(fileNameArray, maxCount);
			}
		}
		
		if(fileNameArray == null) {
			fileNameArray = new String[0];	// empty
		}
		
		return fileNameArray;
	}
	
	public JSONObject loadLogFile(String strFileName, Boolean bCrypto) {
		
		// 파일 명 생성
		String strFilePullPath = logPath + strFileName;	// path/filename
		
		// read log file
		Context context = Configuration.getContext();
		
		// Returns null for a missing file, an empty read, a failed decryption or any exception,
		// including text that is not valid JSON.
		if(Resource.isExistFile(context, strFilePullPath) == false) {
			return null;
		}
		
		try {
			File file = new File(context.getFilesDir(), strFilePullPath);
			String strContent = Resource.readFile(file);
			if(strContent == null) {
				return null;
			}
			
			if(bCrypto) {
				// The key comes from the name alone, so a file must be loaded under the same name
				// it was saved with.
				String strKey = Crypto.createHash(Crypto.CryptoHashType.MD5, strFileName.getBytes());
				strContent = Crypto.decryptAES(Crypto.CryptoHashType.MD5, strKey, strContent);
				if(strContent == null) {
					return null;
				}
			}
			
			JSONObject jsonLogData = new JSONObject(strContent);
			
			return jsonLogData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public boolean saveLogFile(String fileName, JSONObject jsonLogData, Boolean bCrypto) {
		Context context = Configuration.getContext();
		boolean bSuccess = false;
		
		// 파일 명 생성
		String strFilePath = logPath + fileName;	// path/filename
		
		try {
			String strContent = jsonLogData.toString();
			if(bCrypto) {
				String strKey = Crypto.createHash(Crypto.CryptoHashType.MD5, fileName.getBytes());
				strContent = Crypto.encryptAES(Crypto.CryptoHashType.MD5, strKey, strContent);
			}
			
			File file = new File(context.getFilesDir(), strFilePath);
			// The result is whatever writeFile reports; any exception before that leaves it false.
			bSuccess = Resource.writeFile(file, strContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	

	public boolean deleteLogFile(String fileName) {
		
		Context context = Configuration.getContext();
		boolean bSuccess = false;
		
		// 파일 명 생성
		String strFileName = logPath + fileName;	// path/filename
		
		// A file that does not exist counts as a failed delete.
		if(Resource.isExistFile(context, strFileName) == false) {
			return false;
		}
		
		File file = new File(context.getFilesDir(), strFileName);
		bSuccess = file.delete();
		
		return bSuccess;
	}
	

	
	// 가장 오래된 로그를 삭제하는 기능
	public void clearLogFile(int maxCount) {
		Context context = Configuration.getContext();
		
		File dir = new File(context.getFilesDir(), logPath);
		if(dir.exists() == false) {
			return;
		}
		
		// get file names & sort (sort with filename, filename : timestamp)
		String [] fileNameArray = dir.list();
		if(fileNameArray != null) {
			Arrays.sort(fileNameArray);
		}
		else {
			return;
		}

		// delete files - max count 이하이면 삭제하지 않음.
		if(fileNameArray.length <= maxCount) {
			return;
		}
		
		// For example, 12 files with maxCount 10 deletes the 2 lowest names and keeps the 10
		// highest.
		int deleteCount = fileNameArray.length - maxCount;
		String [] deleteFileNameArray = Arrays.copyOf(fileNameArray, deleteCount);
		
		for (String deleteFileName : deleteFileNameArray) {
			// Each deletion goes through deleteLogFile, and a failed delete is ignored.
			deleteLogFile(deleteFileName);
		}
	}
}
