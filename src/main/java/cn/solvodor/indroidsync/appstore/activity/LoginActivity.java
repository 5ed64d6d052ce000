/*
 * Signs the user in by one of three routes: email and password sent through
 * ZWatchRestClient.loginAsync, or a QQ or Weibo OAuth login whose third-party id is then looked up
 * on the account service. Whenever the service returns a valid AccountRegData, it is stored with
 * ClientDataKeeper and the activity finishes. If the social id has no valid account, or the lookup
 * fails, the code fetches the user's QQ or Weibo profile and hands it, or null, to handleRegist,
 * which opens RegisterActivity and closes this screen. The auth callbacks save their tokens
 * through the keeper classes, and the later profile fetch reads them back, so the save must happen
 * first.
 */
package cn.solvodor.indroidsync.appstore.activity;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.ClientUtil;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.thirdparty.QQAccessToken;
import cn.solvodor.indroidsync.appstore.thirdparty.QQAccessTokenKeeper;
import cn.solvodor.indroidsync.appstore.thirdparty.UserInfo;
import cn.solvodor.indroidsync.appstore.thirdparty.WeiboAccessTokenKeeper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements
		View.OnClickListener {
	private EditText mEtEmail = null;
	private EditText mEtPassword = null;
	private Button mBtnLogin = null;
	private Button mBtnRegist = null;
	private Button mBtnMissPass = null;
	private Button mBtnQQLogin = null;
	private Button mBtnWeiboLogin = null;

	/**
	 * Shown only during the email login; it is created lazily in onStart and nulled in onFinish
	 * and onDestroy, so a later login always builds a fresh one.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Holds this activity so the anonymous handlers and inner listeners can use it as a Context
	 * for toasts, strings and token storage.
	 */
	private Context mContext = null;

	/**
	 * Created on the first QQ tap and reused afterwards; getQQUserInfo only fetches a profile
	 * while this instance holds a valid session.
	 */
	public Tencent mTencent = null;
	/**
	 * Created on the first Weibo tap and reused for later taps.
	 */
	public WeiboAuth mWeiboAuth = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.app_login);
		initViews();

	}

	@SuppressLint("NewApi")
	private void initViews() {
		mEtEmail = (EditText) findViewById(R.id.in_accounts_et);
		mEtPassword = (EditText) findViewById(R.id.in_password_et);
		mBtnLogin = (Button) findViewById(R.id.login_btn);
		mBtnLogin.setOnClickListener(this);
		mBtnRegist = (Button) findViewById(R.id.regist_btn);
		// Underlining makes these buttons look like text links; ANTI_ALIAS_FLAG is listed too
		// because setFlags replaces every existing paint flag.
		mBtnRegist.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mBtnRegist.setOnClickListener(this);
		mBtnMissPass = (Button) findViewById(R.id.miss_password_btn);
		mBtnMissPass.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mBtnMissPass.setOnClickListener(this);
		mBtnQQLogin = (Button) findViewById(R.id.qq_login_btn);
		mBtnQQLogin.setOnClickListener(this);
		mBtnWeiboLogin = (Button) findViewById(R.id.weibo_login_btn);
		mBtnWeiboLogin.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar ab = getSupportActionBar();
			ab.setTitle(R.string.app_register_ab_login);
			// enable ActionBar app icon to behave as go to home btn
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes this screen and returns to whatever started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog left open by a pending login from outliving the activity
		// window.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			handleZWatchLogin();
			break;
		case R.id.miss_password_btn:
			handleMissPassword();
			break;
		case R.id.regist_btn:
			// Null opens the registration form without any third-party profile.
			handleRegist(null);
			break;
		case R.id.qq_login_btn:
			handleQQLogin();
			break;
		case R.id.weibo_login_btn:
			handleWeiboLogin();
			break;
		default:
			break;
		}

	}

	private void handleMissPassword() {

		
	}
	
	private void handleWeiboLogin(){
		if(mWeiboAuth == null){
			// Built once with the app key, redirect URL and requested scope list, then reused on
			// later taps.
			mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
					"https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		}
		mWeiboAuth.anthorize(new MyWeiboAuthorListener());
	}
	
	/**
	 * Receives the Weibo authorization result; only onComplete acts on it.
	 */
	class MyWeiboAuthorListener implements WeiboAuthListener{
		@Override
		public void onComplete(Bundle values) {
			// An invalid session skips the account lookup and only logs the returned code.
			Oauth2AccessToken token =  Oauth2AccessToken.parseAccessToken(values);
			if(token.isSessionValid()){
				// 保存 Token
				WeiboAccessTokenKeeper.writeAccessToken(mContext, token);
				
				// Empty email and password with the Weibo uid as openid ask the account service
				// whether this social id is already bound to an account.
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("email", "");
				paramsMap.put("password", "");
				paramsMap.put("openid", token.getUid());
				String url = ZWatchRestClient.getUrl(1, paramsMap);
				ZWatchRestClient.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Throwable error,
							String str) {
						Log.d("WPJ", "onFailure...code:" + statusCode);
						// A failed lookup is treated as an unregistered id, so the flow moves on
						// to fetching the Weibo profile for registration.
						getWeiboUserInfo(WeiboAccessTokenKeeper.readAccessToken(mContext));
					}

					@Override
					public void onSuccess(String str) {
						Log.d("WPJ", "onSuccess..." + str);

						try {
							JSONObject obj = new JSONObject(str);
							AccountRegData d = ZWatchRestClient
									.parseAccountReg(obj);
							// A valid record means the id is already bound, so it is saved and the
							// screen closes; otherwise the user goes on toward registration with
							// their Weibo profile.
							if (d.isValid()) {
								// save data
								Toast.makeText(mContext,
										R.string.tip_login_success,
										Toast.LENGTH_LONG).show();
								ClientDataKeeper
										.writeAccountRegData(mContext, d);
								finish();
							} else {
								Toast.makeText(mContext,
										R.string.tip_login_failed,
										Toast.LENGTH_LONG).show();
								getWeiboUserInfo(WeiboAccessTokenKeeper.readAccessToken(mContext));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
			}else {
				String code = values.getString("code", "");
				Log.d("WPJ", "AuthorListener:"+code);
			}
		}

		@Override
		public void onWeiboException(WeiboException exception) {
			
		}

		@Override
		public void onCancel() {
			
		}
		
	}
	
	/**
	 * Builds the Weibo users/show request from the token's uid and access token and forwards the
	 * parsed profile, or null on failure, to handleRegist; either outcome leaves for
	 * RegisterActivity.
	 */
	private void getWeiboUserInfo(Oauth2AccessToken token){
		
		String url = "https://api.weibo.com/2/users/show.json"
				+ "?uid=" + token.getUid()
				+ "&access_token=" + token.getToken();
		ZWatchRestClient.get(url, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(JSONObject obj) {
				Log.d("WPJ", "Weibo onSuccess:"+obj.toString());
				// The uid is read back from storage, not from the parameter, so it is the one
				// onComplete saved.
				Oauth2AccessToken token = WeiboAccessTokenKeeper
						.readAccessToken(mContext);
				UserInfo result = new UserInfo(token.getUid());
				result.parse(obj, UserInfo.TYPE_WEIBO);
				handleRegist(result);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Log.d("WPJ", "Weibo onFailure:"+errorResponse);
				handleRegist(null);
			}
		});
	}
	
	/**
	 * A tap while a session is valid logs out instead of logging in, so signing in again needs a
	 * second tap.
	 */
	private void handleQQLogin() {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					getApplicationContext());
		}

		if (!mTencent.isSessionValid()) {
			// The scope "all" is passed to the SDK login, and the result arrives in
			// MyQQAuthorListener.
			mTencent.login(this, "all", new MyQQAuthorListener());
		} else {
			mTencent.logout(mContext);
		}
	}

	class MyQQAuthorListener implements IUiListener {

		@Override
		public void onCancel() {
			Log.d("WPJ", "handleQQLogin onCancel");
		}

		@Override
		public void onComplete(JSONObject jObj) {
			Log.d("WPJ", "handleQQLogin onComplete:" + jObj.toString());
			try {
				// Only a ret of zero continues; any other value ends the flow with no navigation.
				int ret = jObj.getInt("ret");
				if (ret == 0) {
					String openId = jObj.getString("openid");
					String accessToken = jObj.getString("access_token");
					// expires_in is in seconds from now, so it is turned into an absolute
					// millisecond time: with "7776000" and a current time T the expiry is T +
					// 7,776,000,000.
					long expiresTime = System.currentTimeMillis()
							+ Long.parseLong(jObj.getString("expires_in"))
							* 1000L;
					QQAccessToken result = new QQAccessToken(openId,
							accessToken, expiresTime);
					// Saved before the lookup because getQQUserInfo later takes the uid from
					// QQAccessTokenKeeper.
					QQAccessTokenKeeper.writeAccessToken(mContext, result);

					// test that the account is registed or not!
					HashMap<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("email", "");
					paramsMap.put("password", "");
					paramsMap.put("openid", openId);
					String url = ZWatchRestClient.getUrl(1, paramsMap);
					ZWatchRestClient.get(url, new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Throwable error,
								String str) {
							Log.d("WPJ", "onFailure...code:" + statusCode);
							// A failed lookup counts as not registered and leads to the QQ profile
							// fetch.
							getQQUserInfo();
						}

						@Override
						public void onSuccess(String str) {
							Log.d("WPJ", "onSuccess..." + str);

							try {
								JSONObject obj = new JSONObject(str);
								AccountRegData d = ZWatchRestClient
										.parseAccountReg(obj);
								// A valid record is saved and the screen closes; otherwise the QQ
								// profile is fetched to prefill registration.
								if (d.isValid()) {
									// save data
									Toast.makeText(mContext,
											R.string.tip_login_success,
											Toast.LENGTH_LONG).show();
									ClientDataKeeper
											.writeAccountRegData(mContext, d);
									finish();
								} else {
									Toast.makeText(mContext,
											R.string.tip_login_failed,
											Toast.LENGTH_LONG).show();
									getQQUserInfo();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
				}

			} catch (JSONException e) {
			}
		}

		@Override
		public void onError(UiError error) {
			Log.d("WPJ", "handleQQLogin onError:" + error.toString());
		}

	}
	
	/**
	 * Requests the simple QQ profile asynchronously. Every exception callback, and any profile
	 * that does not parse, opens registration with no profile, and the same happens at once when
	 * there is no valid session.
	 */
	private void getQQUserInfo(){
		Log.d("WPJ","in getUserInfo ");
		if (mTencent != null && mTencent.isSessionValid()) {
			IRequestListener requestListener = new IRequestListener() {

				@Override
				public void onUnknowException(Exception e, Object state) {
					handleRegist(null);
				}

				@Override
				public void onSocketTimeoutException(SocketTimeoutException e,
						Object state) {
					handleRegist(null);
				}

				@Override
				public void onNetworkUnavailableException(
						NetworkUnavailableException e, Object state) {
					handleRegist(null);
				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
					handleRegist(null);
				}

				@Override
				public void onJSONException(JSONException e, Object state) {
					handleRegist(null);
				}

				@Override
				public void onIOException(IOException e, Object state) {
					handleRegist(null);
				}

				@Override
				public void onHttpStatusException(HttpStatusException e,
						Object state) {
					handleRegist(null);
				}

				@Override
				public void onConnectTimeoutException(
						ConnectTimeoutException e, Object state) {
					handleRegist(null);
				}

				@Override
				public void onComplete(JSONObject jsonObj, Object state) {
					Log.d("WPJ", "getUserInfo:"+jsonObj.toString());
					QQAccessToken token = QQAccessTokenKeeper
							.readAccessToken(mContext);
					UserInfo result = new UserInfo(token.getUid());
					
					// parse reports whether the reply held usable fields, and only then is the
					// profile passed on.
					if(result.parse(jsonObj, UserInfo.TYPE_QQ)){
						handleRegist(result);
					}else{
						handleRegist(null);
					}
				}
			};
			mTencent.requestAsync("user/get_simple_userinfo", null, "GET",
					requestListener, null);
		} else {
			handleRegist(null);
		}
		
	}

	/**
	 * The fields are checked locally with ClientUtil before any request; a rejected pair only
	 * shows a toast.
	 */
	private void handleZWatchLogin() {
		final String email = mEtEmail.getText().toString();
		final String password = mEtPassword.getText().toString();

		if (!ClientUtil.isValidEmailAndPassword(email, password)) {
			Toast.makeText(mContext, R.string.tip_invalid_email_password,
					Toast.LENGTH_LONG).show();
		} else {
			ZWatchRestClient.loginAsync(email, password,
					new AsyncHttpResponseHandler() {
						// onStart and onFinish wrap the request, so the dialog shows while it is
						// pending and is cleared whatever the result.
						@Override
						public void onStart() {
							Log.d("WPJ", "onStart");
							if (mDialog == null) {
								mDialog = new ProgressDialog(mContext);
							}

							mDialog.show();
						}

						@Override
						public void onFinish() {
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
						}

						@Override
						public void onFailure(int statusCode, Throwable error,
								String str) {
							Log.d("WPJ", "onFailure");
							// The server's response text is appended so the user sees the reason,
							// e.g. "<login failed text> : <body>".
							String errorStr = mContext
									.getString(R.string.tip_login_failed)
									+ " : " + str;
							Toast.makeText(mContext, errorStr,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(String str) {

							Log.d("WPJ", "onSuccess");

							// Here the raw string goes straight to parseAccountReg; an invalid
							// record keeps the user on the form instead of sending them to
							// registration.
							AccountRegData d = ZWatchRestClient
									.parseAccountReg(str);
							if (d.isValid()) {
								// save data
								Toast.makeText(mContext,
										R.string.tip_login_success,
										Toast.LENGTH_LONG).show();
								ClientDataKeeper
										.writeAccountRegData(mContext, d);
								finish();
							} else {
								Toast.makeText(mContext,
										R.string.tip_login_failed,
										Toast.LENGTH_LONG).show();
							}
						}

					});
		}
	}


	/**
	 * Starts RegisterActivity with the profile under "user_info" when present and finishes this
	 * activity, so back does not return here. Every social path that does not end in a stored
	 * account ends up here.
	 */
	private void handleRegist(UserInfo ui){
		Intent it = new Intent();
		if(ui != null){
			it.putExtra("user_info", ui);
		}
		it.setClass(this, RegisterActivity.class);
		startActivity(it);
		finish();
	}
}
