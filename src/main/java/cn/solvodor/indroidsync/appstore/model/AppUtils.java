/*
 * Wraps platform package tasks: reading an apk archive's package data, checking it against an
 * expected package and version, and launching the system install and uninstall screens on the
 * phone. Watch installs are passed to AppManagerModule instead. convertSize formats byte counts
 * for display.
 */
package cn.solvodor.indroidsync.appstore.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.solvodor.indroidsync.appmanager.AppManagerModule;

import java.io.File;

public final class AppUtils {
	private static final String TAG = "AppManager.AppUtils";
	
	public static PackageInfo retrieveApkInfo(Context context, String apkPath) 
	{ 
		PackageManager pm = context.getPackageManager(); 
		return pm.getPackageArchiveInfo(apkPath, 0); 
	} 

	/**
	 * Returns true only when the archive parses and both the package name and the version code
	 * match; a parse failure logs a warning and returns false.
	 */
	public static boolean verifyApk(Context context, String apkPath, String packageName, int versionCode){
		boolean verified = false;
		PackageInfo info = retrieveApkInfo(context, apkPath);
		if(info != null){
			if(info.packageName.equals(packageName) && info.versionCode == versionCode){
				verified = true;
			}
		}
		else{
			Log.w(TAG, "Unable to parse apk : "+apkPath);
		}
		
		return verified;
	}
	
	public static void promptInstallApk(Context context, String apkPath){
		Log.i(TAG, "Install Phone Apk : "+apkPath);
		Intent installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType( 
                Uri.parse("file://"+apkPath), "application/vnd.android.package-archive");
		context.startActivity(installIntent);
	}
	
	public static void promptUninstallApk(Context context, String packageName){
		Log.i(TAG, "Uninstall Phone Apk : "+packageName);
		try {
			// Looks the package up first; if it is not installed, NameNotFoundException skips the
			// uninstall screen and only prints the trace.
			context.getPackageManager().getPackageInfo(packageName, 0);
			Uri packageUri = Uri.parse("package:" + packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			context.startActivity(uninstallIntent);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void watchInstallApk(String apkPath){
		Log.i(TAG, "Install Watch Apk : "+apkPath);
		AppManagerModule.getModule().requestInstallApp(new File(apkPath));
	}

	/**
	 * Divides by 1024 only while the value exceeds 1024, and truncates the result: 1536 gives 1KB,
	 * 5000000 gives 4.7MB, and exactly 1024 stays 1024.0B.
	 */
	public static String convertSize(long size) {
		float value = size;
		String unit = "B";
		if (size > 1024) {
			value = size / 1024f;
			unit = "KB";
			if (value > 1024) {
				value = value / 1024f;
				unit = "MB";
				if (value > 1024) {
					value = value / 1024f;
					unit = "GB";
					return "" + (int) (value * 100) / 100f + unit;
				}
				return "" + (int) (value * 10) / 10f + unit;
			}
			return "" + (int) value + unit;
		}
		return "" + value + unit;
	}
}
