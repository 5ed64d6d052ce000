/*
 * Robolectric tests of the SMS2 exchange between the phone and WatchSms over a real sync link.
 * setUp registers the sms provider with four rows, records every broadcast whose action is
 * Pdu.ACTION, the progress action or one of the triggers, and connects to the paired watch. Each
 * test makes the watch send tags and then checks the recorded broadcasts, the progress text and
 * the phone's rows. tearDown disconnects and resets Watch, so the next test gets a fresh link.
 */
package cn.solvodor.indroidsync.contactsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.contactsms.sms2.Pdu;
import cn.solvodor.indroidsync.contactsms.sms2.SmsDB;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.SmsProvider;
import cn.solvodor.standin.Watch;
import cn.solvodor.standin.WatchSms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The watch stand-in's SMS2 traffic over the real link, and its effect on the phone. */
@RunWith(RobolectricTestRunner.class)
public class Sms2TransactionTest {
	private static final String PROGRESS = "sms_show_processbar_action";
	private static final String[] TRIGGERS = { "sms_want_datas_action", "sms_sync_action",
			"sms_save_power_changed_message_action", "sms_phone_have_send_changed_datas_action" };
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time and grows in
	 * order of receipt.
	 */
	private final ArrayList<Intent> mIntents = new ArrayList<Intent>();
	private ContentResolver mResolver;
	private WatchSms mWatch;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(Pdu.ACTION);
		filter.addAction(PROGRESS);
		for (String action : TRIGGERS) {
			filter.addAction(action);
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mIntents.add(intent);
			}
		}, filter);
		mResolver = context.getContentResolver();
		for (int id = 1; id <= 4; id++) {
			ContentValues values = new ContentValues();
			values.put("_id", id);
			// Rows 1 and 2 share one address and rows 3 and 4 share another, all with type 1.
			values.put("address", id <= 2 ? "+8613800001111" : "+8613900002222");
			values.put("body", "phone " + id);
			values.put("type", 1);
			mResolver.insert(SmsDB.SMS_URI, values);
		}
		mWatch = WatchSms.get();
		DefaultSyncManager.getDefault().connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> DefaultSyncManager.getDefault().isConnected()));
	}

	@After
	public void tearDown() {
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	private ArrayList<Intent> intents(String action) {
		ArrayList<Intent> found = new ArrayList<Intent>();
		for (Intent intent : mIntents) {
			if (intent.getAction().equals(action)) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Sends the tags and runs until that many batches have ended their progress. */
	private void send(int ends, String... tags) throws Exception {
		for (String tag : tags) {
			mWatch.send(tag);
		}
		// Each batch that ends broadcasts -1/-1 with an empty tag, which progress() renders as
		// "-1/-1 ,". Splitting on "-1/-1 " gives ends + 1 pieces, e.g. 3 pieces for 2 ends, and
		// the -1 limit keeps trailing empty pieces.
		assertTrue(Host.waitFor(5000, () -> progress().split("-1/-1 ", -1).length - 1 == ends));
	}

	private String progress() {
		StringBuilder text = new StringBuilder();
		for (Intent intent : intents(PROGRESS)) {
			// Missing sizes print as 0.
			text.append(intent.getIntExtra("totle_size", 0)).append('/').append(intent.getIntExtra("now_size", 0))
					.append(' ').append(intent.getStringExtra("tag")).append(',');
		}
		return text.toString();
	}

	/** "id:value" of each row of the phone's SMS store. */
	private String rows(String column) {
		StringBuilder text = new StringBuilder();
		// Ordered by _id so the text is stable; deleted rows simply drop out of it.
		Cursor cursor = mResolver.query(SmsDB.SMS_URI, new String[] { "_id", column }, null, null, "_id");
		while (cursor.moveToNext()) {
			text.append(cursor.getInt(0)).append(':').append(cursor.getString(1)).append(' ');
		}
		cursor.close();
		// trim removes the last space, and an empty store gives "".
		return text.toString().trim();
	}

	@Test
	public void insertTagsBroadcastEachMessageForTheSmsApp() throws Exception {
		// The insert batch broadcasts four messages while its progress counts 3/0 to 3/2, and
		// every row stays unread.
		send(1, "sms_insert_tag");
		ArrayList<Intent> messages = intents(Pdu.ACTION);
		assertEquals(4, messages.size());
		assertEquals("Lunch at noon?", messages.get(0).getStringExtra("body"));
		assertEquals(3, messages.get(2).getIntExtra("phone_id", 0));
		assertEquals(1765703590000L, messages.get(2).getLongExtra("data_send", 0));
		// The fourth message has no phone id, so it carries -1.
		assertEquals(-1, messages.get(3).getIntExtra("phone_id", 0));
		assertEquals("3/0 insert_watch_tag,3/1 insert_watch_tag,3/2 insert_watch_tag,-1/-1 ,", progress());
		assertEquals("1:0 2:0 3:0 4:0", rows("read"));

		// insert_all ends a second batch, broadcasts four more messages and empties the phone's
		// rows, and nothing reaches the watch's received list.
		send(2, "sms_insert_all_tag");
		assertEquals(8, intents(Pdu.ACTION).size());
		assertEquals("", rows("read"));
		assertTrue(mWatch.received.isEmpty());
	}

	@Test
	public void updateAndDeleteTagsChangeTheRowsOfTheWatchIds() throws Exception {
		send(1, "sms_update_tag");
		// Update marks rows 3 and 4 read and sets the type of row 4 to 2; the first message
		// carries phone_id -1.
		assertEquals("1:0 2:0 3:1 4:1", rows("read"));
		assertEquals("1:1 2:1 3:1 4:2", rows("type"));
		assertEquals(-1, intents(Pdu.ACTION).get(0).getIntExtra("phone_id", 0));
		// Delete then removes rows 3 and 4, and its progress ends after 3/2.
		send(2, "sms_delete_tag");
		assertEquals("1:0 2:0", rows("read"));
		assertTrue(progress().endsWith("3/2 delete_watch_tag,-1/-1 ,"));
	}

	@Test
	public void watchDeleteGoesThroughTheIdMapping() throws Exception {
		// Before response_phone the watch delete changes no rows, although the trigger is still
		// broadcast.
		mWatch.send("watch_delete_sms_action");
		mWatch.send("sms_want_new_datas");
		assertTrue(Host.waitFor(5000, () -> intents(TRIGGERS[0]).size() == 1));
		assertEquals("1:0 2:0 3:0 4:0", rows("read"));

		// After response_phone the delete removes rows 1 to 3 through the id mapping, which links
		// watch id 9 to phone id 3.
		mWatch.send("response_phone");
		mWatch.send("watch_delete_sms_action");
		mWatch.send("sms_want_new_datas");
		assertTrue(Host.waitFor(5000, () -> intents(TRIGGERS[0]).size() == 2));
		assertEquals("4:0", rows("read"));
		Cursor cursor = new SmsDB().getSyncSmsDB().queryOneSmsPhoneIdByWatchId(9);
		assertTrue(cursor.moveToFirst());
		assertEquals(3, cursor.getInt(cursor.getColumnIndex("phone_id")));
		cursor.close();
	}

	@Test
	public void readMarkAndTriggerTags() throws Exception {
		for (String tag : new String[] { "send_read", "sms_want_new_datas", "sms_want_sync_datas_message",
				"sms_save_power_changed_message", "sms_phone_have_send_changed_datas" }) {
			mWatch.send(tag);
		}
		// Waits for the last trigger sent, then checks that each of the four triggers was
		// broadcast exactly once.
		assertTrue(Host.waitFor(5000, () -> intents(TRIGGERS[3]).size() == 1));
		for (String action : TRIGGERS) {
			assertEquals(1, intents(action).size());
		}
		// send_read marks rows 1 and 2 read.
		assertEquals("1:1 2:1 3:0 4:0", rows("read"));
	}

	@Test
	public void batchesAfterAMalformedOneAreStillApplied() throws Exception {
		// Taking watch_id out of the second message makes the delete batch malformed; it stops
		// after 3/0 without an end.
		Object watchId = mWatch.messages.get(1).remove("watch_id");
		mWatch.send("sms_delete_tag");
		assertTrue(Host.waitFor(5000, () -> progress().equals("3/0 delete_watch_tag,")));
		// Waits until no thread whose description contains datas_sms_thread remains, so the broken
		// batch's work is over.
		assertTrue(Host.waitFor(5000, () -> !Thread.getAllStackTraces().toString().contains("datas_sms_thread")));
		mWatch.messages.get(1).put("watch_id", watchId);
		// With the field restored, the update batch still ends and marks row 4 read; row 3 is
		// already gone after the broken delete.
		send(1, "sms_update_tag");
		assertEquals("1:0 2:0 4:1", rows("read"));
	}
}
