/*
 * Robolectric tests of DefaultSyncManager against the Watch and Host helpers: connecting, locking
 * the watch address, sending projos and files, remote calls, and a failed connect. setUp registers
 * a receiver that records each state-change broadcast's extra_state in mStates. connect() waits
 * until at least one state has arrived, so mStates.get(0) is the first state after connecting.
 * tearDown disconnects the shared manager and resets the shared Watch, so no test leaks a link or
 * watch settings into the next.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.RemoteParcel;
import cn.solvodor.indroidsync.devicemanager.DeviceColumn;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DefaultSyncManagerTest {
	/**
	 * States in arrival order; -1 is recorded when a broadcast carries no extra_state.
	 */
	private final ArrayList<Integer> mStates = new ArrayList<Integer>();
	private DefaultSyncManager mManager;
	private Watch mWatch;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mStates.add(intent.getIntExtra("extra_state", -1));
			}
		}, new IntentFilter("receiver.action.STATE_CHANGE"));
		// getDefault and Watch.get hand back shared objects, which is why tearDown must undo
		// whatever each test changes.
		mManager = DefaultSyncManager.getDefault();
		mWatch = Watch.get();
	}

	@After
	public void tearDown() {
		mManager.disconnect();
		Watch.reset();
	}

	private void connect() throws Exception {
		mManager.connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> !mStates.isEmpty()));
	}

	@Test
	public void connectLocksTheAddressAndProjosTravelBothWays() throws Exception {
		final ArrayList<Projo> received = new ArrayList<Projo>();
		// The module is registered before connect, so projos the watch sends under ECHO reach this
		// transaction's onStart.
		mManager.registerModule(new Module("ECHO") {
			@Override
			protected Transaction createTransaction() {
				return new Transaction() {
					@Override
					public void onStart(ArrayList<Projo> projos) {
						received.addAll(projos);
					}
				};
			}
		});
		connect();
		assertEquals(Integer.valueOf(12), mStates.get(0));
		assertEquals(mWatch.address, mManager.getLockedAddress());

		Projo projo = new DefaultProjo();
		projo.put(DeviceColumn.command, 14);
		projo.put(DeviceColumn.data, "start");
		// The request goes out under the DEVICE config and the watch records it in deviceCommands;
		// reading back the data field shows the projo arrived intact.
		mManager.request(new Config("DEVICE"), projo);
		assertTrue(Host.waitFor(5000, () -> mWatch.deviceCommands.size() == 1));
		assertEquals("start", mWatch.deviceCommands.get(0).get(DeviceColumn.data));

		ArrayList<Projo> answer = new ArrayList<Projo>();
		answer.add(new DefaultProjo());
		mWatch.send("ECHO", answer);
		assertTrue(Host.waitFor(5000, () -> received.size() == 1));
	}

	@Test
	public void fileAndRemoteCallGoThroughTheLink() throws Exception {
		final ArrayList<String> events = new ArrayList<String>();
		mManager.registerModule(new Module("FILES") {
			@Override
			public DefaultSyncManager.OnFileChannelCallBack getFileChannelCallBack() {
				return new DefaultSyncManager.OnFileChannelCallBack() {
					public void onRetrieveComplete(String name, boolean complete) {
					}

					public void onSendComplete(String name, boolean complete) {
						events.add(name + " " + complete);
					}

					public void onProgressChanged(String name, int progress) {
					}
				};
			}
		});
		connect();
		byte[] data = new byte[10000];
		// Only the last byte is non-zero, so reading 7 back at index 9999 shows that all 10000
		// bytes arrived, not just a prefix.
		data[9999] = 7;
		mManager.sendFile("FILES", "a.bin", data.length, new ByteArrayInputStream(data));
		assertTrue(Host.waitFor(5000, () -> !events.isEmpty()));
		assertEquals("a.bin true", events.get(0));
		assertEquals(7, mWatch.files.get("a.bin")[9999]);

		// The DEVICE module's remote service must answer with the model the watch holds, showing
		// that the call crosses the link.
		RemoteParcel reply = mManager.getModule("DEVICE").getRemoteService("DeviceRemoteService")
				.transact(Watch.DEVICE_MODEL, new RemoteParcel());
		assertEquals(mWatch.model, reply.readString());
	}

	@Test
	public void failedConnectReportsStateTenAndLocksNothing() throws Exception {
		// With the watch powered off, the first state is 10, nothing is locked, and the same
		// remote call returns null instead of a reply.
		mWatch.powered = false;
		connect();
		assertEquals(Integer.valueOf(10), mStates.get(0));
		assertFalse(mManager.hasLockedAddress());
		assertEquals(null, mManager.getModule("DEVICE").getRemoteService("DeviceRemoteService")
				.transact(Watch.DEVICE_MODEL, new RemoteParcel()));
	}
}
