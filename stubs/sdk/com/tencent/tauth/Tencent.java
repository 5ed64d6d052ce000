/* Stand-in of the Tencent Open SDK's Tencent (QQ sign-in), called members only: signs in one stand-in QQ user of its own. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.HttpStatusException;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
	private static final String OPEN_ID = "8C2E4A6B1D3F5E7A9B0C2D4E6F8A1B3C";
	private static final long EXPIRES_IN = 7776000L;
	private static final String FIGURE_URL = "http://127.0.0.1:18080/standin/qq/figure/";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAccessToken = null;
	private long mExpiresTime = 0;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresTime;
	}

	/**
	 * Signs in at once with a random token, opening no QQ app or login page as the SDK does; the
	 * listener always gets success.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		mAccessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		mExpiresTime = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		final HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("ret", 0);
		answer.put("msg", "");
		answer.put("openid", OPEN_ID);
		answer.put("access_token", mAccessToken);
		answer.put("expires_in", String.valueOf(EXPIRES_IN));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(new JSONObject(answer));
			}
		});
	}

	public void logout(Context context) {
		mAccessToken = null;
		mExpiresTime = 0;
	}

	/**
	 * No HTTP request is made: only user/get_simple_userinfo answers, from memory, and any other
	 * path gets a 404 HttpStatusException.
	 */
	public void requestAsync(final String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		mHandler.post(new Runnable() {
			public void run() {
				if ("user/get_simple_userinfo".equals(graphPath)) {
					listener.onComplete(new JSONObject(simpleUserInfo()), state);
				} else {
					listener.onHttpStatusException(new HttpStatusException(
							"http status code error:404"), state);
				}
			}
		});
	}

	private HashMap<String, Object> simpleUserInfo() {
		HashMap<String, Object> answer = new HashMap<String, Object>();
		if (!isSessionValid()) {
			answer.put("ret", 100016);
			answer.put("msg", "access token check failed");
			return answer;
		}
		answer.put("ret", 0);
		answer.put("msg", "");
		answer.put("nickname", "QQ Stand-in");
		answer.put("gender", "\u7537");
		answer.put("figureurl", FIGURE_URL + OPEN_ID + "/30");
		answer.put("figureurl_1", FIGURE_URL + OPEN_ID + "/50");
		answer.put("figureurl_2", FIGURE_URL + OPEN_ID + "/100");
		answer.put("figureurl_qq_1", FIGURE_URL + OPEN_ID + "/40");
		answer.put("figureurl_qq_2", FIGURE_URL + OPEN_ID + "/100");
		return answer;
	}
}
