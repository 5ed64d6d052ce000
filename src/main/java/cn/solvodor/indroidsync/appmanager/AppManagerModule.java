/*
 * Manages apps on a paired watch from the phone side: it sends retrieve, install and uninstall
 * requests through the DefaultSyncManager and turns the replies into local state and broadcasts.
 * AppManagerTransaction parses incoming data and calls back onAppListRetrieved, onAppInstalled and
 * onAppUninstalled, which store the list in AppList or send the local
 * "cn.solvodor.indroidsync.UpdateAppList" broadcast with RESPONSE, PACKAGE_NAME and a result flag.
 * onCreate has to run before requestRetrieveAppList and the callbacks, because it sets the
 * context, the transaction and the icon size they use. APK installs go over the file channel, and
 * only failed sends come back, through mOnApkFileSended.
 */
package cn.solvodor.indroidsync.appmanager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Module;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;
import cn.solvodor.indroidsync.data.CmdProjo;
import cn.solvodor.indroidsync.data.Projo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppManagerModule extends Module {
	private final static String TAG = "AppManager.Module";

	// Command List
	public static final byte CMD_RETRIEVE_APP_LIST = 1;
	public static final byte CMD_INSTALL_APP = 2;
	public static final byte CMD_UNINSTALL_APP = 3;

	/**
	 * These are keys of the UpdateAppList broadcast: RESPONSE names which result the intent
	 * carries, and that same constant is then the key of its boolean result.
	 */
	public static final String RESPONSE = "Response";
	public static final String RESPONSE_UNINSTALL_APP = "ResponseUninstallApp";
	public static final String RESPONSE_INSTALL_APP = "ResponseInstallApp";
	public static final String RESPONSE_SEND_APP = "ResponseSendApp";

	/**
	 * The transaction compares this value with the control feature of an incoming ProjoList to
	 * decide whether it goes to handleAppList; the keys below name fields in requests and replies.
	 */
	public static final String FEATURE_APP_LIST = "AppList";
	public static final String PACKAGE_NAME = "PackageName";
	public static final String APP_ICON_SIZE = "AppIconSize";
	public static final String APK_FILE = "ApkFile";

	/**
	 * Created lazily by getModule and then shared by every caller.
	 */
	private static AppManagerModule sModule;

	/**
	 * These applications on watch which be filtered when add to AppList
	 */
	private static final String[] APP_FILTER_BLACKLIST = new String[] {
			"cn.solvodor.indroidsync", };

	/**
	 * These applications on can't be uninstall on watch
	 */
	private static final String[] APP_UNINSTALL_WHITELIST = new String[] {
			"cn.yunzhisheng.assistant.smartdevices",
			"com.tencent.mm",
	};

	/**
	 * Built once in onCreate and returned by createTransaction, so every incoming reply reaches a
	 * handler bound to this module.
	 */
	private AppManagerTransaction mTransaction;
	private Context mContext;
	private AppList mAppList;
	/**
	 * Pixel size of R.dimen.app_icon_size, sent as APP_ICON_SIZE with each list request.
	 */
	private int mRequestAppIconSize;
	/**
	 * Set in onCreate when there is no locked address, so the first connect after that fetches the
	 * list.
	 */
	private boolean mNeedToRetrieveAppList;

	public static AppManagerModule getModule() {
		if (sModule == null)
			sModule = new AppManagerModule();
		return sModule;
	}

	private AppManagerModule() {
		super(TAG);
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
		Log.i(TAG, "onCreate!!");
		mContext = context;
		mTransaction = new AppManagerTransaction(this);
		mAppList = AppList.getList();
		mRequestAppIconSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.app_icon_size);
		String address = DefaultSyncManager.getDefault().getLockedAddress();
		// An empty address counts the same as a missing one.
		if (address == null || "".equals(address)) {
			Log.d(TAG, "Flag To Retrieve AppList!!");
			mNeedToRetrieveAppList = true;
		}
	}

	@Override
	protected void onConnectivityStateChange(boolean connected) {
		super.onConnectivityStateChange(connected);
		Log.d(TAG, "Connectivity State Changed : " + connected);
		// The flag is cleared after the request, so the list is requested only once per onCreate,
		// on the first connect.
		if (mNeedToRetrieveAppList && connected) {
			Log.d(TAG, "Need To Retrieve AppList!!");
			requestRetrieveAppList();
			mNeedToRetrieveAppList = false;
		}
	}

	@Override
	protected Transaction createTransaction() {
		return mTransaction;
	}

	@Override
	public DefaultSyncManager.OnFileChannelCallBack getFileChannelCallBack() {
		return mOnApkFileSended;
	}

	/**
	 * The reply to this request arrives as a ProjoList with the AppList feature and is parsed by
	 * the transaction.
	 */
	public void requestRetrieveAppList() {
		Log.d(TAG, "Request Retrieve App List!!");
		CmdProjo cmdProjo = new CmdProjo(CMD_RETRIEVE_APP_LIST);
		cmdProjo.put(APP_ICON_SIZE, mRequestAppIconSize);
		send(cmdProjo);
	}

	/**
	 * Uninstall package name app
	 * 
	 * @param pkg package name of the app on watch
	 */
	public void requestUninstallApp(String pkg) {
		Log.d(TAG, "Request Uninstall App : " + pkg);
		CmdProjo cmdProjo = new CmdProjo(CMD_UNINSTALL_APP);
		cmdProjo.put(PACKAGE_NAME, pkg);
		send(cmdProjo);
	}

	/**
	 * Uninstall apps on watch
	 * 
	 * @param packagesName package names of the apps on watch
	 */
	public void requestUninstallApps(String[] packagesName) {
		Log.d(TAG, "Request Uninstall Apps : " + Arrays.toString(packagesName));
		CmdProjo cmdProjo = new CmdProjo(CMD_UNINSTALL_APP);
		// Here the PACKAGE_NAME value is the whole array, while requestUninstallApp puts a single
		// String under the same key.
		cmdProjo.put(PACKAGE_NAME, packagesName);
		send(cmdProjo);
	}

	/**
	 * Send apk file to watch for installing
	 * 
	 * @param apkFile apk file to send
	 */
	public void requestInstallApp(File apkFile) {
		Log.d(TAG, "Request Install App : " + apkFile.getAbsolutePath());
		sendFile(apkFile);
	}

	/**
	 * Handle AppList retrieved event which means to store apps in local and
	 * update UI
	 * 
	 * @param apps apps retrieved from watch
	 */
	public void onAppListRetrieved(List<LocalAppInfo> apps) {
		List<LocalAppInfo> previousAppList = mAppList.getAllLocalApps();
		List<LocalAppInfo> filteredAppList = new ArrayList<LocalAppInfo>();
		synchronized (previousAppList) {
			// The label lets a blacklisted app skip the merge loop and go straight to the next
			// retrieved app.
			nextApp:
			for (LocalAppInfo app : apps) {
				// filter apps by specific package list
				for (String filterPackageName : APP_FILTER_BLACKLIST) {
					if (app.getWatchPackageName()
							.equals(filterPackageName)) {
						Log.d(TAG, "Filter App : " + app.getName());
						// The app is only collected here, because removing it from apps during the
						// for-each would break the iteration; removal happens after the loop.
						filteredAppList.add(app);
						continue nextApp;
					}
				}
				// retain data from previous app list
				if (previousAppList != null && previousAppList.size() > 0) {
					// Entries are matched by watch package name and the phone-side fields are
					// copied; if several match, the last one wins. For example, a freshly parsed
					// app carries no rating or state, so it gets back the ones stored before.
					for (LocalAppInfo lastApp : previousAppList) {
						if (lastApp.getWatchPackageName().equals(
								app.getWatchPackageName())) {
							app.setPhonePackageName(lastApp
									.getPhonePackageName());
							app.setPhoneVersionCode(lastApp
									.getPhoneVersionCode());
							app.setRating(lastApp.getRating());
							app.setState(lastApp.getState());
						}
					}
				}
			}
		}
		// Example: a reply of three apps in which one is cn.solvodor.indroidsync leaves two to
		// store.
		apps.removeAll(filteredAppList);

		// store apps in local
		mAppList.clearLocalApps();
		mAppList.addLocalApps(apps);

		// update app list ui
		Intent intent = new Intent("cn.solvodor.indroidsync.UpdateAppList");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Handle apk file sended complete event
	 * 
	 * @param pkg package name of the sent apk
	 */
	public void onApkFileSendComplete(String pkg, boolean result) {
		// Only a failure is broadcast; a successful send is just logged.
		if (result) {
			Log.d(TAG, "Send App : '" + pkg + "' Completed!!");
		} else {
			Log.w(TAG, "Send App : '" + pkg + "' Failed!!");
			Intent intent = new Intent("cn.solvodor.indroidsync.UpdateAppList");
			intent.putExtra(RESPONSE, RESPONSE_SEND_APP);
			intent.putExtra(PACKAGE_NAME, pkg);
			intent.putExtra(RESPONSE_SEND_APP, result);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	public void onAppInstalled(String pkg, boolean result) {
		Log.d(TAG, "Package : " + pkg + " Installed : " + result);
		Intent intent = new Intent("cn.solvodor.indroidsync.UpdateAppList");
		intent.putExtra(RESPONSE, RESPONSE_INSTALL_APP);
		intent.putExtra(PACKAGE_NAME, pkg);
		intent.putExtra(RESPONSE_INSTALL_APP, result);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void onAppUninstalled(String pkg, boolean result) {
		Log.d(TAG, "Package : " + pkg + " Uninstalled : " + result);
		Intent intent = new Intent("cn.solvodor.indroidsync.UpdateAppList");
		intent.putExtra(RESPONSE, RESPONSE_UNINSTALL_APP);
		intent.putExtra(PACKAGE_NAME, pkg);
		intent.putExtra(RESPONSE_UNINSTALL_APP, result);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/* Reports apk file send failures. */
	private DefaultSyncManager.OnFileChannelCallBack mOnApkFileSended = new DefaultSyncManager.OnFileChannelCallBack() {

		@Override
		public void onRetrieveComplete(String name, boolean complete) {
		}

		@Override
		public void onSendComplete(String name, boolean complete) {
			if (complete) {
				Log.d(TAG, "Send File : '" + name + "' Completed!!");
			} else {
				Log.w(TAG, "Send File : '" + name + "' Failed!!");
				String pkgName = AppStoreUtils.retrieveApkFilePackageName(
						mContext, name);
				if (pkgName != null) {
					onApkFileSendComplete(pkgName, false);
				}
			}
		}

		@Override
		public void onProgressChanged(String name, int progress) {
		}
	};

	/* Default SyncManager request */
	public static void send(Projo projo) {
		DefaultSyncManager sm = DefaultSyncManager.getDefault();
		// Each request gets a new Config named with this module's TAG.
		Config config = new Config(TAG);
		sm.request(config, projo);
	}

	public static void send(ArrayList<Projo> projos) {
		DefaultSyncManager sm = DefaultSyncManager.getDefault();
		Config config = new Config(TAG);
		sm.request(config, projos);
	}

	public static void sendFile(File file) {
		Log.d(TAG, "Send File : " + file);
		DefaultSyncManager sm = DefaultSyncManager.getDefault();

		// If the file is missing, only the stack trace is printed and nothing is sent; exceptions
		// from the send are caught the same way, so callers never see an error.
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (is != null) {
			try {
				sm.sendFile(TAG, file.getName(), (int) file.length(), is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
