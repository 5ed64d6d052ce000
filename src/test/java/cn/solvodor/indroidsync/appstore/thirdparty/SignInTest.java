/*
 * Robolectric tests of QQ and Weibo sign-in from LoginActivity, against the server that is reset
 * before each test. signIn clicks one button on a fresh LoginActivity and waits for it to finish,
 * and the test then reads what it started next. An unknown QQ user is sent to RegisterActivity
 * with a parsed UserInfo and registers, after which a second QQ sign-in logs straight in. A Weibo
 * user whose profile cannot be fetched goes to register with no user_info.
 */
package cn.solvodor.indroidsync.appstore.thirdparty;

import static cn.solvodor.indroidsync.appstore.StoreRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.StoreRun;
import cn.solvodor.indroidsync.appstore.activity.LoginActivity;
import cn.solvodor.indroidsync.appstore.activity.RegisterActivity;
import cn.solvodor.standin.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StoreRun.reset();
	}

	/** Clicks the button on a fresh LoginActivity; the activity once it closed (Weibo's users/show retries for ~8 s). */
	private LoginActivity signIn(int button) throws Exception {
		// Cleared so that the toast read after signIn comes from this sign-in.
		ShadowToast.reset();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// 20 s, twice the StoreRun limit, leaves room for the Weibo retries.
		assertTrue(Host.waitFor(20000, () -> login.isFinishing()));
		return login;
	}

	@Test
	public void unknownQQUserRegistersWithProfileThenSignsIn() throws Exception {
		Intent next = shadowOf(signIn(R.id.qq_login_btn)).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// The failure tip still shows even though the flow moves on to register.
		assertEquals(mContext.getString(R.string.tip_login_failed), ShadowToast.getTextOfLatestToast());
		UserInfo user = next.getParcelableExtra("user_info");
		// The UserInfo carries the uid of the QQ token saved during sign-in.
		assertEquals(QQAccessTokenKeeper.readAccessToken(mContext).getUid(), user.getUid());
		assertEquals("QQ Stand-in|m|1", user.getNickName() + "|" + user.getGender() + "|" + user.getType());

		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		((EditText) register.findViewById(R.id.in_email_et)).setText("qq" + System.nanoTime() + "@gowatch.example");
		((EditText) register.findViewById(R.id.in_pass_et)).setText("qqpass1");
		register.findViewById(R.id.register_btn).performClick();
		await(() -> register.isFinishing());
		// Kept so it can be compared with the security value stored by the next sign-in.
		String registered = ClientDataKeeper.readAccountRegData(mContext).getSecurity();

		LoginActivity login = signIn(R.id.qq_login_btn);
		// Once known, the QQ user starts no further activity, gets the success tip and a new
		// security value.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(mContext.getString(R.string.tip_login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(ClientDataKeeper.readAccountRegData(mContext).isValid());
		assertNotEquals(registered, ClientDataKeeper.readAccountRegData(mContext).getSecurity());
	}

	@Test
	public void weiboUserWhoseProfileCannotBeFetchedGoesToRegister() throws Exception {
		Intent next = shadowOf(signIn(R.id.weibo_login_btn)).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// When the profile fetch failed no user_info is passed, but the token is still stored with
		// its uid.
		assertFalse(next.hasExtra("user_info"));
		assertEquals("5800000001", WeiboAccessTokenKeeper.readAccessToken(mContext).getUid());
	}
}
