package cn.solvodor.indroidsync.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.Watch;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@Before
	public void setUp() {
		// The port is a static field, and noBrokerAndNoWatchAreLogged points it at a closed port.
		// Resetting it before every test keeps later tests from inheriting that dead port.
		PushUtil.MQTT_BROKER_PORT_NUM = 1883;
	}

	@After
	public void tearDown() {
		// The connection is read by reflection and may be null when no connection was made, so it
		// is checked before disconnecting.
		CallbackConnection connection = ReflectionHelpers.getField(PushManager.getInstance(), "mConnection");
		if (connection != null) {
			connection.disconnect(null);
		}
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	/** The service as the application started it: created, and with login its start command run. */
	private static Looper start(boolean login) {
		// This takes the next queued start intent, so it assumes the application queued
		// PushService first; the assert fails on any other service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create();
		// startCommand(0, 1) passes flags 0 and start id 1. Without it only onCreate runs, which
		// is what the health-data test uses.
		PushService service = (login ? controller.startCommand(0, 1) : controller).get();
		// The tests drive the service's own handler looper, not the main looper, because the
		// service posts its work there.
		return ReflectionHelpers.<Handler>getField(service, "myHandler").getLooper();
	}

	/**
	 * Polls up to 250 times with a 20 ms sleep between tries, so about 5 seconds plus the time
	 * each idle takes. Idling first lets queued messages run before each check.
	 */
	private static boolean waitFor(Looper looper, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(looper).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Matches when any entry under the tag contains the text as a substring, not when it equals
	 * it.
	 */
	private static boolean logged(final String tag, final String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void publishedMessageShowsAsDialog() throws Exception {
		Looper looper = start(true);
		// The SUBACK log shows the subscription was acknowledged. A non-retained message published
		// before that would not reach the service.
		assertTrue(waitFor(looper, () -> logged("PushManager", "type: SUBACK")));
		MQTT mqtt = new MQTT();
		mqtt.setHost("127.0.0.1", 1883);
		BlockingConnection publisher = mqtt.blockingConnection();
		publisher.connect();
		// QoS 1 and not retained; the topic becomes the dialog's title and the payload its
		// message.
		publisher.publish("GoWatch", "Meeting at 10".getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
		publisher.disconnect();
		assertTrue(waitFor(looper, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GoWatch", shadowOf(dialog).getTitle().toString());
		assertEquals("Meeting at 10", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void healthDataComesFromTheWatch() throws Exception {
		DefaultSyncManager.getDefault().connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> DefaultSyncManager.getDefault().isConnected()));
		Looper looper = start(false);
		// Only the first line is waited for; the profile line is checked once afterwards, on the
		// assumption that both are logged together.
		assertTrue(waitFor(looper, () -> logged("PushUtil", "userId:1,step:10230,date:2026-12-15")));
		assertTrue(logged("PushUtil", "sex:male,birthday:1988-04-12,height:176,weight:70,unit:metric"));
	}

	@Test
	public void noBrokerAndNoWatchAreLogged() throws Exception {
		// Binding port 0 gets a free port from the system; closing it leaves a known port with
		// nothing listening, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		PushUtil.MQTT_BROKER_PORT_NUM = closed.getLocalPort();
		closed.close();
		Looper looper = start(true);
		assertTrue(waitFor(looper, () -> logged("PushManager", "Transport failure: java.net.ConnectException")));
		assertTrue(waitFor(looper, () -> logged("PushUtil", "MSG_GET_HEALTH_DATA Exception")));
		// The handler thread must still be running after both the broker failure and the watch
		// failure.
		assertTrue(looper.getThread().isAlive());
	}
}
