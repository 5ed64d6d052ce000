/*
 * Robolectric tests of the phone's app store against VendorServer and the Watch helper. They cover
 * paging, pull-to-refresh and the failure view of the store list, late or out-of-order HTTP
 * answers, app details and rating, login and registration, updates and installs on a connected
 * watch, and the local checks of update state and downloaded apks. AppList, the AppStoreUtils
 * flags and DefaultSyncManager are process-wide, so each test starts from StoreRun.reset and ends
 * by disconnecting and resetting Watch. Started activities are read back as strings through
 * nextStarted.
 */
package cn.solvodor.indroidsync.appstore;

import static cn.solvodor.indroidsync.appstore.StoreRun.await;
import static cn.solvodor.indroidsync.appstore.StoreRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appmanager.AppListFragment;
import cn.solvodor.indroidsync.appstore.activity.AppInfoActivity;
import cn.solvodor.indroidsync.appstore.activity.AppShowFragment;
import cn.solvodor.indroidsync.appstore.activity.LoginActivity;
import cn.solvodor.indroidsync.appstore.activity.RegisterActivity;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppState;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;
import cn.solvodor.indroidsync.appstore.model.RemoteAppInfo;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.StoreRoutes;
import cn.solvodor.standin.VendorServer;
import cn.solvodor.standin.Watch;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private static final String EMAIL = "demo@gowatch.example";
	/**
	 * Expected nextStarted strings: LOGIN is the login screen started with no packagename extra,
	 * and DETAILS is the details screen prefix to which a package suffix is added.
	 */
	private static final String LOGIN = ".appstore.activity.LoginActivity null";
	private static final String DETAILS = ".appstore.activity.AppInfoActivity com.gowatch.";
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final AppList mApps = AppList.getList();
	/**
	 * The folder where downloaded apks are expected; nextStarted strips this path from install
	 * prompts.
	 */
	private final File mDownloads = new File(Environment.getExternalStorageDirectory(), "ZWatch/download");

	@Before
	public void setUp() throws Exception {
		StoreRun.reset();
	}

	@After
	public void tearDown() {
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	/** The next activity started: its class and "packagename", or an install prompt's apk file. */
	private String nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An install prompt is recognised by the apk MIME type, and its data path must name a file
		// that already exists.
		if ("application/vnd.android.package-archive".equals(intent.getType())) {
			assertTrue(new File(intent.getData().getPath()).exists());
			// For example, <downloads>/<pkg>_phone.apk becomes <pkg>_phone.apk.
			return intent.getData().getPath().replace(mDownloads.getPath() + "/", "");
		}
		// Any other start must name a component; a missing packagename extra prints as null, which
		// is why LOGIN ends in null.
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("packagename");
	}

	private AppInfoActivity details(String pkg, final String name) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zwatch://appinfo?id=" + pkg));
		final AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, view).setup().get();
		await(() -> name.equals(text(info, R.id.appstore_appinfo_name_tv)));
		return info;
	}

	private int watchVersion(String pkg) throws Exception {
		// Loops over a toArray snapshot instead of the live list.
		for (JSONObject app : Watch.get().apps.toArray(new JSONObject[0])) {
			if (app.getString("package").equals(pkg)) {
				return app.getInt("versionCode");
			}
		}
		// 0 means that the watch does not list the package.
		return 0;
	}

	private void connectWatch() throws Exception {
		DefaultSyncManager.getDefault().connect(Host.pairedWatch().getAddress());
		// The test waits for isConnected before it touches the watch.
		await(() -> DefaultSyncManager.getDefault().isConnected());
	}

	@Test
	public void storeListPagesOnScrollEndShowsAdsRefreshesAndFails() throws Exception {
		AppShowFragment store = new AppShowFragment();
		ActivityController<StoreRun.FragmentHost> host = StoreRun.show(store);
		final ListView list = store.getListView();
		// The first page holds 10 apps and the list has one header view.
		await(() -> mApps.getRemoteAppsSize() == 10 && list.getHeaderViewsCount() == 1);
		assertTrue(AppStoreUtils.hasNextPage());
		final boolean[] answered = new boolean[1];
		// Asks for page 1 again with a handler built with 2. Once that answer has finished, the
		// list must still hold 10 apps, so this out-of-turn answer adds no rows.
		ZWatchRestClient.getApkListAsync(1, 10, new AppStoreUtils.RetrieveAppListHandler(store, 2) {
			@Override
			public void onFinish() {
				super.onFinish();
				answered[0] = true;
			}
		});
		await(() -> answered[0]);
		assertEquals(10, mApps.getRemoteAppsSize());

		// The list's scroll listener is taken by reflection and called directly. A window whose
		// last visible row is the last item (first = count - 4, 4 visible), followed by the idle
		// state, counts as a scroll to the end and loads the next page.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, list.getCount() - 4, 4, list.getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page brings the total to 12, and after it hasNextPage is false.
		await(() -> mApps.getRemoteAppsSize() == 12 && !AppStoreUtils.sIsRetrievingAppList);
		assertFalse(AppStoreUtils.hasNextPage());

		final PullToRefreshLayout layout = (PullToRefreshLayout) store.getView().findViewById(R.id.ptr_layout);
		StoreRun.pull(list);
		assertTrue(layout.isRefreshing());
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		// A refresh starts again from the first page, so the list falls back to 10 apps.
		await(() -> !layout.isRefreshing() && mApps.getRemoteAppsSize() == 10);
		// With the routes failing, the refresh ends and the header view is taken away.
		StoreRoutes.sDown = true;
		StoreRun.pull(list);
		await(() -> !layout.isRefreshing() && list.getHeaderViewsCount() == 0);
		// back to the app later: the rows are redrawn on resume and only the failure view shows
		host.pause().resume();
		// R.id.empty is the failure view; the list is hidden, so the next pull is made on this
		// view.
		View failed = store.getView().findViewById(R.id.empty);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Routes are restored before the pull, so this refresh succeeds and rows show again.
		StoreRoutes.sDown = false;
		StoreRun.pull(failed);
		assertTrue(layout.isRefreshing());
		await(() -> !layout.isRefreshing() && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
	}

	@Test
	public void answerIsHandledAfterAGarbageCollection() throws Exception {
		final String[] ads = new String[1];
		ZWatchRestClient.getAdsAsync(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				ads[0] = content;
			}
		});
		// A garbage collection runs once posted work runs, before the answer is handled; the test
		// expects the handler to be reached anyway.
		Host.collectGarbageOncePosted();
		Host.idle();
		// String.valueOf turns a missing answer into "null", so the check fails instead of
		// throwing.
		assertTrue(String.valueOf(ads[0]).contains("\"code\":200"));
	}

	@Test
	public void aRequestHeldWhileAnotherIsAnsweredGetsItsOwnAnswer() throws Exception {
		// Reaches the static sClient by reflection to get its Apache DefaultHttpClient and add an
		// interceptor.
		DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) ReflectionHelpers.getStaticField(
				ZWatchRestClient.class, "sClient")).getHttpClient();
		final CountDownLatch otherAnswered = new CountDownLatch(1);
		final AtomicInteger sent = new AtomicInteger();
		// the first request to go out waits, half sent, until the other one has its answer
		HttpRequestInterceptor hold = (request, context) -> {
			// Only the first request through the interceptor blocks, for at most 5 s, and then it
			// goes on regardless.
			if (sent.incrementAndGet() == 1) {
				try {
					otherAnswered.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Wrapped because an Apache request interceptor may throw only IOException or
					// HttpException.
					throw new IOException(e);
				}
			}
		};
		// Index 0 puts it first among the client's interceptors.
		http.addRequestInterceptor(hold, 0);
		// answers[0] counts successes and answers[1] counts finishes.
		final int[] answers = new int[2];
		try {
			for (int i = 0; i < 2; i++) {
				ZWatchRestClient.getAdsAsync(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						answers[0]++;
					}

					@Override
					public void onFinish() {
						answers[1]++;
					}
				});
			}
			// One request finishes while the other is held. Releasing the latch lets the held one
			// finish too, and two successes show that each handler got its own answer.
			await(() -> answers[1] == 1);
			otherAnswered.countDown();
			await(() -> answers[1] == 2);
		} finally {
			// Removed in finally because the client is static and would otherwise hold later
			// tests' requests.
			http.removeRequestInterceptorByClass(hold.getClass());
		}
		assertEquals(2, answers[0]);
	}

	@Test
	public void appDetailsFromTheListFromTheExtraAndFromAUri() throws Exception {
		AppShowFragment store = new AppShowFragment();
		StoreRun.show(store);
		ListView list = store.getListView();
		await(() -> mApps.getRemoteAppsSize() == 10);
		// Offsetting by getHeaderViewsCount clicks the first app row rather than the header.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent fromList = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, fromList).setup().get();
		// The first app's details: its name, its size shown as 82KB, and a gallery whose first
		// child has two children.
		assertEquals("Weather", text(info, R.id.appstore_appinfo_name_tv));
		assertEquals("82KB", text(info, R.id.appstore_appinfo_app_size_tv));
		ViewGroup gallery = (ViewGroup) info.findViewById(R.id.appstore_appinfo_gallery);
		assertEquals(2, ((ViewGroup) gallery.getChildAt(0)).getChildCount());
		RatingBar rate = (RatingBar) info.findViewById(R.id.appstore_appinfo_rating_click_rb);
		// Rating while logged out opens login instead.
		rate.getOnRatingBarChangeListener().onRatingChanged(rate, 4, true);
		assertEquals(LOGIN, nextStarted());

		// With the remote list empty and no login, details opened by extra finish at once and
		// start login.
		mApps.clearRemoteApps();
		Intent byExtra = new Intent().putExtra("packagename", "com.gowatch.compass");
		assertTrue(Robolectric.buildActivity(AppInfoActivity.class, byExtra).setup().get().isFinishing());
		assertEquals(LOGIN, nextStarted());
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		// After login the same extra loads the app from the store, and an empty developer url
		// shows as an empty string.
		final AppInfoActivity compass = Robolectric.buildActivity(AppInfoActivity.class, byExtra).setup().get();
		await(() -> "Compass".equals(text(compass, R.id.appstore_appinfo_name_tv)));
		assertEquals("", text(compass, R.id.appstore_appinfo_developer_url_tv));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zwatch://appinfo?id=com.gowatch.timer"));
		assertEquals(AppInfoActivity.class.getName(),
				mContext.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		details("com.gowatch.timer", "Timer");
	}

	@Test
	public void ratingAnAppRefreshesItsCount() throws Exception {
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		final AppInfoActivity info = details("com.gowatch.heartrate", "Heart Rate");
		// The count goes from 1 to 2 after rating, a thank-you toast shows and the rating region
		// is hidden.
		assertEquals("1", text(info, R.id.appstore_appinfo_rating_count_tv));
		RatingBar rate = (RatingBar) info.findViewById(R.id.appstore_appinfo_rating_click_rb);
		rate.getOnRatingBarChangeListener().onRatingChanged(rate, 3, true);
		await(() -> "2".equals(text(info, R.id.appstore_appinfo_rating_count_tv)));
		assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, info.findViewById(R.id.rating_region).getVisibility());
	}

	@Test
	public void loginRejectsBadInputAndWrongPasswordRegisterThenLogin() throws Exception {
		String invalid = mContext.getString(R.string.tip_invalid_email_password);
		// A malformed email and the short password 12345 both get the invalid-input tip, while a
		// well-formed but wrong password gets "Login failed".
		assertFalse(StoreRun.login("not-an-email", "secret1"));
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		assertFalse(StoreRun.login(EMAIL, "12345"));
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		assertFalse(StoreRun.login(EMAIL, "wrong-password"));
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		// No failed attempt may leave valid account data stored.
		assertFalse(ClientDataKeeper.readAccountRegData(mContext).isValid());

		// nanoTime makes the address unique, so registration never collides with an account from
		// an earlier run.
		String email = "new" + System.nanoTime() + "@gowatch.example";
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.in_email_et)).setText(email);
		((EditText) register.findViewById(R.id.in_pass_et)).setText("newpass1");
		register.findViewById(R.id.register_btn).performClick();
		await(() -> register.isFinishing());
		assertTrue(ClientDataKeeper.readAccountRegData(mContext).isValid());
		assertTrue(StoreRun.login(email, "newpass1"));
	}

	@Test
	public void myAppsCheckUpdatesOpenStorePagesAndUpdateAll() throws Exception {
		connectWatch();
		AppListFragment apps = new AppListFragment();
		StoreRun.show(apps);
		final ListView list = (ListView) apps.getView().findViewById(R.id.list);
		// getCount includes the header, so this waits for the header plus three items.
		await(() -> list.getHeaderViewsCount() == 1 && list.getCount() == 4);
		assertEquals("1 apps can be updated", text(apps.getActivity(), R.id.update_count));
		// Clicks every LocalAppInfo row; the position also serves as the id argument.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof LocalAppInfo) {
				list.performItemClick(null, i, i);
			}
		}
		// One app is not in the store and only gets a toast; the other two open their details in
		// list order.
		assertEquals("Settings is not in the store", ShadowToast.getTextOfLatestToast());
		assertEquals(DETAILS + "weather", nextStarted());
		assertEquals(DETAILS + "stopwatch", nextStarted());

		// Updating everything asks for a login first.
		apps.getView().findViewById(R.id.update_all).performClick();
		assertEquals(LOGIN, nextStarted());
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		apps.getView().findViewById(R.id.update_all).performClick();
		// The update reaches the watch as versionCode 4, and then the phone apk is offered for
		// install.
		await(() -> watchVersion("com.gowatch.weather") == 4
				&& "Install 'Weather' succeeded!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("com.gowatch.weather_phone.apk", nextStarted());
		// After a pull the weather row must show version name 1.3.
		StoreRun.pull(list);
		await(() -> "1.3".equals(listedVersion(list, "com.gowatch.weather")));
	}

	/**
	 * Returns null when no LocalAppInfo row has the package; the instanceof check skips header
	 * rows.
	 */
	private static String listedVersion(ListView list, String pkg) {
		for (int i = 0; i < list.getCount(); i++) {
			Object app = list.getItemAtPosition(i);
			if (app instanceof LocalAppInfo && pkg.equals(((LocalAppInfo) app).getWatchPackageName())) {
				return ((LocalAppInfo) app).getWatchVersionName();
			}
		}
		return null;
	}

	@Test
	public void installFromTheStoreSendsTheWatchApkAndPromptsThePhoneApk() throws Exception {
		connectWatch();
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		AppInfoActivity info = details("com.gowatch.findphone", "Find Phone");
		// An app that is not yet on the watch offers Install. One click puts versionCode 1 on the
		// watch and then prompts for the phone apk.
		assertEquals("Install", text(info, R.id.appstore_appinfo_operate_btn));
		info.findViewById(R.id.appstore_appinfo_operate_btn).performClick();
		await(() -> watchVersion("com.gowatch.findphone") == 1);
		assertEquals("com.gowatch.findphone_phone.apk", nextStarted());
	}

	@Test
	public void aRefusedApkAddressOrAnApkOfAnotherVersionEndsTheDownload() throws Exception {
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		AppShowFragment store = new AppShowFragment();
		StoreRun.show(store);
		await(() -> mApps.getRemoteAppsSize() == 10);
		final RemoteAppInfo compass = mApps.findRemoteAppByPackage("com.gowatch.compass");
		View install = null;
		// Matches the button whose tag is this very RemoteAppInfo object (identity, not equals);
		// install stays null if that row is not among the laid-out children.
		for (int i = 0; i < store.getListView().getChildCount(); i++) {
			View button = store.getListView().getChildAt(i).findViewById(R.id.opertions_1);
			if (button != null && button.getTag() == compass) {
				install = button;
			}
		}
		// a session that the store no longer knows: the apk address is refused
		AccountRegData account = ClientDataKeeper.readAccountRegData(mContext);
		// Replaces the stored security value with one that the server does not know.
		account.setSecurity("expired");
		ClientDataKeeper.writeAccountRegData(mContext, account);
		install.performClick();
		await(() -> "Download 'Compass' failed!!".equals(ShadowToast.getTextOfLatestToast()));
		// A failed download leaves the app in INSTALL and leaves no .tmp partial file behind.
		assertEquals(AppState.INSTALL, compass.getState().getInstallState());
		assertFalse(new File(mDownloads, "com.gowatch.compass_watch.apk.tmp").exists());

		// the list names a version that the apk the store sends is not
		assertTrue(StoreRun.login(EMAIL, "secret1"));
		// The listed watch version becomes 3, so the apk that is served no longer matches and the
		// download ends with the same failure.
		compass.setWatchVersionCode(3);
		install.performClick();
		await(() -> "Download 'Compass' failed!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(AppState.INSTALL, compass.getState().getInstallState());
	}

	@Test
	public void registerOrLoginClosedWhileItsRequestRunsTakesItsProgressDialogAlong() throws Exception {
		DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) ReflectionHelpers.getStaticField(
				ZWatchRestClient.class, "sClient")).getHttpClient();
		final CountDownLatch answer = new CountDownLatch(1);
		// Holds every request for up to 5 s, so each one is still running when its activity
		// closes.
		HttpRequestInterceptor hold = (request, context) -> {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		};
		http.addRequestInterceptor(hold, 0);
		try {
			ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
			((EditText) register.get().findViewById(R.id.in_email_et)).setText("late" + System.nanoTime() + "@gowatch.example");
			((EditText) register.get().findViewById(R.id.in_pass_et)).setText("newpass1");
			register.get().findViewById(R.id.register_btn).performClick();
			// Waits for the progress dialog that the click shows while the request runs.
			await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			// Destroying the activity mid-request must also dismiss its dialog.
			register.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
			((EditText) login.get().findViewById(R.id.in_accounts_et)).setText(EMAIL);
			((EditText) login.get().findViewById(R.id.in_password_et)).setText("secret1");
			login.get().findViewById(R.id.login_btn).performClick();
			// The latest dialog is now the login's own dialog.
			await(() -> ShadowDialog.getLatestDialog().isShowing());
			login.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Released in finally, so the held requests go on even if an assertion failed.
			answer.countDown();
			http.removeRequestInterceptorByClass(hold.getClass());
		}
		// both held answers are handled in this test, not in the next one's setup
		await(() -> ShadowToast.shownToastCount() == 2);
	}

	/**
	 * Adds a LocalAppInfo with the given package, version code and install state to the shared
	 * AppList and returns it so the test can read its state afterwards.
	 */
	private LocalAppInfo local(String pkg, int version, int state) {
		LocalAppInfo app = new LocalAppInfo();
		app.setWatchPackageName(pkg);
		app.setWatchVersionCode(version);
		app.getState().setInstallState(state);
		mApps.addLocalApp(app);
		return app;
	}

	@Test
	public void checkUpdateMarksNewerAsUpdateEqualAsInstalledAndSkipsDownloads() throws Exception {
		LocalAppInfo weather = local("com.gowatch.weather", 3, AppState.INSTALLED);
		LocalAppInfo stopwatch = local("com.gowatch.stopwatch", 1, AppState.UPDATE);
		LocalAppInfo compass = local("com.gowatch.compass", 1, AppState.DOWNLOADING);
		// The answer lists weather at 4 against local 3, stopwatch at 1, equal to local, and
		// compass at 2 against local 1 while compass is DOWNLOADING.
		String answer = "{'code':200,'data':{'total':3,'list':[{'watchpackagename':'com.gowatch.weather',"
				+ "'watchversioncode':'4','star':'0'},{'watchpackagename':'com.gowatch.stopwatch','watchversioncode':'1',"
				+ "'star':'0'},{'watchpackagename':'com.gowatch.compass','watchversioncode':'2','star':'0'}]}}";
		// onSuccess is called directly with the body bytes, so no request is sent.
		new AppStoreUtils.CheckUpdateHandler(mContext, null).onSuccess(200, null, answer.getBytes());
		// A newer version becomes UPDATE, an equal one becomes INSTALLED even though it was
		// UPDATE, and a DOWNLOADING app keeps its state and is not marked as in the store.
		assertEquals(AppState.UPDATE, weather.getState().getInstallState());
		assertEquals(AppState.INSTALLED, stopwatch.getState().getInstallState());
		assertEquals(AppState.DOWNLOADING, compass.getState().getInstallState());
		assertFalse(compass.isInStore());
	}

	@Test
	public void aDownloadedApkCountsOnlyWhenPackageAndVersionMatch() throws Exception {
		RemoteAppInfo app = new RemoteAppInfo();
		app.setWatchPackageName("com.gowatch.compass");
		app.setWatchVersionCode(2);
		app.setWatchApkSize(24000);
		app.setDownloadWatchApk(true);
		// This is the object that checkAppDownloadState updates, so it is read after each call.
		AppState.DownloadState download = app.getState().getDownloadState();
		File apk = new File(mDownloads, "com.gowatch.compass_watch.apk");
		mDownloads.mkdirs();
		// A 10-byte file with the right name does not count as the apk.
		Files.write(apk.toPath(), new byte[10]);
		AppStoreUtils.checkAppDownloadState(mContext, app);
		assertFalse(download.watchApkDownloaded());

		// With the w103 apk from VendorServer in place, package and version 2 match, so it counts
		// as downloaded and progress equals the set size of 24000.
		Files.copy(new URL(VendorServer.BASE_URL + "/store/apk/w103/watch.apk").openStream(), apk.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		AppStoreUtils.checkAppDownloadState(mContext, app);
		assertTrue(download.watchApkDownloaded());
		assertEquals(24000, download.getDownloadProgress());
		// Expecting version 3 makes the same file stop counting.
		app.setWatchVersionCode(3);
		AppStoreUtils.checkAppDownloadState(mContext, app);
		assertFalse(download.watchApkDownloaded());
	}
}
