/*
 * Robolectric tests of MainActivity's device and app pages with the watch connected through the
 * shared DefaultSyncManager, plus the case with no locked watch. start() connects to the paired
 * watch and waits for the link before building the activity, so the page is built with the link
 * already up. lastCommand(n) waits until the watch has recorded n device commands and returns the
 * n-th, which lets each step check, in order, the command its click sent.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.devicemanager.DeviceColumn;
import cn.solvodor.standin.Host;
import cn.solvodor.standin.Watch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device screen of the launcher, with the watch locked and linked. */
@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {
	/**
	 * Shared watch object; tearDown resets it, so a test that changes it leaves the next test
	 * unaffected.
	 */
	private final Watch mWatch = Watch.get();

	@After
	public void tearDown() {
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	private MainActivity start() throws Exception {
		final DefaultSyncManager manager = DefaultSyncManager.getDefault();
		manager.connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> manager.isConnected()));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Projo lastCommand(final int count) throws Exception {
		assertTrue(Host.waitFor(5000, () -> mWatch.deviceCommands.size() >= count));
		// count is 1-based: lastCommand(2) returns the second command, stored at index 1.
		return mWatch.deviceCommands.get(count - 1);
	}

	@Test
	public void showsTheWatchAndSendsTheNotificationTestAndOpensSettingsAndAbout() throws Exception {
		MainActivity main = start();
		assertEquals("Device manager", main.getSupportActionBar().getTitle());
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		// Paging to 1 and back to 0 checks that the action bar title follows the visible page.
		pager.setCurrentItem(1);
		assertEquals("App manager", main.getSupportActionBar().getTitle());
		pager.setCurrentItem(0);
		assertEquals("Device manager", main.getSupportActionBar().getTitle());
		assertEquals(mWatch.name, ((TextView) main.findViewById(R.id.device_name)).getText());
		main.findViewById(R.id.send_notification).performClick();
		Projo projo = lastCommand(1);
		// The notification test button sends command 14 with data start, the same projo
		// DefaultSyncManagerTest builds by hand.
		assertEquals(14, projo.get(DeviceColumn.command));
		assertEquals("start", projo.get(DeviceColumn.data));
		main.findViewById(R.id.sync_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.about_item);
		assertEquals(SyncAboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inputDialogSendsTextAndClearAndStaysOpenUntilCancel() throws Exception {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.input_text);
		// Opening the input dialog sends a command by itself, before any text is typed.
		assertEquals(0x01010101, lastCommand(1).get(DeviceColumn.command));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("hello");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button carries the typed text as command 15. The neutral button then sends
		// 17, and the dialog's window stays attached, so neither button closes it.
		assertEquals(15, lastCommand(2).get(DeviceColumn.command));
		assertEquals("hello", lastCommand(2).get(DeviceColumn.data));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(17, lastCommand(3).get(DeviceColumn.command));
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Host.idle lets the pending work from the cancel click run before the window is checked
		// as detached.
		Host.idle();
		assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
	}

	@Test
	public void unbindRemovesTheBondClearsTheLockAndReopensSearch() throws Exception {
		final MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.clear_settings_item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unbinding completes asynchronously, so the test waits for the search screen to be
		// started for a result. Only then does it check that the lock, the link and the bond are
		// all gone.
		assertTrue(Host.waitFor(5000, () -> shadowOf(main).peekNextStartedActivityForResult() != null));
		assertEquals(SearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		assertFalse(manager.hasLockedAddress());
		assertFalse(manager.isConnected());
		assertEquals(BluetoothDevice.BOND_NONE, Host.watchDevice().getBondState());
	}

	@Test
	public void withoutALockedWatchSearchOpensAndCancellingItEndsTheApp() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		{
			// With no locked watch, setup starts SearchActivity for a result, and feeding
			// RESULT_CANCELED back must make MainActivity finish.
			org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
			shadowOf(main).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		}
		assertTrue(main.isFinishing());
	}
}
