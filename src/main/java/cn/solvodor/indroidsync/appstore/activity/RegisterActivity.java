/*
 * Collects an email and password for a new account and sends them through
 * ZWatchRestClient.registerAsync, together with any third-party profile LoginActivity passed in. A
 * valid AccountRegData reply is stored with ClientDataKeeper and the screen closes. Local
 * validation failures and server errors show toasts and leave the form open. The link button
 * switches back to LoginActivity.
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
import cn.solvodor.indroidsync.appstore.thirdparty.UserInfo;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class RegisterActivity extends ActionBarActivity implements View.OnClickListener {
	private Button mBtnRegister = null;
	private EditText mEtEmail = null;
	private EditText mEtPassword = null;
	private Button mBtnHaveAccount = null;
	private ProgressDialog mDialog = null;

	private Context mContext = null;
	/**
	 * Profile from a QQ or Weibo login, or null when registration was opened directly; it is read
	 * once in onCreate and sent with the request.
	 */
	private UserInfo mUserInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.app_register);
		initView();
		// The key matches the one LoginActivity.handleRegist writes; when the extra is absent the
		// field stays null.
		mUserInfo = getIntent().getParcelableExtra("user_info");
	}

	@SuppressLint("NewApi")
	public void initView() {
		mBtnRegister = (Button) findViewById(R.id.register_btn);
		mBtnRegister.setOnClickListener(this);

		mEtEmail = (EditText) findViewById(R.id.in_email_et);
		mEtPassword = (EditText) findViewById(R.id.in_pass_et);
		mBtnHaveAccount = (Button) findViewById(R.id.have_account_btn);
		// The underline makes the button look like a link; ANTI_ALIAS_FLAG is kept because
		// setFlags replaces all paint flags.
		mBtnHaveAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mBtnHaveAccount.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar ab = getSupportActionBar();
			ab.setTitle(R.string.app_register_ab_register);
			// enable ActionBar app icon to behave as go to home btn
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		// Keeps a dialog from a pending registration from outliving the window.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			handleRegister();
			break;
		case R.id.have_account_btn:
			handleLogin();
			break;
		default:
			break;
		}

	}

	/**
	 * Starts a new LoginActivity and finishes this one, because LoginActivity finished itself
	 * before opening registration.
	 */
	private void handleLogin() {
		Intent it = new Intent();
		it.setClass(this, LoginActivity.class);
		startActivity(it);
		finish();
	}

	private void handleRegister() {
		Log.d("WPJ", "handleRegister");
		final String email = mEtEmail.getText().toString();
		final String password = mEtPassword.getText().toString();
		// The same local check as login, so a rejected pair never reaches the server.
		if (!ClientUtil.isValidEmailAndPassword(email, password)) {
			Toast.makeText(mContext, R.string.tip_invalid_email_password,
					Toast.LENGTH_LONG).show();
		} else {
			// mUserInfo may be null here; how it goes into the request is decided by
			// registerAsync.
			ZWatchRestClient.registerAsync(email, password, mUserInfo,
					new AsyncHttpResponseHandler() {
						// onStart and onFinish wrap the request, showing the dialog while it is
						// pending and clearing it afterwards.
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
							// The server's response text follows the failure message so its reason
							// is visible.
							String errorStr = mContext.getString(R.string.tip_register_failed) + " : " + str;
							Toast.makeText(
									mContext,
									errorStr,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(String str) {

							Log.d("WPJ", "onSuccess");

							AccountRegData d = ZWatchRestClient
									.parseAccountReg(str);
							// Only a valid record is stored and closes the screen; otherwise the
							// form stays for another try.
							if (d.isValid()) {
								// save data
								Toast.makeText(mContext,
										R.string.tip_register_success,
										Toast.LENGTH_LONG).show();
								ClientDataKeeper
										.writeAccountRegData(mContext, d);
								finish();
							} else {
								Toast.makeText(mContext,
										R.string.tip_register_failed,
										Toast.LENGTH_LONG).show();
							}
						}

					});
		}
	}
	
}
