/*
 * Robolectric tests of the watch system update and app upgrade flows, run against VendorServer and
 * the paired Watch. start locks the watch address in the sync manager, connects when asked and
 * builds the launcher. The exchange with the watch makes UpdateManager fill its version list and
 * queue an UpgradeService start, which upgradeCheck finds, except when the version is unknown or
 * ends in -NOTA. runUpgradeCheck runs that service and waits for a new dialog. The tests read
 * dialogs through ShadowAlertDialog and follow their buttons into CheckUpdateActivity or the
 * install intent.
 */
package cn.solvodor.indroidsync.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.MainActivity;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.upgrade.UpgradeService;
import cn.solvodor.indroidsync.upgrade.UpgradeUtil;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.VendorServer;
import cn.solvodor.standin.Watch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Watch system update (messages 264/265) and app self-upgrade (263) from the launcher, against
 * the watch and the update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
	private Application mApp;
	private UpdateManager mUpdateManager;

	@Before
	public void setUp() throws Exception {
		VendorServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mUpdateManager = UpdateManager.getInstance(mApp);
	}

	@After
	public void tearDown() {
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	/** The launcher with the watch paired, locked and, when linked, connected. */
	static MainActivity start(boolean linked) throws Exception {
		final DefaultSyncManager manager = DefaultSyncManager.getDefault();
		String address = Host.pairedWatch().getAddress();
		// The address is locked before the activity is built, so the launcher starts with a locked
		// watch even when it is not connected.
		manager.setLockedAddress(address, true);
		// Connects only when not already connected, so start can be called twice in one test, as
		// unknownOrNotaWatchSkipsTheCheck does.
		if (linked && !manager.isConnected()) {
			manager.connect(address);
			assertTrue(Host.waitFor(5000, () -> manager.isConnected()));
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Intent upgradeCheck(Application app) {
		// Scans every started service instead of taking the next one, so the queue is left
		// untouched. Returns null when no UpgradeService start was queued.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(UpgradeService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	private AlertDialog runUpgradeCheck(final AlertDialog previous) throws Exception {
		Robolectric.buildService(UpgradeService.class, upgradeCheck(mApp)).create().startCommand(0, 1);
		// Waits until the latest dialog differs from previous, so a second run returns its own
		// dialog rather than the one already shown.
		assertTrue(Host.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != previous));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until 264 was handled past the skip rule and the version list came back as 265. */
	private void awaitSynced() throws Exception {
		// Both halves are needed: the queued check shows that 264 passed the skip rule, and the
		// non-empty list shows the 265 answer arrived.
		assertTrue(Host.waitFor(5000, () -> upgradeCheck(mApp) != null
				&& !mUpdateManager.getVersionListBaseCurrent().isEmpty()));
	}

	@Test
	public void olderWatchGetsOtaDialogThenCheckUpdateListsNewerVersions() throws Exception {
		start(true);
		awaitSynced();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The OTA dialog lists each newer version followed by its notes, one item per line.
		assertEquals("1.0.3\nLonger battery life\n1.1.0\nNew watch faces\nHeart rate history\n",
				shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// OK starts CheckUpdateActivity with from_auto_check set to 1. The activity is built from
		// that captured intent, so it sees the same extras.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("from_auto_check", 0));
		CheckUpdateActivity activity = Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.current_version, "1.0.2"),
				((TextView) activity.findViewById(R.id.current_version)).getText().toString());
		String versions = ((TextView) activity.findViewById(R.id.new_versions)).getText().toString();
		// In the activity the versions are separated by a blank line, unlike in the dialog.
		assertTrue(versions, versions.startsWith("1.0.3\nLonger battery life\n\n1.1.0\nNew watch faces\n"));
	}

	@Test
	public void versionListAnswerIsHandledAfterAGarbageCollection() throws Exception {
		start(true);
		awaitSynced();
		// A new sync empties the version list until the watch's answer arrives.
		mUpdateManager.sync(new Handler(Looper.getMainLooper()).obtainMessage());
		assertTrue(mUpdateManager.getVersionListBaseCurrent().isEmpty());
		// Collects garbage after the worker posts the answer but before the main looper handles
		// it. The answer must still be handled and fill the list with all three versions.
		Host.collectGarbageOncePosted();
		Host.idle();
		assertEquals(Arrays.asList("1.0.2", "1.0.3", "1.1.0"), mUpdateManager.getVersionListBaseCurrent());
	}

	@Test
	public void newestWatchGetsNoDialog() throws Exception {
		// With the newest version on the watch nothing newer is listed, so no OTA dialog appears.
		Watch.get().version = "1.1.0";
		start(true);
		awaitSynced();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unknownOrNotaWatchSkipsTheCheck() throws Exception {
		start(false);
		// Without a link the current version reads unknown.
		assertTrue(Host.waitFor(5000, () -> "unknown".equals(mUpdateManager.getCurrentVersion())));
		// A version ending in -NOTA is stored as current, but it must queue no upgrade check and
		// show no dialog.
		Watch.get().version = "1.0.2-NOTA";
		start(true);
		assertTrue(Host.waitFor(5000, () -> "1.0.2-NOTA".equals(mUpdateManager.getCurrentVersion())));
		Host.idle();
		assertNull(upgradeCheck(mApp));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void olderAppGetsUpgradeDialogWhoseCancelRecordsTheCheckAndOkDownloads() throws Exception {
		// With the watch at the newest version no OTA dialog appears, so the first dialog is the
		// app upgrade one.
		Watch.get().version = "1.1.0";
		start(true);
		awaitSynced();
		AlertDialog dialog = runUpgradeCheck(null);
		assertEquals("Watch system update check\nFaster app list", shadowOf(dialog).getMessage().toString());
		// Cancel records the check, after which no other check is due that day.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(UpgradeUtil.isNeedCheck(mApp));

		// The second run must show a new dialog. Its OK button downloads the apk and starts an
		// ACTION_VIEW on the saved file.
		runUpgradeCheck(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] install = new Intent[1];
		assertTrue(Host.waitFor(5000, () -> (install[0] = shadowOf(mApp).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		JSONObject app = new JSONObject(VendorServer.readData("updates.json")).getJSONObject("app");
		// The downloaded file must match, byte for byte, the base64 apk data the server reads from
		// updates.json.
		assertArrayEquals(Base64.decode(app.getString("apkData"), Base64.DEFAULT),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void upgradeCheckIsDueOncePerDay() {
		assertTrue(UpgradeUtil.isNeedCheck(mApp));
		UpgradeUtil.updateCheckState(mApp);
		assertFalse(UpgradeUtil.isNeedCheck(mApp));
		// the recorded check moved back, as if 23 and then 24 hours had passed
		SharedPreferences prefs = mApp.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
		long checked = prefs.getLong("last_check_time", -1);
		prefs.edit().putLong("last_check_time", checked - 23 * 3600000L).commit();
		// 23 hours back is still inside the day; only at 24 hours back does the check become due
		// again.
		assertFalse(UpgradeUtil.isNeedCheck(mApp));
		prefs.edit().putLong("last_check_time", checked - 24 * 3600000L).commit();
		assertTrue(UpgradeUtil.isNeedCheck(mApp));
	}
}
