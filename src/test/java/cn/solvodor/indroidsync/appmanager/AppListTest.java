/*
 * Robolectric tests of the app manager page: listing the watch's apps, the empty state when the
 * watch never answers, recreation, uninstall success and refusal, and sending an apk to install.
 * open() connects to the paired watch, hosts an AppFragment in StoreRun.FragmentHost and returns
 * the list of its first pager page. Helpers count rows net of header views, since the update tip
 * sits in the list as a header once the store's check finishes. setUp resets StoreRun, and
 * tearDown destroys the activity, disconnects and resets the Watch, so no list or link carries
 * into the next test.
 */
package cn.solvodor.indroidsync.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solvodor.indroidsync.AppFragment;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.StoreRun;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.LocalAppInfo;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.VendorServer;
import cn.solvodor.standin.Watch;

import com.astuetz.PagerSlidingTabStrip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	private final Watch mWatch = Watch.get();
	/**
	 * Kept so tearDown can destroy the activity and the recreate test can rebuild it.
	 */
	private ActivityController<StoreRun.FragmentHost> mController;
	private ActionBarActivity mActivity;
	private View mPage;

	@Before
	public void setUp() throws Exception {
		StoreRun.reset();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.destroy();
		}
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	/** The app manager page opened with the watch paired and connected; returns its list. */
	private ListView open() throws Exception {
		DefaultSyncManager.getDefault().connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> DefaultSyncManager.getDefault().isConnected()));
		mController = Robolectric.buildActivity(StoreRun.FragmentHost.class).setup();
		mActivity = mController.get();
		AppFragment apps = new AppFragment();
		mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, apps).commit();
		// Idling after the commit lets the fragment and its child pager build their views before
		// the page is looked up.
		Host.idle();
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so position
		// 0 finds the first tab's page, the my-apps list.
		mPage = apps.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		return (ListView) mPage.findViewById(R.id.list);
	}

	/** Waits until the list shows that many app rows (the update tip is a header, not a row). */
	private static boolean shows(ListView list, int rows) throws Exception {
		return Host.waitFor(5000, () -> {
			// Each poll advances the main looper by 20 ms so posted list updates run. Both the
			// adapter count and the laid-out children must match, so the rows are drawn and not
			// only loaded. Example: one header and 4 children make 3 rows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			int headers = list.getHeaderViewsCount();
			return list.getAdapter().getCount() - headers == rows && list.getChildCount() - headers == rows;
		});
	}

	/** Waits until the store's check update has marked the apps with newer versions. */
	private static void checked(ListView list) throws Exception {
		assertTrue(Host.waitFor(5000, () -> list.getHeaderViewsCount() == 1));
	}

	private static View row(ListView list, String label) {
		// Starts after the headers so the tip is never matched, and returns null when no row
		// carries that label, which tests use to prove a row was dropped.
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			if (label.equals(text(list.getChildAt(i), R.id.label))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void uninstall(ListView list, String label) {
		// opertions_2 is the row's uninstall button; confirming its dialog and idling sends the
		// request.
		row(list, label).findViewById(R.id.opertions_2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static boolean toasted(String text) throws Exception {
		return Host.waitFor(5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void watchAppsAreListedSortedWithoutBlacklistAndKeepPhoneDataOnANewList() throws Exception {
		ListView list = open();
		assertEquals(mActivity.getString(R.string.app_manager), mActivity.getSupportActionBar().getTitle());
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) mActivity.findViewById(R.id.tabs);
		assertEquals(mActivity.getResources().getColor(R.color.app_manager_main), tabs.getIndicatorColor());
		ViewGroup titles = (ViewGroup) tabs.getChildAt(0);
		assertEquals(mActivity.getString(R.string.my_apps), ((TextView) titles.getChildAt(0)).getText().toString());
		assertEquals(mActivity.getString(R.string.app_store), ((TextView) titles.getChildAt(1)).getText().toString());
		// Three rows remain in label order, Settings has its uninstall button disabled, and this
		// app's own package is absent from the list model.
		assertTrue(shows(list, 3));
		int first = list.getHeaderViewsCount();
		assertEquals("Settings", text(list.getChildAt(first), R.id.label));
		assertEquals("Stopwatch", text(list.getChildAt(first + 1), R.id.label));
		View weather = row(list, "Weather");
		assertEquals("1.2", text(weather, R.id.description));
		assertNotNull(((BitmapDrawable) ((ImageView) weather.findViewById(R.id.icon)).getDrawable()).getBitmap());
		assertFalse(row(list, "Settings").findViewById(R.id.opertions_2).isEnabled());
		assertNull(AppList.getList().findLocalAppByPackage("cn.solvodor.indroidsync"));

		// After the check update, the Weather entry carries its phone package. A fresh list from
		// the watch replaces the entry object, but it must keep that package and the very same
		// state object, and still show three rows.
		checked(list);
		LocalAppInfo old = AppList.getList().findLocalAppByPackage("com.gowatch.weather");
		assertEquals("com.gowatch.weather.companion", old.getPhonePackageName());
		AppManagerModule.getModule().requestRetrieveAppList();
		assertTrue(Host.waitFor(5000, () -> AppList.getList().findLocalAppByPackage("com.gowatch.weather") != old));
		LocalAppInfo fresh = AppList.getList().findLocalAppByPackage("com.gowatch.weather");
		assertEquals("com.gowatch.weather.companion", fresh.getPhonePackageName());
		assertSame(old.getState(), fresh.getState());
		assertTrue(shows(list, 3));
	}

	@Test
	public void noAnswerShowsConnectionFailedAfterTheDelay() throws Exception {
		mWatch.answersAppList = false;
		ListView list = open();
		View empty = mPage.findViewById(R.id.empty);
		View loading = mPage.findViewById(R.id.loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
		// Advancing exactly RETRIEVING_CHECK_DELAY swaps the loading view for the empty view when
		// the watch never answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppListFragment.RETRIEVING_CHECK_DELAY));
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aRecreatedScreenListsTheWatchAnswerAgain() throws Exception {
		assertTrue(shows(open(), 3));
		// turned twice: under Robolectric the list's loader is kept over a turn from the second on
		for (int turn = 0; turn < 2; turn++) {
			// Each recreate builds a new activity and new fragments, so the page and list are
			// looked up again before the rows are counted.
			mController.recreate();
			mActivity = mController.get();
			Host.idle();
			AppFragment apps = (AppFragment) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
			mPage = apps.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
			assertTrue(shows((ListView) mPage.findViewById(R.id.list), 3));
		}
	}

	@Test
	public void uninstallPromptsThePhonePackageAndRefreshDropsTheApp() throws Exception {
		ListView list = open();
		assertTrue(shows(list, 3));
		checked(list);
		PackageInfo phone = new PackageInfo();
		phone.packageName = "com.gowatch.weather.companion";
		// With the phone package installed, uninstalling on the watch also prompts its removal
		// through ACTION_DELETE on package:<name>.
		shadowOf(mActivity.getPackageManager()).installPackage(phone);

		uninstall(list, "Weather");
		Intent prompt = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, prompt.getAction());
		assertEquals("package:" + phone.packageName, prompt.getDataString());
		assertTrue(toasted("Uninstall 'Weather' succeeded!!"));

		// A pull refresh asks the watch again; Weather is gone, leaving two rows.
		StoreRun.pull(list);
		assertTrue(shows(list, 2));
		assertNull(row(list, "Weather"));
	}

	@Test
	public void refusedUninstallLeavesTheRowInstalled() throws Exception {
		ListView list = open();
		assertTrue(shows(list, 3));
		// Marking Stopwatch as a system app makes the watch refuse its uninstall; the row must
		// then keep an enabled uninstall button.
		synchronized (mWatch.apps) {
			for (JSONObject app : mWatch.apps) {
				if (app.getString("package").equals("com.gowatch.stopwatch")) {
					app.put("system", true);
				}
			}
		}
		uninstall(list, "Stopwatch");
		assertTrue(toasted("Uninstall 'Stopwatch' failed!!"));
		Button button = (Button) row(list, "Stopwatch").findViewById(R.id.opertions_2);
		assertEquals(mActivity.getString(R.string.app_uninstall), button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void sentApkIsInstalledOnTheWatchAndAFailedSendIsReported() throws Exception {
		ListView list = open();
		assertTrue(shows(list, 3));
		File apk = new File(Environment.getExternalStorageDirectory(), "ZWatch/download/com.gowatch.stopwatch_watch.apk");
		apk.getParentFile().mkdirs();
		// The apk is fetched from VendorServer into the download folder; a successful send leaves
		// a file of the same length on the watch.
		try (InputStream in = new URL(VendorServer.BASE_URL + "/store/apk/w102/watch.apk").openStream()) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AppManagerModule.getModule().requestInstallApp(apk);
		assertTrue(toasted("Install 'Stopwatch' succeeded!!"));
		assertEquals(apk.length(), mWatch.files.get(apk.getName()).length);

		// Disconnecting first makes the same request fail at the send step, which is reported by
		// its own toast.
		DefaultSyncManager.getDefault().disconnect();
		AppManagerModule.getModule().requestInstallApp(apk);
		assertTrue(toasted("Send 'Stopwatch' failed!!"));
	}
}
