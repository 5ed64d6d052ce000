/*
 * Shared helpers for the Robolectric store tests. reset puts VendorServer, the StoreRoutes failure
 * flag, and the process-wide AppList and AppStoreUtils paging statics back to a fresh start, and
 * every store test calls it from its setup. show attaches a fragment to an empty host activity and
 * runs pending work, so the fragment's view exists on return. await and login poll through
 * Host.waitFor for up to 10 s. pull sends a down and a move touch event so a view's
 * pull-to-refresh starts.
 */
package cn.solvodor.indroidsync.appstore;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.activity.LoginActivity;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.StoreRoutes;
import cn.solvodor.standin.VendorServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Test helpers of the store: a host for its fragments, login, a pull, waiting. */
public class StoreRun {
	/**
	 * An empty ActionBarActivity, so support-library fragments get a host with a support
	 * FragmentManager and a content view to attach to.
	 */
	public static class FragmentHost extends ActionBarActivity {
	}

	/** The server up, the process-wide store list and flags as at a fresh start. */
	public static void reset() throws Exception {
		VendorServer.start();
		// Tests set sDown to make the store routes fail; clearing it here keeps one test's
		// failures out of the next.
		StoreRoutes.sDown = false;
		AppList.getList().clearRemoteApps();
		AppList.getList().clearLocalApps();
		// These are statics, so they outlive a single test; -1 stands for no list total received
		// yet.
		AppStoreUtils.sIsRetrievingAppList = false;
		AppStoreUtils.sRetrieveAppListTotal = -1;
	}

	public static ActivityController<FragmentHost> show(Fragment fragment) {
		ActivityController<FragmentHost> controller = Robolectric.buildActivity(FragmentHost.class).setup();
		FragmentHost host = controller.get();
		// executePendingTransactions runs the add now rather than on a later loop pass, so
		// getListView or getView work as soon as show returns; Host.idle then lets posted work
		// run.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		Host.idle();
		return controller;
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// The result of waitFor is asserted, so a condition not met within 10 s fails here rather
		// than at some later, less clear assertion.
		assertTrue(Host.waitFor(10000, condition));
	}

	/** Logs in through LoginActivity; true when it stored the account and closed. */
	public static boolean login(String email, String password) throws Exception {
		// Cleared so that the toast check below can only see a toast from this login.
		ShadowToast.reset();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.in_accounts_et)).setText(email);
		((EditText) login.findViewById(R.id.in_password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Stops on either outcome: a successful login finishes the activity and a rejected one
		// shows a toast. The waitFor result is ignored, so a timeout makes login return false
		// instead of failing.
		Host.waitFor(10000, () -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return login.isFinishing();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A downward drag from the top of the child down the window, as a finger gives it. */
	public static void pull(View child) {
		int[] at = new int[2];
		child.getLocationInWindow(at);
		View root = child.getRootView();
		long now = SystemClock.uptimeMillis();
		// The horizontal centre of the child, e.g. at[0] = 0 and width 480 give x = 240.
		float x = at[0] + child.getWidth() / 2f;
		// Down 5 px below the child's top, then a single move 100 ms later to 5 px above the
		// root's bottom; no ACTION_UP follows.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, at[1] + 5, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, root.getHeight() - 5, 0));
	}
}
