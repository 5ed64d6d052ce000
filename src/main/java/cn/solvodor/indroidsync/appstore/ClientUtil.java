/*
 * Checks login input before it goes to the store server.
 */
package cn.solvodor.indroidsync.appstore;

import android.util.Patterns;

public class ClientUtil {
	public static final int MIN_PASSWORD_LENGTH = 6;

	/** A well-formed email address and a password of at least 6 characters. */
	public static boolean isValidEmailAndPassword(String email, String password) {
		// Null input gives false without throwing; for example, a well-formed email with the
		// 5-character password "abcde" fails on length.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
				&& password != null && password.length() >= MIN_PASSWORD_LENGTH;
	}
}
