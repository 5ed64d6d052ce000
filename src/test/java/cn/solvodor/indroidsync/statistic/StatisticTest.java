/*
 * Robolectric tests of the per-module traffic counters and the daily statistics post. setUp starts
 * VendorServer, clears what StatisticRoutes received and its failure switch, and connects the sync
 * manager to the paired watch; tearDown disconnects and resets Watch. runDailyPost fires the
 * repeating alarm, runs the StatisticService it started and waits for the collected info. It then
 * disconnects and advances the main looper a minute so the delayed post goes out. The tests then
 * read the posted JSON or what Statistic still holds.
 */
package cn.solvodor.indroidsync.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.updater.UpdateManager;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.StatisticRoutes;
import cn.solvodor.standin.VendorServer;
import cn.solvodor.standin.Watch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Module traffic counters and the daily post, from the start. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
	private Application mApp;
	private DefaultSyncManager mManager;

	@Before
	public void setUp() throws Exception {
		VendorServer.start();
		// These are static and shared across tests, so they are reset here: received collects
		// posted bodies, and sDown makes the route fail.
		StatisticRoutes.received.clear();
		StatisticRoutes.sDown = false;
		mApp = RuntimeEnvironment.getApplication();
		mManager = DefaultSyncManager.getDefault();
		mManager.connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> mManager.isConnected()));
	}

	@After
	public void tearDown() {
		mManager.disconnect();
		Watch.reset();
	}

	/**
	 * Returns the entry whose moduleName is DEVICE in module_info_data. It returns null when there
	 * is none, and the caller's getLong then throws.
	 */
	private static JSONObject device(JSONObject moduleInfo) throws Exception {
		JSONArray modules = moduleInfo.getJSONArray("module_info_data");
		for (int i = 0; i < modules.length(); i++) {
			if (modules.getJSONObject(i).getString("moduleName").equals("DEVICE")) {
				return modules.getJSONObject(i);
			}
		}
		return null;
	}

	/** The alarm Statistic.init set (due in 10 minutes); the service it starts, until its delayed post. */
	private void runDailyPost() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm must repeat daily and be due between 9 and 10 minutes from now. The lower
		// bound allows for the time since Statistic.init set it.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		long due = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 9 * 60000 && due <= 10 * 60000);
		alarms.fireAlarm(alarm);
		Intent started = shadowOf(mApp).getNextStartedService();
		// Skips any other services started before it. If StatisticService was never started,
		// getNextStartedService runs out and returns null, and the loop throws.
		while (!started.getComponent().getClassName().equals(StatisticService.class.getName())) {
			started = shadowOf(mApp).getNextStartedService();
		}
		Robolectric.buildService(StatisticService.class, started).create().startCommand(0, 1);
		// watch_info_data appears in the info only once the service has gathered the watch's
		// details.
		assertTrue(Host.waitFor(5000, () -> Statistic.getInstance().getInfoString().contains("watch_info_data")));
		mManager.disconnect();
		// Advances the main looper's clock by 60 seconds, so posts delayed by up to that much run
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}

	@Test
	public void trafficCountersSurviveANewStatistic() throws Exception {
		// The model string shows that the watch's info reached UpdateManager over the link.
		assertEquals("GoWatch-Z1", UpdateManager.getInstance(mApp).getModelR());
		// Waits until some bytes have been written to the watch and counted under DEVICE.
		assertTrue(Host.waitFor(5000, () -> device(Statistic.getInstance().moduleInfoToJSONObject())
				.getLong("totalWriteBytes") > 0));
		mManager.disconnect();
		JSONObject counted = Statistic.getInstance().moduleInfoToJSONObject();
		assertTrue(device(counted).getLong("totalReadBytes") > 0);
		// A new Statistic must produce the same JSON as the singleton, so the counters outlive the
		// instance that counted them.
		assertEquals(counted.toString(), new Statistic(mApp).moduleInfoToJSONObject().toString());
	}

	@Test
	public void dailyPostHoldsPhoneWatchAndModulesThenClears() throws Exception {
		runDailyPost();
		// -1 means no successful post has been recorded, so this waits for the first one.
		assertTrue(Host.waitFor(5000, () -> Statistic.getInstance().readLastStatisticPostTime() != -1));
		JSONObject posted = new JSONObject(StatisticRoutes.received.get(0));
		assertTrue(posted.getJSONObject("phone_info_data").has("uniqueId"));
		JSONObject watch = posted.getJSONObject("watch_info_data");
		assertEquals("GoWatch-Z1", watch.getString("watchModel"));
		assertEquals("1.0.2", watch.getString("watchVersion"));
		assertEquals(Watch.get().address, watch.getString("watchBluetoothAddress"));
		// At least two calls must have been counted for DEVICE by the time of the post.
		assertTrue(device(posted.getJSONObject("module_info_data")).getLong("totalCallCount") >= 2);
		// After a successful post, the held info is cleared to an empty object.
		assertEquals("{}", Statistic.getInstance().getInfoString());
	}

	@Test
	public void failedPostKeepsTheData() throws Exception {
		StatisticRoutes.sDown = true;
		runDailyPost();
		String kept = Statistic.getInstance().getInfoString();
		// The condition is never true, so this only runs the looper for about a second before
		// checking that nothing changed.
		Host.waitFor(1000, () -> false);
		assertTrue(kept.contains("phone_info_data") && kept.contains("module_info_data"));
		assertEquals(kept, Statistic.getInstance().getInfoString());
		assertEquals(-1, Statistic.getInstance().readLastStatisticPostTime());
	}
}
