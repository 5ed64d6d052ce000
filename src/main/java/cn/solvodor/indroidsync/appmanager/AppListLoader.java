package cn.solvodor.indroidsync.appmanager;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the watch app list from AppList, loads each icon and sorts by name. The last result is
 * kept in mApps.
 */
public class AppListLoader extends AsyncTaskLoader<List<LocalAppInfo>> {
	private static final String TAG = "AppManager.AppListLoader";
	
	private List<LocalAppInfo> mApps;
	
	public AppListLoader(Context context) {
		super(context);
	}

	@Override
	public List<LocalAppInfo> loadInBackground() {
		Log.d(TAG, "Loading App List!!");
		List<LocalAppInfo> apps = AppList.getList().getAllLocalApps();
		
		if (apps != null) {
			for (LocalAppInfo app : apps) {
				app.loadIcon();
			}
			// Sorts the list returned by getAllLocalApps in place.
			Collections.sort(apps, ALPHA_COMPARATOR);
			return apps;
		}
		return apps;
	}
	
	@Override
	public void deliverResult(List<LocalAppInfo> apps) {
		Log.d(TAG, "Delivering App List!!");
		if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (apps != null) {
            	onReleaseResources(apps);
            }
        }
        // Kept so onStartLoading can redeliver it without reloading.
        List<LocalAppInfo> oldApps = mApps;
        mApps = apps;

        // When the loader is stopped, the result is only cached.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(apps);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
	}
	
	@Override
	protected void onStartLoading() {
		Log.d(TAG, "On Start Loading!!");
         if (mApps != null) {
             // If we currently have a result available, deliver it
             // immediately.
             deliverResult(mApps);
         }

         // True if onContentChanged was called while the loader was stopped.
         if (takeContentChanged()) {
             // If the data has changed since the last time it was loaded,
             // start a load.
         	forceLoad();
         }
	}
	
	@Override
	protected void onStopLoading() {
		Log.d(TAG, "On Stop Loading!!");
		cancelLoad();
	}
	
	@Override
	public void onCanceled(List<LocalAppInfo> apps) {
		Log.d(TAG, "On Canceled!!");
		onReleaseResources(apps);
	}
	
	@Override
	protected void onReset() {
		Log.d(TAG, "On Reset!!");
		onStopLoading();
		if (mApps != null) {
			onReleaseResources(mApps);
			mApps = null;
		}
	}
	
	/**
	 * Only logs; the loader holds nothing that needs freeing.
	 */
	protected void onReleaseResources(List<LocalAppInfo> apps) {
        Log.d(TAG, "On Release Resources!!");
	}
	
    /**
     * Collator ordering follows the default locale's rules, not raw character codes.
     */
    public static final Comparator<LocalAppInfo> ALPHA_COMPARATOR = new Comparator<LocalAppInfo>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
		public int compare(LocalAppInfo object1, LocalAppInfo object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

}
