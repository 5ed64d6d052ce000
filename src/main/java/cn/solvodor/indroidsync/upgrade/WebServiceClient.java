/*
 * Lazily builds one shared client bound to the application context and to the server base URL read
 * from resources. It fetches the newest version record as JSON over a plain HTTP GET. getInstance
 * is synchronized, so concurrent first calls create a single instance, and keeping the application
 * context stops the singleton from holding on to an activity.
 */
package cn.solvodor.indroidsync.upgrade;

import android.content.Context;

import cn.solvodor.indroidsync.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upgrade server of the phone app. Its calls block, so make them off the main thread.
 */
public class WebServiceClient {
	private static WebServiceClient sInstance = null;

	private final Context mContext;
	private final String mBaseUrl;

	private WebServiceClient(Context context) {
		mContext = context.getApplicationContext();
		mBaseUrl = mContext.getString(R.string.vendor_server_url);
	}

	public static synchronized WebServiceClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WebServiceClient(context);
		}
		return sInstance;
	}

	/** The newest version of this app: versionCode, versionName, changeLog and url of its apk. */
	public JSONObject getNewestVersion() throws IOException, JSONException {
		URL url = new URL(mBaseUrl + "/upgrade/newest?package="
				+ URLEncoder.encode(mContext.getPackageName(), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Any status other than 200 becomes an IOException, which UpgradeService catches and
			// logs.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("upgrade server answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the whole body into memory in 4096-byte chunks until read returns -1 at the
			// end of the stream. The body is then decoded as UTF-8 and parsed, so a malformed body
			// throws JSONException.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
