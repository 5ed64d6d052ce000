/*
 * The launcher (host side, not a test): boots the app in Robolectric from the manifest's launcher
 * activity with the watch stand-in nearby and the vendor server stand-in running, plays the first
 * pairing as the person at the phone would (search, pick the watch, pair), lets the app settle,
 * prints the visible texts of both pages and writes PNGs of them to target/. Run by stubs/start.sh.
 */
package cn.solvodor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.MainActivity;
import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		VendorServer.start();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Host.watchDevice();
		startServices();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Host.idle();
		controller.pause();

		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		System.out.println("== search screen: " + texts(searchActivity.getWindow().getDecorView()));
		searchActivity.findViewById(R.id.search_watch_btn).performClick();
		Host.discover(searchActivity, Host.otherDevice("00:11:22:33:44:55", "Headset"), Host.watchDevice());
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog: " + texts(found.getWindow().getDecorView()));
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.bondChanged(searchActivity, Host.watchDevice());
		Host.waitFor(5000, () -> searchActivity.isFinishing());
		System.out.println("== search result: " + (shadowOf(searchActivity).getResultCode() == Activity.RESULT_OK
				? "RESULT_OK, locked " + DefaultSyncManager.getDefault().getLockedAddress() : "cancelled"));
		shadowOf(main).receiveResult(search, shadowOf(searchActivity).getResultCode(), null);
		controller.resume();

		Host.waitFor(4000, () -> false);
		show(main, 0, "target/screen-device.png");
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1, false);
		Host.waitFor(4000, () -> false);
		show(main, 1, "target/screen-apps.png");

		// opened again: the device screen asks the linked watch for its system version
		controller.pause().stop().destroy();
		int before = ShadowAlertDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(5000, () -> false);
		startServices();
		Host.waitFor(10000, () -> ShadowAlertDialog.getShownDialogs().size() >= before + 2);
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs().subList(before,
				ShadowAlertDialog.getShownDialogs().size())) {
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
				System.out.println("== dialog on opening again: [" + shown.getTitle() + "] " + shown.getMessage());
			}
		}
	}

	/** Android's part: runs the services the app started. */
	@SuppressWarnings("unchecked")
	private static void startServices() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			System.out.println("== service started: " + intent.getComponent().getShortClassName());
			// Each started intent gets a new service instance, created and then started with start
			// id 1, whereas Android calls onCreate only once for a service that is already running
			// and counts start ids up with each start.
			Robolectric.buildService((Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent)
					.create().startCommand(0, 1);
		}
	}

	private static void show(Activity activity, int page, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
		String shown = "";
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				shown = texts(pager.getChildAt(i));
			}
		}
		System.out.println("== page " + page + " under \"" + ((android.support.v7.app.ActionBarActivity) activity)
				.getSupportActionBar().getTitle() + "\":" + shown);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== wrote " + png);
	}

	/** The texts a person sees in the view tree. */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
