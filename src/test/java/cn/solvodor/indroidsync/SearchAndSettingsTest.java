/*
 * Robolectric tests of the watch search screen and of the clear-settings action. search() builds
 * SearchActivity and clicks the search button. Host.discover then feeds found devices to the
 * activity, and the latest AlertDialog shows the outcome: a list of found watches, a not-found
 * notice or a bond failure. Each test ends by disconnecting the shared manager and resetting the
 * Watch.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.solvodor.standin.Host;
import cn.solvodor.standin.Watch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {

	@After
	public void tearDown() {
		DefaultSyncManager.getDefault().disconnect();
		Watch.reset();
	}

	private SearchActivity search() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		activity.findViewById(R.id.search_watch_btn).performClick();
		return activity;
	}

	/**
	 * Titles are compared as strings because the shadow returns a CharSequence.
	 */
	private static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void foundWatchIsListedAloneThenPairedConnectedAndLocked() throws Exception {
		final SearchActivity activity = search();
		// A headset is found together with the watch; the single radio button proves that devices
		// which are not watches are left out of the list.
		Host.discover(activity, Host.otherDevice("00:11:22:33:44:55", "Headset"), Host.watchDevice());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.has_found_zwatches), title(dialog));
		RadioGroup list = (RadioGroup) shadowOf(dialog).getView();
		assertEquals(1, list.getChildCount());
		assertEquals(Watch.get().name, ((RadioButton) list.getChildAt(0)).getText());

		// Confirming the choice starts pairing, and the bond-change event follows. The activity
		// must then finish with RESULT_OK with the watch address locked in the manager.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.bondChanged(activity, Host.watchDevice());
		assertTrue(Host.waitFor(5000, () -> activity.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Watch.get().address, DefaultSyncManager.getDefault().getLockedAddress());
	}

	@Test
	public void nothingFoundAndFailedConnectShowTheirDialogsThenASecondSearchListsTheWatchesAgain() throws Exception {
		SearchActivity activity = search();
		Host.discover(activity, Host.otherDevice("00:11:22:33:44:55", "Headset"));
		assertEquals(activity.getString(R.string.not_found_zwatch), title(ShadowAlertDialog.getLatestAlertDialog()));

		// Powering the watch off makes the next connect fail. After the paired watch is confirmed,
		// the bond-failed dialog appears, the activity stays open and no address is locked.
		Watch.get().powered = false;
		Host.discover(activity, Host.pairedWatch());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(5000, () -> title(ShadowAlertDialog.getLatestAlertDialog())
				.equals(activity.getString(R.string.bond_failed))));
		assertFalse(activity.isFinishing());
		assertFalse(DefaultSyncManager.getDefault().hasLockedAddress());

		// After the failure dialog is dismissed, a second search must list watches anew: an
		// otherDevice entry with a watch-style name appears beside the paired watch, giving two
		// rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.findViewById(R.id.search_watch_btn).performClick();
		Host.discover(activity, Host.otherDevice("00:11:22:33:44:0B", "ZWatch Z1 Lite 0B"), Host.pairedWatch());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.has_found_zwatches), title(dialog));
		assertEquals(2, ((RadioGroup) shadowOf(dialog).getView()).getChildCount());
	}

	@Test
	public void clearSettingsClearsTheLockDisconnectsAndDisables() throws Exception {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		manager.connect(Host.pairedWatch().getAddress());
		assertTrue(Host.waitFor(5000, () -> manager.isConnected()));
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView list = settings.getListView();
		// Clicking the first preference row opens the clear-settings dialog, whose message names
		// the connected watch.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(Watch.get().name));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ClearSettingsDialogPreference preference = (ClearSettingsDialogPreference) settings
				.findPreference("clear_settings");
		// Clearing completes asynchronously, so the test waits for the preference to be disabled
		// before checking that the lock and the link are gone.
		assertTrue(Host.waitFor(5000, () -> !preference.isEnabled()));
		assertFalse(manager.hasLockedAddress());
		assertFalse(manager.isConnected());
	}
}
