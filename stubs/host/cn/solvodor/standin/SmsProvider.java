/*
 * Stand-in of Android's SMS store (the "sms" content provider), which Robolectric lacks: one
 * in-memory SQLite table with the columns of Telephony.Sms. It stores what is inserted (a message
 * without thread_id joins the thread of its address, or a new one), answers queries, updates and
 * deletes on content://sms and content://sms/<id>, and tells observers of each change.
 * The run registers it: Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package cn.solvodor.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {
	private static final String TABLE = "sms";
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
				+ " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
				+ " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
				+ " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
		return true;
	}

	/** The selection, narrowed to the row of content://sms/<id>. */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().isEmpty() ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().isEmpty() ? selectionArgs
				: DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// With no sort order the rows come in table order, unlike Android's provider, which sorts
		// SMS by date descending.
		Cursor cursor = mDb.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().isEmpty() ? "vnd.android-dir/sms" : "vnd.android.cursor.item/sms";
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("thread_id")) {
			long thread = DatabaseUtils.longForQuery(mDb,
					"SELECT IFNULL((SELECT thread_id FROM sms WHERE address=? LIMIT 1), IFNULL(MAX(thread_id), 0) + 1) FROM sms",
					new String[] { String.valueOf(row.getAsString("address")) });
			row.put("thread_id", thread);
		}
		long id = mDb.insert(TABLE, null, row);
		changed(uri, id >= 0 ? 1 : 0);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(uri, mDb.update(TABLE, values, where(uri, selection), args(uri, selectionArgs)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(uri, mDb.delete(TABLE, where(uri, selection), args(uri, selectionArgs)));
	}

	private int changed(Uri uri, int count) {
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
