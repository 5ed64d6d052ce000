/*
 * Runs the upgrade check off the main thread: start() launches the service, and each start command
 * spawns a thread that asks WebServiceClient for the newest version and then stops the service for
 * that start id. A message carrying the change log and download address goes to SyncFragment only
 * when two things hold: the server's versionCode is above the installed one, and SyncFragment
 * holds a handler at that moment. Otherwise, or on any failure, nothing is sent.
 */
package cn.solvodor.indroidsync.upgrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.SyncFragment;

import org.json.JSONObject;

/**
 * Asks the upgrade server for the newest app version; a newer one than this app goes to
 * SyncFragment as message 263 with its change log and download address.
 */
public class UpgradeService extends Service {
	private static final String TAG = "UpgradeService";
	private static final int MSG_NEW_VERSION = 263;

	public static void start(Context context) {
		context.startService(new Intent(context, UpgradeService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				checkNewestVersion();
				// stopSelf with this startId ends the service only if no later start has arrived,
				// so overlapping checks each finish on their own thread without cutting another
				// short.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void checkNewestVersion() {
		try {
			JSONObject newest = WebServiceClient.getInstance(this).getNewestVersion();
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Handler handler = SyncFragment.mHandler;
			if (newest.getInt("versionCode") > versionCode && handler != null) {
				Bundle data = new Bundle();
				data.putString("ChangeLog", newest.getString("changeLog"));
				data.putString("DownUrl", newest.getString("url"));
				Message msg = handler.obtainMessage(MSG_NEW_VERSION);
				msg.setData(data);
				msg.sendToTarget();
			}
		} catch (Exception e) {
			Log.w(TAG, "upgrade check failed: " + e);
		}
	}
}
