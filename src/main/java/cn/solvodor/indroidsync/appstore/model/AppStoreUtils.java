/*
 * Drives the app store flow for apps that come as a watch apk, a phone apk or both. It pages the
 * store catalogue, checks installed apps for updates, downloads apks into a download directory on
 * external storage, verifies them and hands them to installation, and keeps list rows in step with
 * each app's AppState. Requests go through ZWatchRestClient, and each reply lands in one of the
 * nested response handlers, which parse the JSON (code 200 means success) and update the shared
 * AppList and the bound AppViewHolder. Downloading is a chain: downloadAndInstallApp picks the
 * missing apk, downloadApp asks for its address, RetrieveApkAddressHandler starts the file
 * transfer, and DownloadApkHandler verifies the file and calls downloadAndInstallApp again until
 * every needed apk is present. The static paging fields are shared by every catalogue request, and
 * the on... callbacks map the results of download, send, install and uninstall back to install
 * states and toasts.
 */
package cn.solvodor.indroidsync.appstore.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appmanager.AppListFragment;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;
import cn.solvodor.indroidsync.appstore.activity.AppInfoActivity;
import cn.solvodor.indroidsync.appstore.activity.AppShowFragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStoreUtils {
    private static final String TAG = "AppManager.AppStoreUtils";

    /**
     * Suffixes build the apk file names "<watch package>_watch.apk" and "<watch
     * package>_phone.apk", with ".tmp" appended while a download is still being written.
     */
    public static final String SUFFIX_WATCH = "_watch";
    public static final String SUFFIX_PHONE = "_phone";
    public static final String SUFFIX_APK = ".apk";
    public static final String SUFFIX_TEMP = ".tmp";

    /**
     * Paging state shared by all catalogue requests. The flag is raised in
     * RetrieveAppListHandler.onStart and cleared in its onFinish. The total stays -1 until a valid
     * page arrives, and the page number records the last page that was accepted.
     */
    public static boolean sIsRetrievingAppList = false;
    public static int sRetrieveAppListTotal = -1;
    public static int sRetrieveAppListPageNum = 0;
    /**
     * Items requested per page; hasNextPage compares the running count of store apps against the
     * server total.
     */
    public static final int RETRIEVE_APP_LIST_PAGE_SIZE = 10;

    /**
     * Entry point for an install request, and re-entered by DownloadApkHandler.onSuccess after
     * each finished apk. It first rechecks the files on disk, then either installs or starts
     * downloading the one missing apk, watch before phone. For an app needing both apks, the first
     * call downloads the watch apk, the second downloads the phone apk, and the third finds both
     * verified and installs them. If neither apk is needed, nothing happens.
     */
    public static void downloadAndInstallApp(Context context, AccountRegData account,
            RemoteAppInfo app) {
        Log.i(TAG, "Download & Install App : " + app.getName());
        checkAppDownloadState(context, app);

        AppState.DownloadState downloadState = app.getState().getDownloadState();
        if (downloadState.needDownloadWatchApk() && downloadState.needDownloadPhoneApk()) {
            if (downloadState.watchApkDownloaded() && downloadState.phoneApkDownloaded()) {
                // The state is set to INSTALLING before the installs start so the row switches to
                // the indeterminate progress bar. The watch apk goes through
                // AppUtils.watchInstallApk, while the phone apk is offered to the user with the
                // install prompt.
                app.getState().setInstallState(AppState.INSTALLING);
                updateRelatedAppViews(app);
                AppUtils.watchInstallApk(retrieveWatchApkPath(app));
                AppUtils.promptInstallApk(context, retrievePhoneApkPath(app));
            } else {
                // Only one download runs at a time; the next one starts when this one finishes and
                // this method runs again.
                if (!downloadState.watchApkDownloaded()) {
                    downloadApp(context, account, app, AppState.DownloadState.FLAG_DOWNLOAD_WATCH_APK);
                } else if (!downloadState.phoneApkDownloaded()) {
                    downloadApp(context, account, app, AppState.DownloadState.FLAG_DOWNLOAD_PHONE_APK);
                }
            }
        } else if (downloadState.needDownloadWatchApk()) {
            if (downloadState.watchApkDownloaded()) {
                app.getState().setInstallState(AppState.INSTALLING);
                updateRelatedAppViews(app);
                AppUtils.watchInstallApk(retrieveWatchApkPath(app));
            } else {
                downloadApp(context, account, app, AppState.DownloadState.FLAG_DOWNLOAD_WATCH_APK);
            }
        } else if (downloadState.needDownloadPhoneApk()) {
            // A phone-only install leaves the install state as it was and only prompts the user.
            if (downloadState.phoneApkDownloaded()) {
                AppUtils.promptInstallApk(context, retrievePhoneApkPath(app));
            } else {
                downloadApp(context, account, app, AppState.DownloadState.FLAG_DOWNLOAD_PHONE_APK);
            }
        }
    }

    /**
     * Both apk variants are named after the watch package name; only the suffix differs. For
     * example, watch package "com.example.clock" with isWatch true gives "<download
     * dir>/com.example.clock_watch.apk".
     */
    private static String retrieveApkPath(AppBaseInfo app, boolean isWatch) {
        String suffix = isWatch ? SUFFIX_WATCH : SUFFIX_PHONE;
        String path = new StringBuilder(Environment.getExternalStorageDirectory().getPath())
                .append("/ZWatch/download/").append(app.getWatchPackageName()).append(suffix)
                .append(SUFFIX_APK).toString();
        // A package name whose path parts resolve outside the download directory is rejected with
        // IllegalArgumentException instead of returning a path.
        if (!isInDownloadDir(path)) {
            throw new IllegalArgumentException("Invalid package name : "
                    + app.getWatchPackageName());
        }
        return path;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. The base path
     * gets a trailing separator so that a sibling such as "downloadX/a.apk" cannot match by
     * prefix, and the base directory itself does not match either. Any I/O error during resolution
     * counts as outside.
     */
    private static boolean isInDownloadDir(String path) {
        File baseDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "ZWatch/download");
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the file name leads outside the download directory, or when
     * AppUtils.retrieveApkInfo gives no package info for the file.
     */
    public static String retrieveApkFilePackageName(Context context, String fileName) {
        String apkPath =
                new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
                        "/ZWatch/download/").append(fileName).toString();
        if (!isInDownloadDir(apkPath)) {
            return null;
        }
        PackageInfo info = AppUtils.retrieveApkInfo(context, apkPath);
        return info == null ? null : info.packageName;
    }

    private static String retrieveWatchApkPath(AppBaseInfo app) {
        return retrieveApkPath(app, true);
    }

    private static String retrievePhoneApkPath(AppBaseInfo app) {
        return retrieveApkPath(app, false);
    }

    /**
     * Must run before watchApkDownloaded or phoneApkDownloaded are read, since this is where those
     * flags are refreshed. Only the apks marked as needed are checked. A file counts as downloaded
     * only if it exists and AppUtils.verifyApk accepts it for the expected package name and
     * version code. Progress restarts at 0, and each verified apk sets it (rather than adds to it)
     * to that apk's size, so a following download's progress continues from there. The total comes
     * from the app's total size.
     */
    public static void checkAppDownloadState(Context context, RemoteAppInfo app) {
        AppState.DownloadState downloadState = app.getState().getDownloadState();
        downloadState.setDownloadProgress(0);
        if (downloadState.needDownloadWatchApk()) {
            File watchApkFile = new File(retrieveWatchApkPath(app));
            if (watchApkFile.exists()) {
                if (AppUtils.verifyApk(context, watchApkFile.getPath(), app.getWatchPackageName(),
                        app.getWatchVersionCode())) {
                    downloadState.setWatchApkDownloaded(true);
                    downloadState.setDownloadProgress(app.getWatchApkSize());
                } else {
                    downloadState.setWatchApkDownloaded(false);
                }
            } else {
                downloadState.setWatchApkDownloaded(false);
            }
            Log.i(TAG, "Check Watch Apk Downloaded : " + downloadState.watchApkDownloaded());
        }
        if (downloadState.needDownloadPhoneApk()) {
            File phoneApkFile = new File(retrievePhoneApkPath(app));
            if (phoneApkFile.exists()) {
                if (AppUtils.verifyApk(context, phoneApkFile.getPath(), app.getPhonePackageName(),
                        app.getPhoneVersionCode())) {
                    downloadState.setPhoneApkDownloaded(true);
                    downloadState.setDownloadProgress(app.getPhoneApkSize());
                } else {
                    downloadState.setPhoneApkDownloaded(false);
                }
            } else {
                downloadState.setPhoneApkDownloaded(false);
            }
            Log.i(TAG, "Check Phone Apk Downloaded : " + downloadState.phoneApkDownloaded());
        }
        downloadState.setDownloadTotalSize(app.getTotalSize());
    }

    /**
     * downloadFlag is a bit mask. The watch bit wins when both bits are set, and the phone apk is
     * chosen when neither is set. A previous complete apk at the target path is deleted first, so
     * only the freshly downloaded file can later pass verification.
     */
    public static void downloadApp(Context context, AccountRegData account, RemoteAppInfo app,
            int downloadFlag) {
        boolean isWatch = false;
        if ((downloadFlag & AppState.DownloadState.FLAG_DOWNLOAD_WATCH_APK) > 0) {
            isWatch = true;
        } else if ((downloadFlag & AppState.DownloadState.FLAG_DOWNLOAD_PHONE_APK) > 0) {
            isWatch = false;
        }

        File apkFile = new File(retrieveApkPath(app, isWatch));
        Log.i(TAG, "Download " + (isWatch ? "Watch" : "Phone") + "Apk : " + apkFile);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        // The download is written to a sibling ".apk.tmp" file, created here together with any
        // missing parent directories. A failure to create it is only printed, and the address
        // request is sent anyway.
        File tempFile = new File(apkFile.getPath() + SUFFIX_TEMP);
        if (!tempFile.exists()) {
            try {
                tempFile.getParentFile().mkdirs();
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only the download address is requested here; the file transfer starts in
        // RetrieveApkAddressHandler.onSuccess with the same temp file.
        ZWatchRestClient.retrieveApkAddress(String.valueOf(account.getUid()),
                account.getSecurity(), app.getId(), app.getWId(), isWatch,
                new RetrieveApkAddressHandler(context, account, tempFile, app));
    }

    /**
     * Reloads the catalogue starting from page 1.
     */
    public static void retrieveAppList(Fragment fragment) {
        retrieveAppList(fragment, 1);
    }

    /**
     * The request is dropped with a warning while another page load is running. The busy flag is
     * only raised once the handler's onStart runs.
     */
    public static void retrieveAppList(Fragment fragment, int pageNum) {
        if (!sIsRetrievingAppList) {
            ZWatchRestClient.getApkListAsync(pageNum, RETRIEVE_APP_LIST_PAGE_SIZE,
                    new RetrieveAppListHandler(fragment, pageNum));
        } else {
            Log.w(TAG, "Is Retrieving AppList...Abort!!");
        }
    }

    /**
     * Asks for the page after the last one accepted by RetrieveAppListHandler.onSuccess.
     */
    public static void retrieveAppListNextPage(Fragment fragment) {
        retrieveAppList(fragment, sRetrieveAppListPageNum + 1);
    }

    /**
     * Returns true while the total is still unknown (-1) or while the store list holds a different
     * number of apps than the server total. For example, with a total of 23 and pages of 10, the
     * list holds 10, 20 and then 23 apps, and only after the third page does this return false.
     */
    public static boolean hasNextPage() {
        boolean hasNext = true;
        AppList appList = AppList.getList();
        if (sRetrieveAppListTotal == appList.getRemoteAppsSize()
                && sRetrieveAppListTotal != -1) {
            hasNext = false;
        }
        return hasNext;
    }

    public static void retrieveAds(Fragment fragment) {
        Log.d(TAG, "Retrieve Ads!!");
        ZWatchRestClient.getAdsAsync(new RetrieveAdsHandler(fragment));
    }

    /**
     * The reply is parsed by RetrieveAppInfoHandler, which passes the listener either the parsed
     * app or null.
     */
    public static void retrieveAppInfo(AccountRegData account, String packageName,
            RetrieveAppInfoHandler.OnAppInfoRetrievedListener listener) {
        ZWatchRestClient.getAppInfoAsync(String.valueOf(account.getUid()), account.getSecurity(),
                packageName, new RetrieveAppInfoHandler(packageName, listener));
    }

    /**
     * packages holds the package names sent for the update check; the reply is handled by
     * CheckUpdateHandler.
     */
    public static void checkUpdate(Context context, Fragment fragment, ArrayList<String> packages) {
        ZWatchRestClient.checkUpdate(context, packages, new CheckUpdateHandler(context, fragment));
    }

    /**
     * Sends the user's rating along with the account uid and security value. RateAppHandler toasts
     * the server message and refetches the rating on success.
     */
    public static void rateApp(Context context, AccountRegData account, RemoteAppInfo app,
            int rating) {
        ZWatchRestClient.rateAppAsync(String.valueOf(account.getUid()), account.getSecurity(),
                app.getId(), app.getWId(), rating, new RateAppHandler(context, app));
    }

    /**
     * Per-row view references, reached through an app's view holder. Any widget may be null and is
     * then skipped. isLocal marks a row of the installed-app list rather than the store list.
     */
    public static class AppViewHolder {
        public Button install;
        public Button uninstall;
        public ProgressBar progress;
        public ProgressBar indeterminateProgress;
        public TextView name;
        public TextView versionName;
        public RatingBar rating;
        public ImageView icon;

        public AppBaseInfo app;
        public boolean isLocal;
    }

    /**
     * Maps the install state onto the row's buttons and progress bars. Uninstall is enabled in
     * INSTALLED and UPDATE for non-system apps, and disabled in every other handled state. A local
     * row in INSTALL state, or any unhandled state, matches no branch, so only the version name
     * and rating are refreshed and the buttons keep their previous look.
     */
    public static void updateAppViewState(AppBaseInfo app, AppViewHolder vh) {
        AppState state = app.getState();
        int installState = state.getInstallState();
        if (installState == AppState.INSTALLED) {
            // installed
            if (vh.install != null) {
                // An installed app hides the install button in the local list, but shows it
                // disabled with the "installed" text in the store list.
                vh.install.setVisibility(vh.isLocal ? View.GONE : View.VISIBLE);
                vh.install.setText(R.string.app_has_installed);
                vh.install.setEnabled(false);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstall);
                vh.uninstall.setEnabled(!app.isSystem());
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.GONE);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.GONE);
            }
        } else if (installState == AppState.UPDATE) {
            // update available
            if (vh.install != null) {
                vh.install.setVisibility(View.VISIBLE);
                vh.install.setText(R.string.app_update);
                vh.install.setEnabled(true);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstall);
                vh.uninstall.setEnabled(!app.isSystem());
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.GONE);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.GONE);
            }
        } else if (installState == AppState.DOWNLOADING) {
            // downloading
            if (vh.install != null) {
                vh.install.setVisibility(View.VISIBLE);
                vh.install.setText(R.string.app_downloading);
                vh.install.setEnabled(false);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstall);
                vh.uninstall.setEnabled(false);
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.VISIBLE);

                AppState.DownloadState downloadState = state.getDownloadState();
                // The percentage is bytes downloaded over the total size of all needed apks,
                // computed in float and then truncated. For example, 2,500,000 of 10,000,000 bytes
                // gives 0.25 * 100 = 25.
                int progress =
                        (int) ((float) downloadState.getDownloadProgress()
                                / downloadState.getDownloadTotalSize() * 100f);
                vh.progress.setProgress(progress);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.GONE);
            }
        } else if (installState == AppState.INSTALLING) {
            // installing
            if (vh.install != null) {
                vh.install.setVisibility(View.VISIBLE);
                vh.install.setText(R.string.app_installing);
                vh.install.setEnabled(false);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstall);
                vh.uninstall.setEnabled(false);
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.GONE);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.VISIBLE);
            }
        } else if (installState == AppState.INSTALL && !vh.isLocal) {
            // installable from the store
            if (vh.install != null) {
                // Only store rows reach this branch. The install button is enabled, but its
                // visibility is left as the previous state set it.
                vh.install.setText(R.string.app_install);
                vh.install.setEnabled(true);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstall);
                vh.uninstall.setEnabled(false);
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.GONE);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.GONE);
            }
        } else if (installState == AppState.UNINSTALLING) {
            // uninstalling
            if (vh.install != null) {
                // Only the install button's enabled flag changes; its text and visibility stay
                // from the previous state.
                vh.install.setEnabled(false);
            }

            if (vh.uninstall != null) {
                vh.uninstall.setText(R.string.app_uninstalling);
                vh.uninstall.setEnabled(false);
            }

            if (vh.progress != null) {
                vh.progress.setVisibility(View.GONE);
            }

            if (vh.indeterminateProgress != null) {
                vh.indeterminateProgress.setVisibility(View.VISIBLE);
            }
        }

        // The version name shown is always the watch apk's, for local and store rows alike.
        if (vh.versionName != null) {
            vh.versionName.setText(app.getWatchVersionName());
        }

        if (vh.rating != null) {
            vh.rating.setRating(app.getRating());
        }
    }

    /**
     * The same watch package can appear as separate objects in the installed list and in the store
     * list. Both rows are refreshed so they show the same state.
     */
    private static void updateRelatedAppViews(RemoteAppInfo app) {
        AppList appList = AppList.getList();
        LocalAppInfo localApp = appList.findLocalAppByPackage(app.getWatchPackageName());
        RemoteAppInfo remoteApp = appList.findRemoteAppByPackage(app.getWatchPackageName());

        if (localApp != null) {
            updateAppViewState(localApp);
        }

        if (remoteApp != null) {
            updateAppViewState(remoteApp);
        }
    }

    /**
     * The holder is stored on the app as an Object and cast back here. Null means no row is
     * currently bound, and then nothing is drawn.
     */
    public static void updateAppViewState(AppBaseInfo app) {
        Object existHolder = app.getViewHolder();
        if (existHolder != null) {
            AppViewHolder vh = (AppViewHolder) existHolder;
            updateAppViewState(app, vh);
        }
    }

    /**
     * Reports a download result; within this file it is only called with false. For an installed
     * app, checkLocalAppUpdateState then recomputes the install state from the version codes,
     * replacing the value set just before with UPDATE or INSTALLED. A store-only app falls back to
     * INSTALL on failure. A toast appears only for a failure.
     */
    public static void onApkFileDownloaded(Context context, String packageName, boolean success) {
        String operation = context.getString(R.string.app_download);
        AppList appList = AppList.getList();
        LocalAppInfo localApp = appList.findLocalAppByPackage(packageName);
        RemoteAppInfo remoteApp = appList.findRemoteAppByPackage(packageName);
        if (localApp != null) {
            localApp.getState().setInstallState(
                    !success ? AppState.UPDATE : AppState.DOWNLOADING);
            checkLocalAppUpdateState(context, localApp);
            updateAppViewState(localApp);
            if (remoteApp != null) {
                updateAppViewState(remoteApp);
            }
            if (!success) {
                showTip(context, success, operation, localApp.getName());
            }
        } else if (remoteApp != null) {
            remoteApp.getState().setInstallState(
                    !success ? AppState.INSTALL : AppState.DOWNLOADING);
            updateAppViewState(remoteApp);
            if (!success) {
                showTip(context, success, operation, remoteApp.getName());
            }
        }
    }

    /**
     * Follows the same pattern for sending an apk, but toasts both outcomes. On success a
     * store-only app becomes INSTALLED.
     */
    public static void onApkFileSended(Context context, String packageName, boolean success) {
        String operation = context.getString(R.string.app_send);
        AppList appList = AppList.getList();
        LocalAppInfo localApp = appList.findLocalAppByPackage(packageName);
        RemoteAppInfo remoteApp = appList.findRemoteAppByPackage(packageName);
        if (localApp != null) {
            localApp.getState().setInstallState(
                    !success ? AppState.UPDATE : AppState.INSTALLED);
            checkLocalAppUpdateState(context, localApp);
            updateAppViewState(localApp);
            if (remoteApp != null) {
                updateAppViewState(remoteApp);
            }
            showTip(context, success, operation, localApp.getName());
        } else if (remoteApp != null) {
            remoteApp.getState().setInstallState(
                    !success ? AppState.INSTALL : AppState.INSTALLED);
            updateAppViewState(remoteApp);
            showTip(context, success, operation, remoteApp.getName());
        }
    }

    /**
     * On success the local watch version code is raised to the remote one, so the following check
     * no longer flags the watch apk. For example, local 4 and remote 5 become 5 and 5, and UPDATE
     * turns into INSTALLED if the phone apk is also current.
     */
    public static void onAppInstalled(Context context, String packageName, boolean success) {
        String operation = context.getString(R.string.app_install);
        AppList appList = AppList.getList();
        LocalAppInfo localApp = appList.findLocalAppByPackage(packageName);
        RemoteAppInfo remoteApp = appList.findRemoteAppByPackage(packageName);
        if (localApp != null) {
            localApp.getState().setInstallState(
                    !success ? AppState.UPDATE : AppState.INSTALLED);
            if (success) {
                localApp.setWatchVersionCode(localApp.getRemoteWatchVersionCode());
            }
            checkLocalAppUpdateState(context, localApp);
            updateAppViewState(localApp);
            if (remoteApp != null) {
                updateAppViewState(remoteApp);
            }
            showTip(context, success, operation, localApp.getName());
        } else if (remoteApp != null) {
            remoteApp.getState().setInstallState(
                    !success ? AppState.INSTALL : AppState.INSTALLED);
            updateAppViewState(remoteApp);
            showTip(context, success, operation, remoteApp.getName());
        }
    }

    /**
     * Acts only when the package is in the installed list. A successful uninstall sets NONE and
     * does not refresh the local row. The store row returns to INSTALL, with each apk marked for
     * download when the server listed a version code above 0 for it. A failed uninstall restores
     * INSTALLED and rechecks the versions, which may turn the state into UPDATE.
     */
    public static void onAppUninstalled(Context context, String packageName, boolean success) {
        String operation = context.getString(R.string.app_uninstall);
        AppList appList = AppList.getList();
        LocalAppInfo localApp = appList.findLocalAppByPackage(packageName);
        RemoteAppInfo remoteApp = appList.findRemoteAppByPackage(packageName);
        if (localApp != null) {
            localApp.getState().setInstallState(success ? AppState.NONE
                    : AppState.INSTALLED);
            if (!success) {
                checkLocalAppUpdateState(context, localApp);
                updateAppViewState(localApp);
            }
            if (remoteApp != null) {
                if (success) {
                    remoteApp.getState().setInstallState(AppState.INSTALL);
                    remoteApp.setDownloadWatchApk(localApp.getRemoteWatchVersionCode() > 0);
                    remoteApp.setDownloadPhoneApk(localApp.getRemotePhoneVersionCode() > 0);
                }
                updateAppViewState(remoteApp);
            }
            showTip(context, success, operation, localApp.getName());
        }
    }

    /**
     * Builds "<operation> '<app name>' <result>!!" from string resources, logs it and toasts it.
     * For instance, operation "Install", app "Clock" and a success text "Success" give "Install
     * 'Clock' Success!!".
     */
    public static void showTip(Context context, boolean success, String operation, String appName) {
        String successTxt = context.getString(R.string.app_operation_success);
        String failedTxt = context.getString(R.string.app_operation_failed);
        String tip = operation + " '" + appName + "' " + (!success ? failedTxt : successTxt) + "!!";
        Log.d(TAG, tip);
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the installed phone app's version from PackageManager. When the phone package is
     * absent, the version becomes 0 and "", so any remote phone version above 0 marks the phone
     * apk for download. Each apk is needed when its remote version code is strictly greater than
     * the local one. For example, remote watch 5 against local 4 needs the watch apk, and remote
     * phone 0 against local 0 does not, so the state becomes UPDATE. With nothing needed it
     * becomes INSTALLED, overwriting whatever install state was set before.
     */
    private static void checkLocalAppUpdateState(Context context, LocalAppInfo app) {
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(app.getPhonePackageName(), 0);
            app.setPhoneVersionCode(info.versionCode);
            app.setPhoneVersionName(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            app.setPhoneVersionCode(0);
            app.setPhoneVersionName("");
            e.printStackTrace();
        }
        Log.d(TAG, "Check Local App Update State : " + app.getName());
        Log.v(TAG, "Local WatchVersionCode : " + app.getWatchVersionCode()
                + " Remote WatchVersionCode : " + app.getRemoteWatchVersionCode());
        Log.v(TAG, "Local PhoneVersionCode : " + app.getPhoneVersionCode()
                + " Remote PhoneVersionCode : " + app.getRemotePhoneVersionCode());
        AppState state = app.getState();
        AppState.DownloadState downloadState = state.getDownloadState();
        if (app.getRemoteWatchVersionCode() > app.getWatchVersionCode()) {
            downloadState.setDownloadWatchApk(true);
        } else {
            downloadState.setDownloadWatchApk(false);
        }
        if (app.getRemotePhoneVersionCode() > app.getPhoneVersionCode()) {
            downloadState.setDownloadPhoneApk(true);
        } else {
            downloadState.setDownloadPhoneApk(false);
        }

        if (downloadState.needDownloadWatchApk() || downloadState.needDownloadPhoneApk()) {
            state.setInstallState(AppState.UPDATE);
        } else {
            state.setInstallState(AppState.INSTALLED);
        }
    }

    /**
     * Turns the update reply into bare RemoteAppInfo objects holding only package names, version
     * codes, version names and rating. The list is empty when the code is not 200, the total is 0
     * or the list is empty. A JSONException stops parsing and returns the apps collected so far.
     */
    public static ArrayList<RemoteAppInfo> parseCheckUpdateResponse(String content) {
        ArrayList<RemoteAppInfo> appInfos = new ArrayList<RemoteAppInfo>();
        try {
            JSONObject json = new JSONObject(content);
            int code = json.getInt("code");
            if (200 == code) {
                JSONObject data = json.getJSONObject("data");
                int total = data.getInt("total");
                JSONArray list = data.getJSONArray("list");
                if (total > 0 && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject appData = list.getJSONObject(i);
                        RemoteAppInfo appInfo = new RemoteAppInfo();
                        // The watch package name, watch version code and star fields are required.
                        // The phone fields are optional, and an empty phone version code leaves
                        // the default value in place.
                        appInfo.setWatchPackageName(appData.getString("watchpackagename"));
                        appInfo.setWatchVersionCode(Integer.valueOf(appData
                                .getString("watchversioncode")));
                        appInfo.setPhonePackageName(appData.optString("phonepackagename"));
                        String phoneVersionCode = appData.optString("phoneversioncode");
                        if (!TextUtils.isEmpty(phoneVersionCode)) {
                            appInfo.setPhoneVersionCode(Integer.valueOf(phoneVersionCode));
                        }
                        appInfo.setWatchVersionName(appData.optString("watchversionname"));
                        appInfo.setPhoneVersionName(appData.optString("phoneversionname"));
                        appInfo.setRating(Float.valueOf(appData.getString("star")));
                        appInfos.add(appInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appInfos;
    }

    /**
     * The context must be an AppInfoActivity, since the callback casts it in order to call
     * updateRating. Nothing is requested without a valid stored account. A null reply leaves the
     * app's rating fields unchanged.
     */
    public static void checkRating(final Context context, final RemoteAppInfo app) {
        AccountRegData account = ClientDataKeeper.readAccountRegData(context);
        if (account.isValid()) {
            retrieveAppInfo(account, app.getWatchPackageName(),
                    new RetrieveAppInfoHandler.OnAppInfoRetrievedListener() {

                        @Override
                        public void onAppInfoRetrieved(String packageName, RemoteAppInfo appInfo) {
                            // The cast happens before the null check, so it runs on every reply.
                            AppInfoActivity activity = (AppInfoActivity) context;
                            if (appInfo == null) {
                                return;
                            }
                            app.setRating(appInfo.getRating());
                            app.setRatingCount(appInfo.getRatingCount());
                            app.setUserRating(appInfo.getUserRating());
                            activity.updateRating();
                        }
                    });
        }
    }

    /**
     * newApp is handed existApp's state through setState, so a fresh store entry shows the same
     * download or install state as the installed entry.
     */
    public static void syncStateWithExistLocalApp(Context context, LocalAppInfo existApp,
            RemoteAppInfo newApp) {
        Log.d(TAG, "Sync With Exist LocalApp : " + newApp.getName());
        Log.d(TAG, "Original State : " + newApp.getState());
        newApp.setState(existApp.getState());
        Log.d(TAG, "Synced State : " + newApp.getState());
    }

    /**
     * Used when the incoming store entry replaces one that is mid download or install, so the new
     * object keeps showing that progress.
     */
    public static void syncStateWithExistRemoteApp(RemoteAppInfo existApp, RemoteAppInfo newApp) {
        Log.d(TAG, "Sync With Exist RemoteApp : " + newApp.getName());
        Log.d(TAG, "Original State : " + newApp.getState());
        newApp.setState(existApp.getState());
        Log.d(TAG, "Synced State : " + newApp.getState());
    }

    /**
     * Copies the server-side version codes and names, phone package name and rating into the
     * installed entry, and marks it as in the store. The local watch version code is left
     * untouched so checkLocalAppUpdateState can compare against it.
     */
    public static void updateRemoteInfo(LocalAppInfo localApp, RemoteAppInfo remoteInfo) {
        localApp.setRemoteWatchVersionCode(remoteInfo.getWatchVersionCode());
        localApp.setRemotePhoneVersionCode(remoteInfo.getPhoneVersionCode());
        localApp.setPhonePackageName(remoteInfo.getPhonePackageName());
        localApp.setRemoteWatchVersionName(remoteInfo.getWatchVersionName());
        localApp.setRemotePhoneVersionName(remoteInfo.getPhoneVersionName());
        localApp.setRating(remoteInfo.getRating());
        localApp.setInStore(true);
    }

    /**
     * Handles the batch update check. For each returned package that is installed, it updates the
     * remote info and recomputes the state unless a download or install is running, then gives the
     * matching store entry that state. The update-all tip is toggled after both success and
     * failure.
     */
    public static class CheckUpdateHandler extends AsyncHttpResponseHandler {

        private Context mContext;
        private Fragment mFragment;

        public CheckUpdateHandler(Context context, Fragment fragment) {
            mContext = context;
            mFragment = fragment;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "CheckUpdate On Start!!");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "CheckUpdate On Failure!!");
            Log.w(TAG, error);
            if (mFragment instanceof AppListFragment) {
                ((AppListFragment) mFragment).toggleUpdateAllTip();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "CheckUpdate On Success!!");
            String content = new String(responseBody);
            Log.v(TAG, "Content : ------------------------------\n" + content);
            ArrayList<RemoteAppInfo> remoteAppInfos = AppStoreUtils.parseCheckUpdateResponse(content);

            AppList appList = AppList.getList();
            for (RemoteAppInfo remoteAppInfo : remoteAppInfos) {
                LocalAppInfo app =
                        appList.findLocalAppByPackage(remoteAppInfo.getWatchPackageName());
                if (app != null) {
                    AppState existAppState = app.getState();
                    // skip apps that are downloading or installing
                    if (existAppState.getInstallState() != AppState.DOWNLOADING
                            && existAppState.getInstallState() != AppState.INSTALLING) {
                        // Rechecking a busy app here would overwrite DOWNLOADING or INSTALLING
                        // with UPDATE or INSTALLED and drop the progress display.
                        AppStoreUtils.updateRemoteInfo(app, remoteAppInfo);
                        AppStoreUtils.checkLocalAppUpdateState(mContext, app);
                        AppStoreUtils.updateAppViewState(app);
                    }
                    // The store entry is synced even for busy apps, so it follows the installed
                    // entry's state in every case.
                    RemoteAppInfo remoteApp =
                            appList.findRemoteAppByPackage(app.getWatchPackageName());
                    if (remoteApp != null) {
                        AppStoreUtils.syncStateWithExistLocalApp(mContext, app, remoteApp);
                        AppStoreUtils.updateAppViewState(remoteApp);
                    }
                }
            }
            if (mFragment instanceof AppListFragment) {
                ((AppListFragment) mFragment).toggleUpdateAllTip();
            }
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "CheckUpdate On Finish!!");
        }

    }

    /**
     * Writes one apk into the temp file handed to the library and advances the app's shared
     * download progress. mLastBytesWritten holds the cumulative byte count from this handler's
     * previous progress callback and starts at 0.
     */
    public static class DownloadApkHandler extends FileAsyncHttpResponseHandler {

        private Context mContext;
        private AccountRegData mAccount;
        private File mTempFile;
        private RemoteAppInfo mApp;
        private int mLastBytesWritten;

        public DownloadApkHandler(Context context, AccountRegData account, File file,
                RemoteAppInfo app) {
            super(file);
            mContext = context;
            mAccount = account;
            mTempFile = file;
            mApp = app;
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.d(TAG, "Download On Start!!");
            mApp.getState().setInstallState(AppState.DOWNLOADING);
            updateRelatedAppViews(mApp);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            AppState.DownloadState downloadState = mApp.getState().getDownloadState();
            downloadState.setDownloadProgress(downloadState.getDownloadProgress()
                    + (bytesWritten - mLastBytesWritten));
            mLastBytesWritten = bytesWritten;
            updateRelatedAppViews(mApp);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "Download On Failure : " + mTempFile.getPath());
            Log.w(TAG, error);
            if (headers != null) {
                for (Header h : headers) {
                    Log.v(TAG, h.getName() + " : " + h.getValue());
                }
            }
            // The failure is reported before the temp file is removed; onFinish also deletes the
            // file if it still exists.
            AppStoreUtils.onApkFileDownloaded(mContext, mApp.getWatchPackageName(), false);
            if (mTempFile.exists()) {
                mTempFile.delete();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            Log.d(TAG, "Download On Success!!");
            if (headers != null) {
                for (Header h : headers) {
                    Log.d(TAG, h.getName() + " : " + h.getValue());
                }
            }
            // Stripping ".tmp" gives the final name, so ".../com.example.clock_phone.apk.tmp"
            // becomes ".../com.example.clock_phone.apk". Any older file at that path is removed
            // before the rename.
            String tempPath = mTempFile.getPath();
            File apkFile =
                    new File(tempPath.substring(0, tempPath.length() - SUFFIX_TEMP.length()));
            if (apkFile.exists()) {
                apkFile.delete();
            }
            mTempFile.renameTo(apkFile);
            // An apk that fails verification is reported, not downloaded again.
            checkAppDownloadState(mContext, mApp);
            AppState.DownloadState downloadState = mApp.getState().getDownloadState();
            // The file name suffix tells which apk just arrived, and only that apk's verified flag
            // decides the failure.
            if (!(apkFile.getName().endsWith(SUFFIX_WATCH + SUFFIX_APK) ? downloadState.watchApkDownloaded()
                    : downloadState.phoneApkDownloaded())) {
                AppStoreUtils.onApkFileDownloaded(mContext, mApp.getWatchPackageName(), false);
                return;
            }
            // Continues the chain: downloads the other needed apk, or installs once everything is
            // present.
            AppStoreUtils.downloadAndInstallApp(mContext, mAccount, mApp);
        }

        @Override
        public void onFinish() {
            // After a successful rename the temp name no longer exists, so this only removes
            // leftovers from failed transfers.
            Log.d(TAG, "Download On Finish!!");
            if (mTempFile.exists()) {
                mTempFile.delete();
            }
        }

    }

    /**
     * Handles the rating reply. Inside data.list, success 1 means the rating was stored and the
     * shown rating is refetched through checkRating. Codes 2 (not logged in) and 3 (already rated)
     * are only logged. The server's message is toasted for every result whenever the reply code is
     * 200.
     */
    public static class RateAppHandler extends AsyncHttpResponseHandler {

        private Context mContext;
        private RemoteAppInfo mApp;

        public RateAppHandler(Context context, RemoteAppInfo app) {
            mContext = context;
            mApp = app;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "RateApp On Start!!");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "RateApp On Failure!!");
            Log.w(TAG, error);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "RateApp On Success!!");
            String content = new String(responseBody);
            Log.v(TAG, "Content : ------------------------------\n" + content);
            try {
                JSONObject json = new JSONObject(content);
                if (json.getInt("code") == 200) {
                    JSONObject resultJson = json.getJSONObject("data").getJSONObject("list");
                    int result = resultJson.getInt("success");
                    String msg = resultJson.getString("message");
                    switch (result) {
                        case 1:
                            Log.d(TAG, "Rate Success : " + mApp.getName());
                            checkRating(mContext, mApp);
                            break;
                        case 2:
                            Log.d(TAG, "Rate None Login : " + mApp.getName());
                            break;
                        case 3:
                            Log.d(TAG, "Rate Duplicate : " + mApp.getName());
                            break;
                        default:
                            break;
                    }
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "RateApp On Finish!!");
        }

    }

    /**
     * Parses the ad list into AdBannerItem objects, each with an image and a target URL, and
     * passes them to the fragment's banner. The banner is shown even when the list ends up empty,
     * such as after a non-200 code or a parse error midway, while a failed request dismisses it.
     */
    public static class RetrieveAdsHandler extends AsyncHttpResponseHandler {

        private Fragment mFragment;

        public RetrieveAdsHandler(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "RetrieveAds On Start!!");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "RetrieveAds On Failure!!");
            Log.w(TAG, error);
            if (mFragment != null && mFragment instanceof AppShowFragment) {
                ((AppShowFragment) mFragment).dismissAdBanner();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "RetrieveAds On Success!!");
            String content = new String(responseBody);
            Log.v(TAG, "Content : ------------------------------\n" + content);

            ArrayList<AdBannerItem> adItems = new ArrayList<AdBannerItem>();
            try {
                JSONObject json = new JSONObject(content);
                if (json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");
                    int total = data.getInt("total");
                    if (total > 0) {
                        JSONArray adsData = data.getJSONArray("list");
                        for (int i = 0; i < adsData.length(); i++) {
                            AdBannerItem item = new AdBannerItem();
                            JSONObject adData = (JSONObject) adsData.get(i);
                            item.setImgUrl(adData.getString("img"));
                            item.setUrl(adData.getString("url"));
                            adItems.add(item);
                            Log.d(TAG, "Retrieve Ad : " + item.getUrl());
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mFragment != null && mFragment instanceof AppShowFragment) {
                ((AppShowFragment) mFragment).showAdBanner(adItems);
            }
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "RetrieveAds On Finish!!");
        }

    }

    /**
     * First step of a download: reads the apk URL from data.list.apkurl and starts the file
     * transfer into the same temp file. onStart marks the app DOWNLOADING so the row changes
     * before any bytes arrive.
     */
    public static class RetrieveApkAddressHandler extends AsyncHttpResponseHandler {

        private Context mContext;
        private AccountRegData mAccount;
        private File mTempFile;
        private RemoteAppInfo mApp;

        public RetrieveApkAddressHandler(Context context, AccountRegData account, File tempFile,
                RemoteAppInfo app) {
            mContext = context;
            mAccount = account;
            mTempFile = tempFile;
            mApp = app;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "RetrieveApkAddress On Start!!");
            mApp.getState().setInstallState(AppState.DOWNLOADING);
            AppStoreUtils.updateRelatedAppViews(mApp);
       }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "RetrieveApkAddress On Failure!!");
            Log.w(TAG, error);
            if (headers != null) {
                for (Header h : headers) {
                    Log.v(TAG, h.getName() + " : " + h.getValue());
                }
            }
            AppStoreUtils.onApkFileDownloaded(mContext, mApp.getWatchPackageName(), false);
            if (mTempFile.exists()) {
                mTempFile.delete();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String content = new String(responseBody);
            Log.d(TAG, "Retrieve Apk Address On Success : " + content);
            String downloadUrl = null;

            try {
                JSONObject json = new JSONObject(content);
                if (json.getInt("code") == 200) {
                    downloadUrl =
                            json.getJSONObject("data").getJSONObject("list").getString("apkurl");
                    Log.d(TAG, "Download Apk Address : " + downloadUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing or empty URL, a non-200 code or a parse error all go through onFailure
            // with a null error, which reports the failed download and removes the temp file.
            if (downloadUrl != null && !"".equals(downloadUrl)) {
                ZWatchRestClient.downloadApkAsync(downloadUrl, new DownloadApkHandler(mContext,
                        mAccount, mTempFile, mApp));
            } else {
                onFailure(statusCode, headers, responseBody, null);
            }
        }
    }

    /**
     * Parses a single app's details. Only a reply with a total of exactly 1 yields an app, built
     * by ZWatchRestClient.parseApkSimpleInfo. The listener gets null on any other successful
     * reply, and is not called at all when the request fails.
     */
    public static class RetrieveAppInfoHandler extends AsyncHttpResponseHandler {

        public interface OnAppInfoRetrievedListener {
            void onAppInfoRetrieved(String packageName, RemoteAppInfo appInfo);
        }

        private String mPackageName;
        private OnAppInfoRetrievedListener mListener;

        public RetrieveAppInfoHandler(String packageName, OnAppInfoRetrievedListener listener) {
            mPackageName = packageName;
            mListener = listener;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "RetrieveAppInfo On Start!!");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            Log.w(TAG, "RetrieveAppInfo On Failure!!");
            Log.w(TAG, error);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "RetrieveAppInfo On Success!!");
            String content = new String(responseBody);
            Log.v(TAG, "Content : ------------------------------\n" + content);

            RemoteAppInfo appInfo = null;

            try {
                JSONObject json = new JSONObject(content);
                if (json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");
                    int total = data.getInt("total");
                    if (total == 1) {
                        JSONObject appInfoJson = data.getJSONObject("list");
                        appInfo = ZWatchRestClient.parseApkSimpleInfo(appInfoJson);
                    }
                }
                Log.d(TAG, "Retrieve App Info : " + mPackageName);
                if (appInfo != null) {
                    appInfo.log(TAG);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mListener != null) {
                mListener.onAppInfoRetrieved(mPackageName, appInfo);
            }
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "RetrieveAppInfo On Finish!!");
        }

    }

    /**
     * Loads one catalogue page into AppList and refreshes the store list. The constructor fixes
     * the requested page number so a reply for a different page can be ignored.
     */
    public static class RetrieveAppListHandler extends AsyncHttpResponseHandler {

        private Fragment mFragment;
        private int mPageNum;
        private AppList mAppList;

        public RetrieveAppListHandler(Fragment fragment, int pageNum) {
            mFragment = fragment;
            mPageNum = pageNum;
            mAppList = AppList.getList();
        }

        @Override
        public void onStart() {
            Log.d(TAG, "RetrieveAppList On Start!!");
            // The footer spinner is used only for later pages. The first page relies on the list
            // and pull-to-refresh views, which onFinish dismisses.
            if (mPageNum > 1) {
                if (mFragment instanceof AppShowFragment) {
                    ((AppShowFragment) mFragment).showFooterLoadingView();
                }
            }
            sIsRetrievingAppList = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.w(TAG, "RetrieveAppList  On Failure!!");
            Log.w(TAG, error);

            // If the fragment is no longer attached to an activity, nothing is touched.
            Context context = mFragment.getActivity();
            if (context == null) {
                Log.w(TAG, "NoActivity!!");
                return;
            }

            ListView listView = null;
            if (mFragment instanceof AppShowFragment) {
                listView = ((AppShowFragment) mFragment).getListView();
            }
            if (listView == null) {
                Log.w(TAG, "NoListView!!");
                return;
            }

            // A failed load of any page, not only the first, empties the store list and redraws
            // it.
            mAppList.clearRemoteApps();
            ListAdapter adapter = listView.getAdapter();
            // With header or footer views the list wraps its adapter, so the wrapped one is
            // notified. Either way it must be a BaseAdapter for the cast to hold.
            if (adapter instanceof WrapperListAdapter) {
                ((BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter())
                        .notifyDataSetChanged();
            } else {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }

        @Override
        public void onSuccess(int statusCode, String content) {
            Log.v(TAG, "RetrieveAppList On Success : " + content);

            Context context = mFragment.getActivity();
            if (context == null) {
                Log.w(TAG, "NoActivity!!");
                return;
            }
            
            ApkPageInfoData pageInfo = ZWatchRestClient.parseApkPageInfo(content);
            if (pageInfo.isValid()) {
                // A reply for a page other than the one requested is dropped without changing the
                // paging fields.
                if (mPageNum != pageInfo.getPageNo()) {
                    return;
                }
                // Total and page number change only for accepted pages, so retrieveAppListNextPage
                // asks for the page after this one.
                sRetrieveAppListTotal = pageInfo.getTotal();
                sRetrieveAppListPageNum = mPageNum;
                ArrayList<RemoteAppInfo> newApps = pageInfo.getAllApkInfos();
                for (RemoteAppInfo newApp : newApps) {
                    newApp.log(TAG);
                    LocalAppInfo localApp =
                            mAppList.findLocalAppByPackage(newApp.getWatchPackageName());
                    // An installed app gets fresh server info unless it is busy. The store entry
                    // is then given the installed app's state, and continue skips the store-entry
                    // check below.
                    if (localApp != null) {
                        AppState existAppState = localApp.getState();
                        // skip apps that are downloading or installing
                        if (existAppState.getInstallState() != AppState.DOWNLOADING
                                && existAppState.getInstallState() != AppState.INSTALLING) {
                            AppStoreUtils.updateRemoteInfo(localApp, newApp);
                            AppStoreUtils.checkLocalAppUpdateState(context, localApp);
                            AppStoreUtils.updateAppViewState(localApp);
                        }
                        AppStoreUtils.syncStateWithExistLocalApp(context, localApp, newApp);
                        continue;
                    }
                    // When there is no installed copy, a store entry already in the list that is
                    // mid download or install passes its state to the incoming object, so the
                    // progress survives the reload.
                    RemoteAppInfo remoteApp =
                            mAppList.findRemoteAppByPackage(newApp.getWatchPackageName());
                    if (remoteApp != null) {
                        AppState existAppState = remoteApp.getState();
                        // keep the running download or install state
                        if (existAppState.getInstallState() == AppState.DOWNLOADING
                                || existAppState.getInstallState() == AppState.INSTALLING) {
                            AppStoreUtils.syncStateWithExistRemoteApp(remoteApp, newApp);
                        }
                    }
                }
                // All incoming apps are handed to AppList only after their states were synced
                // above.
                mAppList.addRemoteApps(newApps);

                ListView listView = null;
                if (mFragment instanceof AppShowFragment) {
                    listView = ((AppShowFragment) mFragment).getListView();
                }
                if (listView == null) {
                    Log.w(TAG, "NoListView!!");
                    return;
                }

                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof WrapperListAdapter) {
                    ((BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter())
                            .notifyDataSetChanged();
                } else {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "RetrieveAppList On Finish!!");
            // Runs after both success and failure. It shows the list, ends pull-to-refresh and
            // hides the footer for later pages. Clearing the busy flag last lets the next
            // retrieveAppList call through.
            if (mFragment instanceof AppShowFragment) {
                ((AppShowFragment) mFragment).setListShown(true);
                ((AppShowFragment) mFragment).dismissPullToRefresh();
                if (mPageNum > 1) {
                    ((AppShowFragment) mFragment).dismissFooterLoadingView();
                }
            }
            sIsRetrievingAppList = false;
        }
    }
}
