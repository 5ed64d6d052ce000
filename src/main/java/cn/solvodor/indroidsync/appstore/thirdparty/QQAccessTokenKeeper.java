/*
 * Saves a QQAccessToken in a private preferences file and builds one back from it. Reading always
 * yields a token, with empty strings and 0 for whatever was never written.
 */
package cn.solvodor.indroidsync.appstore.thirdparty;

import android.content.Context;
import android.content.SharedPreferences;

public class QQAccessTokenKeeper {
	private static final String PREFERENCES_NAME = "qq_access_token";
	private static final String KEY_OPENID = "openid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, QQAccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// All three values go in one edit, and commit writes them synchronously; a null token
		// throws NullPointerException before anything is written.
		pref.edit().putString(KEY_OPENID, token.getUid())
				.putString(KEY_ACCESS_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime()).commit();
	}

	public static QQAccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Never returns null, so callers must recognise an empty token themselves.
		return new QQAccessToken(pref.getString(KEY_OPENID, ""),
				pref.getString(KEY_ACCESS_TOKEN, ""),
				pref.getLong(KEY_EXPIRES_TIME, 0));
	}
}
