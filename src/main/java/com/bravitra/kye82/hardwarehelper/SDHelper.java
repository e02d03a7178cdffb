/*
 * Reports the state and free space of the primary external storage through static helpers:
 * getSDPath and hasStorage read the storage state, getSDFreeSpace measures free bytes only when
 * hasStorage passes, and the three unit helpers divide that byte count.
 */
package com.bravitra.kye82.hardwarehelper;

import android.os.Environment;
import android.os.StatFs;

public class SDHelper {
	
	public static String getSDPath(){
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);  
		String sdPath = null;
		if (sdCardExist) { 
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return sdPath;
	}
	
	/**
	 * Mounted storage always passes; read-only storage passes only when write access is not
	 * required, and every other state fails.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
	    String state = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	        return true;
	    } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	        return true;
	    }
	    return false;
	}
	
	public static long getSDFreeSpace(boolean requireWriteAccess) {
		long result = 0;
		if (hasStorage(requireWriteAccess)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The block count is cast to long before multiplying, so 1,000,000 blocks of 4096
			// bytes give 4,096,000,000 rather than overflowing int.
			@SuppressWarnings("deprecation")
			long sdAvailSize = (long)stat.getAvailableBlocks() * stat.getBlockSize();
			result = sdAvailSize;
		}

		return result;
	}

	public static double getSDFreeSpaceByGiga(boolean requireWriteAccess) {
		// Returns 0.0 when storage is unavailable; 3,221,225,472 bytes give 3.0.
		return getSDFreeSpace(requireWriteAccess) / (double) (1L << 30);
	}

	public static double getSDFreeSpaceByMega(boolean requireWriteAccess) {
		return getSDFreeSpace(requireWriteAccess) / (double) (1L << 20);
	}

	public static double getSDFreeSpaceByKilo(boolean requireWriteAccess) {
		return getSDFreeSpace(requireWriteAccess) / (double) (1L << 10);
	}

}
