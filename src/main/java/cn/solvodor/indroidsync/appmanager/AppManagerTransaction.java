/*
 * Parses the data that the sync channel delivers to AppManagerModule and hands the results back to
 * it. onStart examines each Projo: a ProjoList whose control feature equals FEATURE_APP_LIST is
 * turned into LocalAppInfo objects by handleAppList and passed to onAppListRetrieved. Any other
 * Projo is checked for install and uninstall result keys. The module builds this transaction in
 * its onCreate and passes itself in, so every callback reaches that instance.
 */
package cn.solvodor.indroidsync.appmanager;

import android.content.Context;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;
import cn.solvodor.indroidsync.data.ControlProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;

import java.util.ArrayList;

public class AppManagerTransaction extends Transaction {
	private final static String TAG = "AppManager.Transaction";

	private AppManagerModule mModule;

	public AppManagerTransaction(AppManagerModule module) {
		mModule = module;
	}

	@Override
	public void onCreate(Config config, Context context) {
		super.onCreate(config, context);
		Log.d(TAG, "onCreate!!");
	}

	@Override
	public void onStart(ArrayList<Projo> projos) {
		super.onStart(projos);
		Log.d(TAG, "onStart!!");

		for (Projo projo : projos) {
			Log.v(TAG, "Data!!");
			// A ProjoList with any other feature is ignored.
			if (projo instanceof ProjoList) {
				ControlProjo control = (ControlProjo) ((ProjoList) projo)
						.get(ProjoList.ProjoListColumn.control);
				String feature = (String) control.get(ControlProjo.ControlColumn.feature);
				Log.d(TAG, "Feature : " + feature);
				if (AppManagerModule.FEATURE_APP_LIST.equals(feature)) {
					handleAppList(((ProjoList) projo).getDatas());
				}
			} else {
				Object installResult = projo.get(AppManagerModule.RESPONSE_INSTALL_APP);
				Object uninstallResult = projo.get(AppManagerModule.RESPONSE_UNINSTALL_APP);
				// One Projo may carry both results; each non-null one triggers its own callback
				// with the same PACKAGE_NAME.
				if (installResult != null) {
					mModule.onAppInstalled(
							(String) projo.get(AppManagerModule.PACKAGE_NAME),
							(Boolean) installResult);
				}
				if (uninstallResult != null) {
					mModule.onAppUninstalled(
							(String) projo.get(AppManagerModule.PACKAGE_NAME),
							(Boolean) uninstallResult);
				}
			}
		}
	}

	private void handleAppList(ArrayList<Projo> datas) {
		// Null datas yields an empty list, which onAppListRetrieved still stores, clearing the
		// previously stored apps.
		Log.d(TAG, "All Apps : " + (datas != null ? datas.size() : null));
		final ArrayList<LocalAppInfo> appList = new ArrayList<LocalAppInfo>();

		if (datas != null) {
			for (Projo data : datas) {
				// Each field is read by its AppColumn key and cast to the type its setter takes,
				// so a value of another type throws ClassCastException.
				final LocalAppInfo appInfo = new LocalAppInfo();
				appInfo.setName((String) data.get(AppColumn.Label));
				appInfo.setWatchVersionCode((Integer) data
						.get(AppColumn.VersionCode));
				appInfo.setWatchVersionName((String) data
						.get(AppColumn.VersionName));
				appInfo.setWatchPackageName((String) data
						.get(AppColumn.PackageName));
				appInfo.setIconSource((byte[]) data.get(AppColumn.Icon));
				appInfo.setSystem((Boolean) data
						.get(AppColumn.IsSystem));
				appInfo.log(TAG);
				appList.add(appInfo);
			}
		}

		mModule.onAppListRetrieved(appList);
	}
}
