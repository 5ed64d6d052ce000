/*
 * Immutable value that QQAccessTokenKeeper writes and reads; getUid returns the openid, so the
 * keeper stores that value under its openid key.
 */
package cn.solvodor.indroidsync.appstore.thirdparty;

/**
 * QQ sign-in token: the user's openid, the access token and its expiry time (ms).
 */
public class QQAccessToken {
	private String mOpenId;
	private String mAccessToken;
	/**
	 * Kept as given; a token read back when nothing was ever saved holds 0 here.
	 */
	private long mExpiresTime;

	public QQAccessToken(String openId, String accessToken, long expiresTime) {
		mOpenId = openId;
		mAccessToken = accessToken;
		mExpiresTime = expiresTime;
	}

	public String getUid() {
		return mOpenId;
	}

	public String getToken() {
		return mAccessToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
