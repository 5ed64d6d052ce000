/*
 * Logging helpers writing under one tag; while LOG is false, neither method writes anything.
 */
package cn.solvodor.indroidsync.devicemanager;

import android.util.Log;

public class klilog {
	private final static String TAG = "sync-device";
	private final static boolean LOG = false;
	
	public static void i(String message) {
		if (LOG) {
			Log.d(TAG, message);
		}
	}
	public static void e(String message) {
		if (LOG) {
			Log.e(TAG, message);
		}
	}	
}
