/*
 * Keeps one string in the private "contact_sms" preferences; the getter returns null until an
 * address is set, and the setter commits synchronously, replacing the former one.
 */
package cn.solvodor.indroidsync.contactsms.contacts;

import android.content.Context;

/**
 * Keeps the address last given for this phone, so a later one can be compared with it.
 */
public class ContactTransaction {
	private static final String PREFS = "contact_sms";
	private static final String KEY_PHONE_ADDRESS = "local_phone_address";

	public static String getLocalPhoneAddress(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PHONE_ADDRESS, null);
	}

	public static void setLocalPhoneAddress(String address, Context context) {
		// Putting null removes the key, so the getter returns null again.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_PHONE_ADDRESS, address).commit();
	}
}
