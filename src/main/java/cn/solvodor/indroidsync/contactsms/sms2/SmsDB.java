package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The stores SMS sync works on: the project's own table mapping a phone message id to the watch's
 * id, and Android's SMS store (content://sms), reached by watch id or by phone id.
 */
public class SmsDB {
	public static final Uri SMS_URI = Uri.parse("content://sms");
	private SyncSmsDB mSyncSmsDB;

	/**
	 * Callers give no Context here, so the table is opened in the databases of the process's
	 * Application.
	 */
	public synchronized SyncSmsDB getSyncSmsDB() {
		// Created lazily, once per SmsDB instance; because the method is synchronized, two threads
		// cannot open two helpers.
		if (mSyncSmsDB == null) {
			try {
				Context application = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				mSyncSmsDB = new SyncSmsDB(application);
			} catch (Exception e) {
				// Any reflection failure surfaces as IllegalStateException, so callers never get a
				// null helper.
				throw new IllegalStateException(e);
			}
		}
		return mSyncSmsDB;
	}

	public WatchSmsDB getWatchSmsDB(Context context) {
		return new WatchSmsDB(context.getContentResolver());
	}

	public LocalSmsDB getLocalSmsDB(Context context) {
		return new LocalSmsDB(context.getContentResolver());
	}

	public static class SyncSmsDB extends SQLiteOpenHelper {
		private static final String TABLE = "sms_sync";

		SyncSmsDB(Context context) {
			super(context, "sms_sync.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// phone_id is the primary key, so each phone message has at most one watch id, while
			// one watch id may appear on several rows.
			db.execSQL("CREATE TABLE " + TABLE + " (phone_id INTEGER PRIMARY KEY, watch_id INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, losing every existing mapping.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}

		/** Maps the phone's message to that watch id, replacing its former mapping. */
		public void updateWatchId(int phone_id, int watch_id) {
			ContentValues values = new ContentValues();
			values.put("phone_id", phone_id);
			values.put("watch_id", watch_id);
			// CONFLICT_REPLACE replaces the row that already holds this phone_id instead of
			// failing.
			getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		/**
		 * Returns an open cursor that the caller must close; it may hold several rows or none.
		 */
		public Cursor queryOneSmsPhoneIdByWatchId(int watch_id) {
			return getReadableDatabase().query(TABLE, new String[] { "phone_id" }, "watch_id=?",
					new String[] { String.valueOf(watch_id) }, null, null, null);
		}
	}

	static class SmsStore {
		protected final ContentResolver mResolver;

		SmsStore(ContentResolver resolver) {
			mResolver = resolver;
		}

		public void deleteOneSmsById(int id) {
			// Deletes the row whose _id is id from the SMS store; an id with no row deletes
			// nothing.
			mResolver.delete(ContentUris.withAppendedId(SMS_URI, id), null, null);
		}
	}

	/** Messages of the SMS store by the watch's id. */
	public static class WatchSmsDB extends SmsStore {
		WatchSmsDB(ContentResolver resolver) {
			super(resolver);
		}

		public void updateWatchSmsDB(int watch_id, int read, int errorCode, int type) {
			ContentValues values = new ContentValues();
			values.put("read", read);
			values.put("error_code", errorCode);
			values.put("type", type);
			// The watch id is used as the _id of the SMS store row; only read, error_code and type
			// are overwritten.
			mResolver.update(ContentUris.withAppendedId(SMS_URI, watch_id), values, null, null);
		}

		public void deleteAll() {
			// There is no selection, so every message in the SMS store is deleted.
			mResolver.delete(SMS_URI, null, null);
		}
	}

	/** Messages of the SMS store by the phone's id or address. */
	public static class LocalSmsDB extends SmsStore {
		LocalSmsDB(ContentResolver resolver) {
			super(resolver);
		}

		/** Marks every message of that address read. */
		public void updateRead(String address) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			// A row changes only when its stored address equals the given one exactly.
			mResolver.update(SMS_URI, values, "address=?", new String[] { address });
		}
	}
}
