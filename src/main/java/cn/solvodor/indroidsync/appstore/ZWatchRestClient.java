/*
 * Sends the store's HTTP requests through one shared AsyncHttpClient and parses its JSON answers.
 * init must run first, since every address is sBaseUrl plus a route from PATHS picked by index.
 * GET requests carry their parameters in the query string, while POST requests send form
 * parameters to the bare route. Answers reach the caller's handler; the parse methods turn them
 * into AccountRegData, RemoteAppInfo and ApkPageInfoData, keeping defaults where fields are
 * absent.
 */
package cn.solvodor.indroidsync.appstore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.model.ApkPageInfoData;
import cn.solvodor.indroidsync.appstore.model.RemoteAppInfo;
import cn.solvodor.indroidsync.appstore.thirdparty.UserInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the vendor's store server: accounts, app list, ads, app info, ratings, check update,
 * apk addresses and apk downloads. Answers have the shape {"code":200,"data":{"total":..,"list":..}}.
 */
public class ZWatchRestClient {
	private static final String TAG = "AppStore.ZWatchRestClient";

	/** Paths of the server's routes, by the index getUrl and postUrl take. */
	private static final String[] PATHS = new String[] {
			"",
			"/account/login",
			"/account/register",
			"/app/list",
			"/ad/list",
			"/app/info",
			"/app/checkupdate",
			"/app/rate",
			"/app/apkaddress",
			"/statistic/upload",
	};

	/**
	 * Null until init runs.
	 */
	private static String sBaseUrl;
	/** Requests whose answers are not yet handled; each holds its response handler. */
	private static final Set<Runnable> sPending = Collections.synchronizedSet(new HashSet<Runnable>());
	/**
	 * Created when the class loads; every request shares it.
	 */
	private static AsyncHttpClient sClient = newClient();

	/**
	 * A client that keeps each request, and so its response handler, until the answer and finish
	 * messages were handled on the sending thread's looper: those messages hold it only weakly.
	 * Each request gets its own context over the client's shared one, so that requests in flight
	 * together don't take each other's connection.
	 */
	public static AsyncHttpClient newClient() {
		AsyncHttpClient client = new AsyncHttpClient() {
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient http, HttpContext httpContext,
					HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
					Context context) {
				// The per-request context reads through to the shared one, while attributes set
				// during a request stay local to it.
				return super.sendRequest(http, new BasicHttpContext(httpContext), uriRequest, contentType,
						responseHandler, context);
			}
		};
		// With no core threads, no upper limit and a SynchronousQueue, each request gets a thread
		// at once; idle threads end after 60 seconds.
		client.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {
			@Override
			protected <T> RunnableFuture<T> newTaskFor(final Runnable request, T value) {
				// The strong reference is added before the request runs, so the handler can't be
				// collected while the request is in flight.
				sPending.add(request);
				// Requests sent from a thread without a looper are released on the main looper.
				final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
				return new FutureTask<T>(request, value) {
					@Override
					protected void done() {
						// queued behind the request's own messages
						new Handler(looper).post(new Runnable() {
							@Override
							public void run() {
								// Runs after the messages the request already posted to this
								// looper, so the handler is kept until they are handled.
								sPending.remove(request);
							}
						});
					}
				};
			}
		});
		return client;
	}

	/** Reads the server's address from the vendor_server_url setting. */
	public static void init(Context context) {
		sBaseUrl = context.getString(R.string.vendor_server_url);
	}

	public static String getUrl(int index, HashMap<String, String> params) {
		RequestParams requestParams = params == null ? null : new RequestParams(params);
		// For example, getUrl(3, page=1 and size=20) gives the base address plus
		// "/app/list?page=1&size=20", with parameters in the map's order; null params give the
		// bare route.
		return AsyncHttpClient.getUrlWithQueryString(true, sBaseUrl + PATHS[index], requestParams);
	}

	public static String postUrl(int index, HashMap<String, String> params) {
		// The same address as getUrl; the POST callers pass null, so their fields go in the body.
		return getUrl(index, params);
	}

	public static void get(String url, AsyncHttpResponseHandler handler) {
		Log.d(TAG, "GET " + url);
		sClient.get(url, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		Log.d(TAG, "POST " + url);
		sClient.post(url, params, handler);
	}

	public static void loginAsync(String email, String password, AsyncHttpResponseHandler handler) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		params.put("openid", "");
		get(getUrl(1, params), handler);
	}

	/** A user of QQ or Weibo registers with its openid and profile beside email and password. */
	public static void registerAsync(String email, String password, UserInfo userInfo,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		// Without userInfo, only email and password are sent.
		if (userInfo != null) {
			params.put("openid", userInfo.getUid());
			params.put("type", String.valueOf(userInfo.getType()));
			params.put("nickname", userInfo.getNickName());
			params.put("gender", userInfo.getGender());
			params.put("avatar", userInfo.getAvatarUrl());
		}
		post(postUrl(2, null), params, handler);
	}

	public static void getApkListAsync(int page, int size, AsyncHttpResponseHandler handler) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("size", String.valueOf(size));
		get(getUrl(3, params), handler);
	}

	public static void getAdsAsync(AsyncHttpResponseHandler handler) {
		get(getUrl(4, null), handler);
	}

	public static void getAppInfoAsync(String uid, String security, String packageName,
			AsyncHttpResponseHandler handler) {
		HashMap<String, String> params = account(uid, security);
		params.put("packagename", packageName);
		get(getUrl(5, params), handler);
	}

	public static void checkUpdate(Context context, ArrayList<String> packages,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Packages are sent as one comma-joined field; for example, ["a.b", "c.d"] becomes
		// "a.b,c.d".
		params.put("packages", TextUtils.join(",", packages));
		post(postUrl(6, null), params, handler);
	}

	public static void rateAppAsync(String uid, String security, String id, String wId,
			int rating, AsyncHttpResponseHandler handler) {
		HashMap<String, String> params = account(uid, security);
		params.put("id", id);
		params.put("wid", wId);
		// The rating goes as the star field, in decimal text.
		params.put("star", String.valueOf(rating));
		post(postUrl(7, null), new RequestParams(params), handler);
	}

	public static void retrieveApkAddress(String uid, String security, String id, String wId,
			boolean isWatch, AsyncHttpResponseHandler handler) {
		HashMap<String, String> params = account(uid, security);
		params.put("id", id);
		params.put("wid", wId);
		// Selects whether the address of the watch apk or of the phone apk is asked for.
		params.put("type", isWatch ? "watch" : "phone");
		get(getUrl(8, params), handler);
	}

	/**
	 * The url is used as given, for example one returned by retrieveApkAddress.
	 */
	public static void downloadApkAsync(String url, AsyncHttpResponseHandler handler) {
		get(url, handler);
	}

	private static HashMap<String, String> account(String uid, String security) {
		// A fresh map each time, so callers add their own fields to it.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("security", security);
		return params;
	}

	public static AccountRegData parseAccountReg(String content) {
		try {
			return parseAccountReg(new JSONObject(content));
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that is not JSON gives a new AccountRegData with no fields set.
			return new AccountRegData();
		}
	}

	/** An answer without success 1 gives an invalid account. */
	public static AccountRegData parseAccountReg(JSONObject json) {
		AccountRegData data = new AccountRegData();
		JSONObject result = json.optJSONObject("data");
		// The account lies at data.list; a missing level leaves result null.
		result = result == null ? null : result.optJSONObject("list");
		// For example, {"code":200,"data":{"list":{"success":1,"userid":7,"security":"s"}}} gives
		// uid 7; any other code, or a missing or different success, leaves data as constructed.
		if (json.optInt("code") == 200 && result != null && result.optInt("success") == 1) {
			data.setUid(result.optInt("userid", -1));
			data.setSecurity(result.optString("security"));
		}
		return data;
	}

	public static RemoteAppInfo parseApkSimpleInfo(JSONObject json) throws JSONException {
		RemoteAppInfo app = new RemoteAppInfo();
		// id, wid, name and watchpackagename are required: a missing one throws JSONException. The
		// other fields fall back to 0 or empty.
		app.setId(json.getString("id"));
		app.setWId(json.getString("wid"));
		app.setName(json.getString("name"));
		app.setWatchPackageName(json.getString("watchpackagename"));
		app.setWatchVersionCode(json.optInt("watchversioncode"));
		app.setWatchVersionName(json.optString("watchversionname"));
		app.setPhonePackageName(json.optString("phonepackagename"));
		app.setPhoneVersionCode(json.optInt("phoneversioncode"));
		app.setPhoneVersionName(json.optString("phoneversionname"));
		app.setRating((float) json.optDouble("star", 0));
		app.setIconUrl(json.optString("icon"));
		app.setChangeLog(json.optString("changelog"));
		app.setDescription(json.optString("description"));
		app.setUpdateTime(json.optString("updatetime"));
		app.setDeveloperName(json.optString("developername"));
		app.setDeveloperMail(json.optString("developermail"));
		app.setDeveloperUrl(json.optString("developerurl"));
		app.setUserRating(json.optInt("userrating"));
		app.setRatingCount(json.optInt("ratingcount"));
		app.setDownloadCount(json.optInt("downloadcount"));
		app.setWatchApkSize(json.optInt("watchapksize"));
		app.setPhoneApkSize(json.optInt("phoneapksize"));
		JSONArray screenshots = json.optJSONArray("screenshots");
		// A missing screenshots array adds no URLs.
		for (int i = 0; screenshots != null && i < screenshots.length(); i++) {
			app.addScreenshotUrl(screenshots.getString(i));
		}
		// For example, watchversioncode 3 with no phoneversioncode marks only the watch apk to
		// download.
		app.setDownloadWatchApk(app.getWatchVersionCode() > 0);
		app.setDownloadPhoneApk(app.getPhoneVersionCode() > 0);
		return app;
	}

	/** A page the server could not give stays invalid (total and page number -1). */
	public static ApkPageInfoData parseApkPageInfo(String content) {
		ApkPageInfoData page = new ApkPageInfoData();
		try {
			JSONObject json = new JSONObject(content);
			// Any other code leaves the page as constructed.
			if (json.getInt("code") == 200) {
				JSONObject data = json.getJSONObject("data");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					page.addRemoteAppInfo(parseApkSimpleInfo(list.getJSONObject(i)));
				}
				// Set only after every list entry parsed; if an entry throws, the entries before
				// it stay in the page while total and page number are not set.
				page.setTotal(data.getInt("total"));
				page.setPageNo(data.getInt("page"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return page;
	}
}
