package cn.solvodor.indroidsync.appstore;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/** TEMP (update branch): lets Statistic compile until the store branch's client is merged. */
public class ZWatchRestClient {
	public static String postUrl(int index, HashMap<String, String> params) {
		throw new UnsupportedOperationException("store branch not merged");
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		new AsyncHttpClient().post(url, params, handler);
	}
}
