/*
 * Shows the locally known apps from the shared AppList in a pull-to-refresh list, and lets the
 * user update, uninstall or open the store page of each one. onCreate clears the shared list, asks
 * AppManagerModule to retrieve it again and schedules a check for 15 seconds later. When a local
 * ACTION_UPDATE_APP_LIST broadcast without a "Response" extra arrives, the receiver tells
 * AppListLoader that its content changed and starts update checks. The loader then sorts the apps
 * by name and delivers them to onLoadFinished, which fills the adapter. Broadcasts that do carry a
 * "Response" extra report send, install or uninstall results, and the receiver passes each one to
 * AppStoreUtils.
 */
package cn.solvodor.indroidsync.appmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.activity.AppInfoActivity;
import cn.solvodor.indroidsync.appstore.activity.LoginActivity;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppState;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.indroidsync.appstore.model.AppUtils;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;
import cn.solvodor.indroidsync.appstore.model.RemoteAppInfo;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AppListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<List<LocalAppInfo>>, OnRefreshListener {
	private static final String TAG = "AppManager.AppListFragment";
	
	/**
	 * A broadcast with this action and no "Response" extra means the shared app list has changed;
	 * with a "Response" extra it carries the result of one operation on one package.
	 */
	public static final String ACTION_UPDATE_APP_LIST = "cn.solvodor.indroidsync.UpdateAppList";
	
	/**
	 * Measured in milliseconds, so the check runs 15 seconds after a retrieve request; an empty
	 * list at that point counts as a failed retrieval.
	 */
	public static final int RETRIEVING_CHECK_DELAY = 15 * 1000;
	
	private PullToRefreshLayout mPullToRefreshLayout;
	private AppListLoader mLoader;
	private AppListAdapter mAdapter;
	private AppManagerModule mModule;
	private AppList mAppList;
	private UpdateAppListReceiver mReceiver;
	private View mUpdateTip;
	private TextView mUpdateCount;
	private Button mUpdateAll;
	private ListView vList;
	private View vTipLoading;
	private View mTipConnectionFailed;
	/**
	 * Set in onCreate and cleared in onActivityCreated, so the loading tip is forced only for the
	 * first view created after the fragment itself is created.
	 */
	private boolean mFirstCreate;
	private Handler mHandler;
	/**
	 * One shared instance, so removeCallbacks can cancel a pending check before a new one is
	 * scheduled.
	 */
	private Runnable mRetrievingChecker;
	
	private class AppListAdapter extends ArrayAdapter<LocalAppInfo> {
		private Context mContext;
		private final LayoutInflater mInflater;
		
		public AppListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@SuppressLint("NewApi")
		public void setData(List<LocalAppInfo> list) {
			clear();
			if (list != null) {
				// addAll exists only from API 11, so older platforms add the entries one at a
				// time; clear() runs first, so a null list leaves the adapter empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					addAll(list);
				} else {
					for (LocalAppInfo entry : list) {
						add(entry);
					}
				}
			}
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			AppStoreUtils.AppViewHolder holder;
			// New rows are inflated once and keep their views in a holder stored as the tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.app_list_item, parent, false);
				holder = new AppStoreUtils.AppViewHolder();
				holder.isLocal = true;
				view.setTag(holder);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.name = (TextView) view.findViewById(R.id.label);
				holder.versionName = (TextView) view.findViewById(R.id.description);
				holder.rating = (RatingBar) view.findViewById(R.id.rating);
				holder.install = (Button) view.findViewById(R.id.opertions_1);
				holder.uninstall = (Button) view.findViewById(R.id.opertions_2);
				holder.progress = (ProgressBar) view
						.findViewById(R.id.progress);
				holder.progress.setVisibility(View.GONE);
				holder.indeterminateProgress = (ProgressBar) view
						.findViewById(R.id.indeterminate_progress);
			} else {
				view = convertView;
				holder = (AppStoreUtils.AppViewHolder) view.getTag();
			}
			
			// A recycled holder may still be linked to the app it showed before; unlinking it
			// first stops that app from keeping a reference to this row.
			if (holder.app != null) {
				holder.app.setViewHolder(null);
			}
			final LocalAppInfo app = getItem(position);
			app.setViewHolder(holder);
			holder.app = app;
			holder.icon.setImageBitmap(app.getIcon());
			holder.name.setText(app.getName());
			// Listeners are set again on every bind because a recycled row may now show a
			// different app, and each listener captures the current one.
			holder.install.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateApp(mContext, app);
				}
			});
			holder.uninstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String message = getString(R.string.app_uninstall_confirm_tip, app.getName());
					AlertDialog dialog = new AlertDialog.Builder(mContext)
							.setTitle(R.string.app_uninstall)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									uninstallApp(mContext, app);
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create();
					dialog.show();
				}
			});
			// Only the icon and name are set here; the rest of the row's look is left to
			// AppStoreUtils.updateAppViewState.
			AppStoreUtils.updateAppViewState(app);
			return view;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppList = AppList.getList();
		mModule = AppManagerModule.getModule();
		// initLoader returns the existing loader with id 0 if there is one; otherwise it calls
		// onCreateLoader, which also stores the new loader in mLoader.
		mLoader = (AppListLoader) getLoaderManager().initLoader(0, null, this);
		
		mReceiver = new UpdateAppListReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the fragment.
		mReceiver.register(getActivity());
		mHandler = new Handler();
		mRetrievingChecker = new Runnable() {
			
			@Override
			public void run() {
				checkRetrievingSuccess();
			}
		};
		
		// The order matters: the old list is cleared, a fresh retrieve is requested, and only then
		// is the failure check scheduled.
		mAppList.clearLocalApps();
		mModule.requestRetrieveAppList();
		mHandler.postDelayed(mRetrievingChecker, RETRIEVING_CHECK_DELAY);
		
		mFirstCreate = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		vList = (ListView) getView().findViewById(R.id.list);
		vTipLoading = getView().findViewById(R.id.loading);
		mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(R.id.list, R.id.empty)
                .listener(this)
                .setup(mPullToRefreshLayout);
		mAdapter = new AppListAdapter(getActivity());
		mUpdateTip = LayoutInflater.from(getActivity()).inflate(R.layout.app_list_update_tip, vList, false);
		mUpdateCount = (TextView) mUpdateTip.findViewById(R.id.update_count);
		mUpdateAll = (Button) mUpdateTip.findViewById(R.id.update_all);
		mUpdateAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAll();
			}
		});
		// Adding the header before setAdapter and removing it straight after lets the list accept
		// the header again later, when toggleUpdateAllTip adds it back.
		vList.addHeaderView(mUpdateTip);
		vList.setAdapter(mAdapter);
		vList.removeHeaderView(mUpdateTip);
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "OnItemClick : " + position);
				// Positions include the header row while it is shown, so the item is taken from
				// the list instead of from mAdapter by raw index.
				LocalAppInfo app = (LocalAppInfo) parent.getItemAtPosition(position);
				openAppPage(getActivity(), app);
			}
		});
		mTipConnectionFailed = getView().findViewById(R.id.empty);
		// The list shows the "connection failed" view on its own whenever it is visible and the
		// adapter is empty.
		vList.setEmptyView(mTipConnectionFailed);
		
		if (mFirstCreate) {
			// Shows the loading tip only when nothing has been retrieved yet; otherwise the list
			// stays visible.
			if (mAppList.getLocalAppsSize() == 0) {
				setListShown(false);
			}
			mFirstCreate = false;
		}
		toggleUpdateAllTip();
		setHasOptionsMenu(false);
	}
	
	/**
	 * Switches between the list and the loading tip; the two are never visible at the same time.
	 */
	public void setListShown(boolean shown) {
		vList.setVisibility(shown ? View.VISIBLE : View.GONE);
		vTipLoading.setVisibility(shown ? View.GONE : View.VISIBLE);
		// While loading, the empty list's "connection failed" view is hidden as well.
		if (!shown) {
			mTipConnectionFailed.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Behaves exactly like setListShown, because no animation is used.
	 */
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown);
	}
	
	@Override
	public Loader<List<LocalAppInfo>> onCreateLoader(int id, Bundle args) {
		mLoader = new AppListLoader(getActivity());
		return mLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<List<LocalAppInfo>> loader,
			List<LocalAppInfo> list) {
		// A fresh list ends both the first load and a pull-to-refresh, so the refresh spinner is
		// stopped here as well.
		mAdapter.setData(list);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		if (mPullToRefreshLayout.isRefreshing()) {
            mPullToRefreshLayout.setRefreshComplete();
        }
	}
	
	@Override
	public void onLoaderReset(Loader<List<LocalAppInfo>> loader) {
		// The loader's data is no longer valid, so the adapter must drop its references to it.
		mAdapter.setData(null);
	}
	
	@Override
	public void onRefreshStarted(View view) {
		Log.d(TAG , "Pull To Refresh!!");
		// Repeats the start sequence of onCreate; removing the pending check first keeps only one
		// check scheduled and restarts the 15-second window.
		mAppList.clearLocalApps();
		mModule.requestRetrieveAppList();
		mHandler.removeCallbacks(mRetrievingChecker);
		mHandler.postDelayed(mRetrievingChecker, RETRIEVING_CHECK_DELAY);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the pending check stops it from touching the adapter and views after the
		// fragment is gone.
		mReceiver.unregister(getActivity());
		mHandler.removeCallbacks(mRetrievingChecker);
		super.onDestroy();
	}
	
	private class UpdateAppListReceiver extends BroadcastReceiver {

		public void register (Context context) {
			Log.i(TAG, "RegisterReceiver!!");
			IntentFilter filter = new IntentFilter(ACTION_UPDATE_APP_LIST);
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		}
		
		public void unregister (Context context) {
			Log.i(TAG, "UnregisterReceiver!!");
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no "Response" extra the broadcast only says the list changed, so the branch
			// below handles it and returns.
			String response = intent.getStringExtra("Response");
			if (response == null) {
				Log.i(TAG, "Request Update App List!!");
				// If the loader is started this triggers a new load at once; if not, the flag is
				// kept and onStartLoading picks it up through takeContentChanged.
				mLoader.onContentChanged();
				ArrayList<String> packages = new ArrayList<String>();
				List<LocalAppInfo> apps = AppList.getList().getAllLocalApps();
				for (LocalAppInfo app : apps) {
					packages.add(app.getWatchPackageName());
				}
				// No update check is sent for an empty list.
				if (packages.size() > 0) {
					AppStoreUtils.checkUpdate(context, AppListFragment.this, packages);
				}
				return;
			}
			
			// Each response carries its outcome as a boolean stored under the same key as the
			// response name; a missing value counts as false.
			String packageName = intent.getStringExtra("PackageName");
			if ("ResponseSendApp".equals(response)) {
				boolean sendSuccess = intent.getBooleanExtra("ResponseSendApp", false);
				AppStoreUtils.onApkFileSended(context, packageName, sendSuccess);
			} else if ("ResponseInstallApp".equals(response)) {				
				boolean installSuccess = intent.getBooleanExtra("ResponseInstallApp", false);
				AppStoreUtils.onAppInstalled(context, packageName, installSuccess);
			} else if ("ResponseUninstallApp".equals(response)) {
				boolean uninstallSuccess = intent.getBooleanExtra("ResponseUninstallApp", false);
				AppStoreUtils.onAppUninstalled(context, packageName, uninstallSuccess);
			}
		}
		
	}
	
	/**
	 * Runs RETRIEVING_CHECK_DELAY after a retrieve request; if any app has arrived by then it does
	 * nothing.
	 */
	private void checkRetrievingSuccess() {
		List<LocalAppInfo> apps = mAppList.getAllLocalApps();
		if (apps.size() == 0) {
			Log.w(TAG, "Retrieve App List Failed!!");
			mAdapter.setData(null);
			// With the adapter emptied and the list shown, the "connection failed" empty view
			// appears instead of the loading tip.
			mAdapter.notifyDataSetChanged();
			setListShown(true);
			if (mPullToRefreshLayout.isRefreshing()) {
	            mPullToRefreshLayout.setRefreshComplete();
	        }
		}
	}
	
	/**
	 * Counts the apps whose install state is UPDATE: with three apps, two of them UPDATE, the tip
	 * text is built from "2" and the header is added if it is missing; with none, the header is
	 * removed.
	 */
	public void toggleUpdateAllTip() {
		Context context = getActivity();
		// getActivity is null while the fragment is detached, so nothing is changed then.
		if (context != null) {
			List<LocalAppInfo> allApps = mAppList.getAllLocalApps();
			List<LocalAppInfo> updateApps = new ArrayList<LocalAppInfo>();
			for (LocalAppInfo app : allApps) {
				if (app.getState().getInstallState() == AppState.UPDATE) {
					updateApps.add(app);
				}
			}
			int updateCount = updateApps.size();
			if (updateCount == 0) {
				// mUpdateTip is the only header ever added, so a non-zero count means it is the
				// header currently shown.
				if (vList.getHeaderViewsCount() > 0) {
					vList.removeHeaderView(mUpdateTip);
				}
				return;
			}
			if (updateCount > 0) {
				mUpdateCount.setText(context.getString(R.string.app_update_tip, String.valueOf(updateCount)));
				if (vList.getHeaderViewsCount() == 0) {
					// The adapter is detached while the header is added and then set again, so the
					// list wraps it with the new header.
					vList.setAdapter(null);
					vList.addHeaderView(mUpdateTip);
					vList.setAdapter(mAdapter);
				} else {
					return;
				}
			}
		} else {
			Log.w(TAG, "NoActivity!!");
		}
	}
	
	/**
	 * Starts an update for every app whose install state is UPDATE.
	 */
	private void updateAll() {
		// Collects the UPDATE apps before starting any update, so only apps in that state are
		// passed to updateApp.
		List<LocalAppInfo> allApps = mAppList.getAllLocalApps();
		List<LocalAppInfo> updateApps = new ArrayList<LocalAppInfo>();
		for (LocalAppInfo app : allApps) {
			if (app.getState().getInstallState() == AppState.UPDATE) {
				updateApps.add(app);
			}
		}
		if (updateApps.size() > 0) {
			for (LocalAppInfo app : updateApps) {
				updateApp(getActivity(), app);
			}
		}
	}
	
	private void updateApp(Context context, final LocalAppInfo app) {
		// If the saved account is invalid, the login screen opens and no update starts; the user
		// has to tap update again after logging in.
		final AccountRegData account = ClientDataKeeper.readAccountRegData(context);
		if (!account.isValid()) {
			Intent it = new Intent();
			it.setClass(context, LoginActivity.class);
			context.startActivity(it);
		} else {
			// Works asynchronously: only after the remote info arrives does the callback sync the
			// local state with it and start the download and install.
			AppStoreUtils.retrieveAppInfo(account, app.getWatchPackageName(),
					new AppStoreUtils.RetrieveAppInfoHandler.OnAppInfoRetrievedListener() {
				
				@Override
				public void onAppInfoRetrieved(String packageName,
						RemoteAppInfo appInfo) {
					Log.d(TAG, "App Info Retrieved : " + appInfo.getName());
					AppStoreUtils.syncStateWithExistLocalApp(context, app, appInfo);
					AppStoreUtils.downloadAndInstallApp(context, account, appInfo);
				}
			});
		}
	}
	
	private void uninstallApp(Context context, LocalAppInfo app) {
		// The state is set and the row redrawn before the request is sent, so the row reflects the
		// uninstall at once; the result comes back as a ResponseUninstallApp broadcast.
		app.getState().setInstallState(AppState.UNINSTALLING);
		AppStoreUtils.updateAppViewState(app);
		mModule.requestUninstallApp(app.getWatchPackageName());
		// A phone-side package is optional; the phone uninstall prompt appears only when that name
		// is non-empty.
		if (!TextUtils.isEmpty(app.getPhonePackageName())) {
			AppUtils.promptUninstallApk(context, app.getPhonePackageName());
		}
	}
	
	private void openAppPage(Context context, LocalAppInfo app) {
		// Apps that are not in the store have no page to open, so the user gets a short toast
		// instead.
		if (app.isInStore()) {
			Log.d(TAG, "Open App : " + app.getName());
			Intent it = new Intent();
			it.putExtra("packagename", app.getWatchPackageName());
			it.setClass(context, AppInfoActivity.class);
			context.startActivity(it);
		} else {
			Log.d(TAG, "No Remote App For : " + app.getName());
			Toast.makeText(context, 
					context.getResources().getString(R.string.tip_no_such_app_in_store, app.getName()),
					Toast.LENGTH_SHORT).show();
		}
	}
}
