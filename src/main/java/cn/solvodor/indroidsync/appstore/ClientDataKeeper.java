/*
 * Stores the store account's uid and security token in private preferences and reads them back.
 * Reading always builds a new AccountRegData, using defaults when nothing was stored.
 */
package cn.solvodor.indroidsync.appstore;

import android.content.Context;
import android.content.SharedPreferences;

import cn.solvodor.indroidsync.appstore.model.AccountRegData;

/**
 * Keeps the logged in store account in the app's preferences.
 */
public class ClientDataKeeper {
	private static final String PREFERENCES_NAME = "appstore_account";
	private static final String KEY_UID = "uid";
	private static final String KEY_SECURITY = "security";

	public static void writeAccountRegData(Context context, AccountRegData data) {
		// Overwrites any stored account; commit writes synchronously.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putInt(KEY_UID, data.getUid())
				.putString(KEY_SECURITY, data.getSecurity()).commit();
	}

	/** Never null; invalid until a login stored an account. */
	public static AccountRegData readAccountRegData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		AccountRegData data = new AccountRegData();
		// uid -1 marks that no account was stored.
		data.setUid(pref.getInt(KEY_UID, -1));
		data.setSecurity(pref.getString(KEY_SECURITY, ""));
		return data;
	}
}
