package cn.solvodor.indroidsync.services.sms;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves the phone's SMS store to other apps, newest first: its threads and each thread's
 * messages, a page at a time, and the size of either table. While it runs, every change of the
 * store goes out as DIRTY_CHANGE_ACTION, once for the message table and once for the thread table.
 */
public class SmsService extends Service {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final String[] THREAD_COLUMNS = { "thread_id", "address", "date", "body", "read", "error_code" };
	private static final String[] MESSAGE_COLUMNS = { "_id", "thread_id", "date", "body", "type", "status", "error_code", "locked" };

	private ContentObserver mObserver;

	private final ISmsService.Stub mBinder = new ISmsService.Stub() {

		/** The number of rows of the table named Sms.MESSAGE_TABLE or Sms.THREAD_TABLE; -1 for another name. */
		@Override
		public int get(String name) {
			if (Sms.THREAD_TABLE.equals(name)) {
				// Counting threads builds the whole thread list, which scans the entire store.
				return readThreads().size();
			}
			if (!Sms.MESSAGE_TABLE.equals(name)) {
				return -1;
			}
			Cursor cursor = getContentResolver().query(SMS_URI, new String[] { "_id" }, null, null, null);
			if (cursor == null) {
				// A null cursor from the provider counts as an empty table.
				return 0;
			}
			int count = cursor.getCount();
			cursor.close();
			return count;
		}

		@Override
		public Thread[] getThreads(int position, int size) {
			List<Thread> threads = readThreads();
			// Clamps the window into the list. With 10 threads, position 8 and size 5 give from 8
			// to 10 (two threads), and position 12 gives 10 to 10 (empty); a negative size, or a
			// position plus size that overflows int, leaves to at from.
			int from = Math.max(0, Math.min(position, threads.size()));
			int to = Math.max(from, Math.min(position + size, threads.size()));
			return threads.subList(from, to).toArray(new Thread[to - from]);
		}

		@Override
		public Message[] getMessages(int thread_id, int position, int size) {
			ArrayList<Message> messages = new ArrayList<Message>();
			Cursor cursor = getContentResolver().query(SMS_URI, MESSAGE_COLUMNS, "thread_id=?",
					new String[] { String.valueOf(thread_id) }, "date DESC");
			if (cursor == null) {
				return new Message[0];
			}
			// Paging is done on the cursor: a position outside the rows, or a size of 0 or less,
			// returns an empty array.
			if (size > 0 && cursor.moveToPosition(position)) {
				do {
					messages.add(new Message(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
							cursor.getInt(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7), 0));
				} while (messages.size() < size && cursor.moveToNext());
			}
			cursor.close();
			return messages.toArray(new Message[messages.size()]);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// A handler on the main looper makes onChange run on the main thread.
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				sendDirty(Sms.MESSAGE_TABLE);
				sendDirty(Sms.THREAD_TABLE);
			}
		};
		getContentResolver().registerContentObserver(SMS_URI, true, mObserver);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void sendDirty(String table) {
		Intent intent = new Intent(Sms.DIRTY_CHANGE_ACTION);
		intent.putExtra(Sms.DIRTY_TABLE_EXTRA, table);
		sendBroadcast(intent);
	}

	/**
	 * One Thread per thread_id of the store, newest first: its latest message gives address, date
	 * and snippet; it is read when all its messages are, in error when one is.
	 */
	private List<Thread> readThreads() {
		ArrayList<Thread> threads = new ArrayList<Thread>();
		// Sorting by thread_id and then by newest date puts each thread's rows together with its
		// newest first, and the loop below depends on that order.
		Cursor cursor = getContentResolver().query(SMS_URI, THREAD_COLUMNS, null, null, "thread_id, date DESC");
		if (cursor == null) {
			return threads;
		}
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String address = cursor.getString(1);
			long date = cursor.getLong(2);
			String snippet = cursor.getString(3);
			// read starts at 1 and is ANDed, so one unread message makes the thread unread; error
			// starts at 0 and is ORed over error_code.
			int count = 0;
			int read = 1;
			int error = 0;
			do {
				count++;
				read &= cursor.getInt(4) != 0 ? 1 : 0;
				error |= cursor.getInt(5) != 0 ? 1 : 0;
			} while (cursor.moveToNext() && cursor.getLong(0) == id);
			// The inner loop stopped on the next thread's first row or past the end; stepping back
			// lets the outer moveToNext land on that row. For rows of threads 3, 3, 5, the first
			// pass counts two and stops on 5, steps back, and the next pass starts at 5.
			cursor.moveToPrevious();
			threads.add(new Thread(id, address, date, count, snippet, read, error, 0));
		}
		cursor.close();
		// Threads come out grouped by id; this reorders them by their newest message's date,
		// latest first.
		Collections.sort(threads, new Comparator<Thread>() {
			@Override
			public int compare(Thread a, Thread b) {
				return Long.compare(b.getDate(), a.getDate());
			}
		});
		return threads;
	}
}
