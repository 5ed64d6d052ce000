/*
 * Robolectric tests of the SMS service that a client reaches through its action. setUp registers
 * SmsProvider under the authority sms and fills it with five incoming messages in two
 * conversations. It then resolves the action to a service class through the package manager and
 * keeps the binder returned by onBind. One test calls that binder in process, one goes through a
 * forwarding Binder so every call is marshalled as parcels, and one deletes a row to check the
 * change broadcasts. Threads and messages come back newest first, as the expected values show.
 */
package cn.solvodor.indroidsync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import cn.solvodor.indroidsync.services.sms.ISmsService;
import cn.solvodor.indroidsync.services.sms.Message;
import cn.solvodor.indroidsync.services.sms.Sms;
import cn.solvodor.indroidsync.services.sms.Thread;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.SmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A client app binds the SMS service by its action and pages through the phone's SMS store. */
@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
	private Context mContext;
	/**
	 * The service's own binder, built fresh in each setUp and used by all three tests.
	 */
	private IBinder mBinder;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		mContext = RuntimeEnvironment.getApplication();
		// two threads: +111 with messages at 1, 2 and 5 s (one unread), +222 at 3 and 4 s
		int[] dates = { 1, 3, 2, 4, 5 };
		for (int i = 0; i < dates.length; i++) {
			ContentValues values = new ContentValues();
			// Dates 3 and 4 go to +222 and the rest to +111. Only date 2 is unread, so thread +111
			// later reports read 0 and +222 reports 1.
			values.put("address", dates[i] == 3 || dates[i] == 4 ? "+222" : "+111");
			// Seconds become milliseconds, so date 5 is stored as 5000, the value the newest
			// thread shows.
			values.put("date", dates[i] * 1000L);
			values.put("body", "text " + dates[i]);
			values.put("type", 1);
			values.put("read", dates[i] == 2 ? 0 : 1);
			mContext.getContentResolver().insert(Uri.parse("content://sms"), values);
		}
		Intent intent = new Intent(Sms.SMS_SERVICE_ACTION);
		// Resolving through the package manager checks that the manifest declares the action. With
		// no matching service, resolveService returns null and setUp fails here.
		String service = mContext.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		mBinder = Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), intent)
				.create().get().onBind(intent);
	}

	/**
	 * Joins address, date, message count, snippet and read flag, so a whole thread compares as one
	 * string, for example +111 5000 3 text 5 0.
	 */
	private static String text(Thread thread) {
		return thread.getAddress() + " " + thread.getDate() + " " + thread.getMessage_count() + " "
				+ thread.getSnippet() + " " + thread.getRead();
	}

	@Test
	public void boundStubPagesThroughThreadsAndMessages() throws Exception {
		ISmsService sms = ISmsService.Stub.asInterface(mBinder);
		// For an in-process binder, asInterface returns the stub itself, so these calls create no
		// parcels.
		assertSame(mBinder, sms);
		// Arguments are an offset and a count: (0,1) gives the newest thread, (1,5) gives the one
		// thread left, and (2,5) gives nothing.
		Thread[] first = sms.getThreads(0, 1);
		assertEquals(1, first.length);
		assertEquals("+111 5000 3 text 5 0", text(first[0]));
		Thread[] rest = sms.getThreads(1, 5);
		assertEquals("+222 4000 2 text 4 1", text(rest[0]));
		assertEquals(1, rest.length);
		assertEquals(0, sms.getThreads(2, 5).length);

		// Offset 1 and count 5 on thread +111 skip its newest message (5 s). This leaves the two
		// older ones, 2 s then 1 s, newest first.
		Message[] page = sms.getMessages((int) first[0].get_id(), 1, 5);
		assertEquals(2, page.length);
		assertEquals("text 2", page[0].getBody());
		assertEquals(1000L, page[1].getDate());
		// Given a table name, get returns its row count: five messages and two threads.
		assertEquals(5, sms.get(Sms.MESSAGE_TABLE));
		assertEquals(2, sms.get(Sms.THREAD_TABLE));
	}

	@Test
	public void proxyCarriesTheCallsAsParcels() throws Exception {
		// This Binder has no attached interface, so asInterface builds a proxy instead of
		// returning a stub. Every argument and result then crosses through a Parcel into the real
		// binder's transact.
		ISmsService proxy = ISmsService.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return mBinder.transact(code, data, reply, flags);
			}
		});
		assertFalse(proxy instanceof Binder);
		Thread[] threads = proxy.getThreads(1, 1);
		assertEquals("+222 4000 2 text 4 1", text(threads[0]));
		Message[] page = proxy.getMessages((int) threads[0].get_id(), 0, 1);
		assertEquals(1, page.length);
		assertEquals("text 4", page[0].getBody());
		// After the parcel round trip, a message's thread id must still equal its thread's id.
		assertEquals(threads[0].get_id(), page[0].getThread_id());
		assertEquals(2, proxy.get(Sms.THREAD_TABLE));
	}

	@Test
	public void storeChangeSendsDirtyTables() throws Exception {
		final ArrayList<String> tables = new ArrayList<String>();
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				tables.add(intent.getStringExtra(Sms.DIRTY_TABLE_EXTRA));
			}
		}, new IntentFilter(Sms.DIRTY_CHANGE_ACTION));
		// Deleting message 1 through the resolver should make the service broadcast the message
		// table, then the thread table, in that order.
		mContext.getContentResolver().delete(Uri.parse("content://sms/1"), null, null);
		// Runs the main looper so the content change and the resulting broadcasts are delivered
		// before the list is read.
		Host.idle();
		assertEquals("[message, thread]", tables.toString());
	}
}
