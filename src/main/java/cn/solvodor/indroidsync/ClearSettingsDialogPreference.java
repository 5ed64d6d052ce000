/*
 * A yes/no preference that, when confirmed, clears the watch address locked in DefaultSyncManager
 * and then disconnects. Each constructor calls init, which puts the locked device's name in the
 * dialog message when the stored address is a valid Bluetooth address. On confirm, a worker thread
 * clears the address. Meanwhile a Handler made on the clicking thread shows a progress dialog only
 * if the work takes longer than a second, then disconnects and disables the preference.
 */
package cn.solvodor.indroidsync;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

public class ClearSettingsDialogPreference extends YesNoPreference {
	private static final String TAG = "ClearSettingsDialogPreference";

	public ClearSettingsDialogPreference(Context context) {
		super(context);
		init();
	}

	public ClearSettingsDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClearSettingsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		String address = manager.getLockedAddress();
		// When the stored address is not a valid Bluetooth address, for example after it has been
		// cleared, the dialog message is left as configured.
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(address);
			String dialogMessage = String.format(getContext().getString(R.string.clear_message), device.getName());
			setDialogMessage(dialogMessage);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Log.d(TAG, "clear settings");

			final DefaultSyncManager manager = DefaultSyncManager.getDefault();

			final ProgressDialog progressDialog = new ProgressDialog(getContext());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getContext().getString(R.string.waiting));

			// handleMessage runs on the thread that handled the click. What 0 shows the progress
			// dialog, and what 1 disconnects and disables the preference.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						progressDialog.show();
						break;
					case 1:
						manager.disconnect();
						setEnabled(false);
						break;
					}
				};
			};
			// Because of the one-second delay, a clear that finishes sooner cancels this message
			// through removeMessages(0), and no dialog appears.
			handler.sendEmptyMessageDelayed(0, 1000);

			new Thread() {
				public void run() {
					manager.setLockedAddress("", true);
					handler.removeMessages(0);
					progressDialog.dismiss();
					// Disconnecting is posted back to the handler, so it happens only after the
					// locked address has been cleared.
					handler.sendEmptyMessage(1);
				};
			}.start();
		}
	}
}
