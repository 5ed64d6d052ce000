/*
 * Keeps a once-a-day gate for upgrade checks in private shared preferences, and downloads a new
 * apk before handing it to the system installer. isNeedCheck and updateCheckState share one
 * timestamp key: callers test the gate, then record the check so the next one waits 24 hours. The
 * download runs asynchronously. On success it opens the package installer on the saved file; on
 * failure it deletes the partial file and shows a toast.
 */
package cn.solvodor.indroidsync.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

/**
 * When to ask for a new app version, and the download and install of the new apk.
 */
public class UpgradeUtil {
	private static final String TAG = "UpgradeUtil";
	private static final String PREFS = "upgrade";
	private static final String KEY_LAST_CHECK_TIME = "last_check_time";
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000;

	/** True when no check was recorded in the last 24 hours. */
	public static boolean isNeedCheck(Context context) {
		long lastCheckTime = prefs(context).getLong(KEY_LAST_CHECK_TIME, -1);
		// -1 marks that no check was ever recorded. Example: a check recorded at 1,000 ms is due
		// again once the clock reads 86,401,000 ms, since the interval is 86,400,000 ms.
		return lastCheckTime == -1 || System.currentTimeMillis() - lastCheckTime >= CHECK_INTERVAL;
	}

	/** Records a check now, so the next one is due in 24 hours. */
	public static void updateCheckState(Context context) {
		prefs(context).edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * Downloads the apk to <external storage>/ZWatch/download and then opens the installer on it.
	 * Call it on a thread with a looper.
	 */
	public static void downloadApkFile(final Context context, String url) {
		File dir = new File(Environment.getExternalStorageDirectory(), "ZWatch/download");
		dir.mkdirs();
		// The file is named after the last path segment of the URL, so two URLs ending in the same
		// name share one file in this folder.
		File apk = new File(dir, Uri.parse(url).getLastPathSegment());
		ZWatchRestClient.newClient().get(url, new FileAsyncHttpResponseHandler(apk) {
			@Override
			public void onSuccess(int statusCode, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that is not an
				// activity, such as a service or the application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, File file) {
				Log.w(TAG, "apk download failed: " + error);
				file.delete();
				Toast.makeText(context, R.string.upgrade_download_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
