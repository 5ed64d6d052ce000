/*
 * A process-wide singleton holding the watch's model, its current version and the server's version
 * list. getModelR and getCurrentVersionR ask the watch through the DEVICE module and must run
 * before sync, because sync sends the model. sync replaces the list, which
 * getVersionListBaseCurrent and getUpdateInfoTo read under its lock.
 */
package cn.solvodor.indroidsync.updater;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;
import cn.solvodor.indroidsync.devicemanager.IDeviceRemoteService;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's system version: model and version read from the watch over the sync link, and the
 * OTA versions of that model from the update server.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private static final int KEY_MODEL = 1;
	private static final int KEY_VERSION = 2;
	/**
	 * Marks a value the watch did not return; the model and version also hold it before they are
	 * read.
	 */
	private static final String UNKNOWN = "unknown";

	private static UpdateManager sInstance = null;

	private final Context mContext;
	/**
	 * Written on a background thread and read on the main thread; volatile makes each write
	 * visible there.
	 */
	private volatile String mModel = UNKNOWN;
	private volatile String mCurrentVersion = UNKNOWN;
	/** The model's versions as the server lists them, oldest first. */
	private final ArrayList<UpdateInfo> mVersions = new ArrayList<UpdateInfo>();

	public static class UpdateInfo {
		public String version;
		public String description;
	}

	private UpdateManager(Context context) {
		// Keeps only the application context, so the singleton never holds the caller's activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized UpdateManager getInstance(Context context) {
		if (sInstance == null) {
			// The first caller's context is the one kept; later contexts are ignored.
			sInstance = new UpdateManager(context);
		}
		return sInstance;
	}

	/** Asks the watch; blocks, so call it off the main thread. */
	public String getModelR() {
		mModel = requestDevice(KEY_MODEL);
		return mModel;
	}

	/** Asks the watch; blocks, so call it off the main thread. */
	public String getCurrentVersionR() {
		mCurrentVersion = requestDevice(KEY_VERSION);
		return mCurrentVersion;
	}

	private String requestDevice(int key) {
		IDeviceRemoteService service = new DeviceRemoteServiceProxy(DefaultSyncManager.getDefault()
				.getModule("DEVICE").getRemoteService(IDeviceRemoteService.DESCRIPTOR));
		String value = service.request(key, null);
		// A watch that cannot be reached yields UNKNOWN, never null.
		return value != null ? value : UNKNOWN;
	}

	public String getCurrentVersion() {
		return mCurrentVersion;
	}

	/**
	 * Fetches the model's version list in place of the old one; the callback goes out with arg1
	 * 1 when the list was read, 0 otherwise. Call it on a thread with a looper.
	 */
	public void sync(final Message callback) {
		synchronized (mVersions) {
			// Cleared first, so while the request runs the list reads as empty, and it stays empty
			// on any failure.
			mVersions.clear();
		}
		RequestParams params = new RequestParams();
		params.put("model", mModel);
		String url = mContext.getString(R.string.vendor_server_url) + "/ota/versions";
		ZWatchRestClient.newClient().get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					// A missing "versions" array, or a missing field in any entry, throws
					// JSONException, so none of a partly bad answer is kept.
					JSONArray array = new JSONObject(content).getJSONArray("versions");
					ArrayList<UpdateInfo> versions = new ArrayList<UpdateInfo>();
					for (int i = 0; i < array.length(); i++) {
						UpdateInfo info = new UpdateInfo();
						info.version = array.getJSONObject(i).getString("version");
						info.description = array.getJSONObject(i).getString("description");
						versions.add(info);
					}
					// The new list is built apart and swapped in under the lock, so readers never
					// see a half-filled list.
					synchronized (mVersions) {
						mVersions.clear();
						mVersions.addAll(versions);
					}
					callback.arg1 = 1;
				} catch (JSONException e) {
					Log.w(TAG, "bad version list: " + e);
					callback.arg1 = 0;
				}
				// Each path sends the callback exactly once.
				callback.sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				Log.w(TAG, "version list failed: " + error);
				callback.arg1 = 0;
				callback.sendToTarget();
			}
		});
	}

	/**
	 * The current version and the ones after it; empty when the list does not hold the current
	 * version.
	 */
	public List<String> getVersionListBaseCurrent() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (mVersions) {
			for (UpdateInfo info : mVersions) {
				// Once the current version is found the list is non-empty, so every later entry is
				// added; for a, b, c, d with current b, the result is b, c, d.
				if (!list.isEmpty() || info.version.equals(mCurrentVersion)) {
					list.add(info.version);
				}
			}
		}
		return list;
	}

	public UpdateInfo getUpdateInfoTo(String version) {
		synchronized (mVersions) {
			for (UpdateInfo info : mVersions) {
				if (info.version.equals(version)) {
					// The first entry with that version wins; null is returned when none matches.
					return info;
				}
			}
		}
		return null;
	}
}
