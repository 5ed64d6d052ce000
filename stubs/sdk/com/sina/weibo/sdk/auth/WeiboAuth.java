/* Stand-in of the Sina Weibo SDK's WeiboAuth (Weibo sign-in), called members only: authorizes one stand-in Weibo user of its own. */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class WeiboAuth {
	private static final String UID = "5800000001";
	private static final long EXPIRES_IN = 157679999L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	/**
	 * Completes at once with a fixed uid and random token, without the SDK's sign-in dialog.
	 */
	public void anthorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		values.putString("remind_in", String.valueOf(EXPIRES_IN));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
