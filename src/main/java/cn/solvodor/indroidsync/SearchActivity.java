/*
 * Guides the user through finding, pairing and connecting a watch over Bluetooth. The search
 * button first makes sure Bluetooth is on; if it is off, it asks the system to enable it and
 * continues in onActivityResult. It then starts discovery. A receiver registered between onResume
 * and onPause collects devices whose names start with a watch model prefix into mScanDevices,
 * keyed by address. When discovery finishes, the user sees either a not-found dialog or a radio
 * list. The chosen device is paired if it is unbonded or connected through DefaultSyncManager if
 * it is bonded. A connection-state broadcast then either finishes the activity with RESULT_OK or
 * offers a retry.
 */
package cn.solvodor.indroidsync;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SearchActivity extends Activity {
	/**
	 * The request code that onActivityResult matches against for the enable-Bluetooth prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 0;

	private BluetoothAdapter mAdapter = null;
	private DefaultSyncManager mManager = null;

	private Button mSearchBtn = null;
	/**
	 * Keyed by address, so a device reported several times during discovery is listed once. The
	 * map is never cleared, so devices from earlier scans in this activity stay in the list.
	 */
	private HashMap<String, BluetoothDevice> mScanDevices = new HashMap<String, BluetoothDevice>();
	private ImageView mBtTipsIv = null;

	/**
	 * Non-null while the scanning dialog is in use. showScanningDialog does nothing while it is
	 * set, and dismissScanningDialog resets it to null.
	 */
	private AlertDialog mScanningDlg = null;
	private RadioGroup mScanDevicesList = null;
	private AlertDialog mScanDevicesDlg = null;

	/**
	 * The device picked from the list. Bond broadcasts for any other device are ignored by
	 * comparing against it.
	 */
	private BluetoothDevice mBondDevice = null;
	private ProgressDialog mConnectProgressDlg = null;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		// getActionBar exists only from Honeycomb on, so older platforms skip hiding it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.hide();
			}
		}

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mManager = DefaultSyncManager.getDefault();
		mSearchBtn = (Button) findViewById(R.id.search_watch_btn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enableBluetooth()) {
					startScanning();
				}
			}
		});
		mBtTipsIv = (ImageView) findViewById(R.id.bt_tips_iv);
		// Any language not ending in "zh" gets the English tips image. Otherwise the image from
		// the layout is kept.
		if (!getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
			mBtTipsIv.setImageResource(R.drawable.bluetooth_tips_en);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver only runs while the activity is resumed. Broadcasts that arrive while it is
		// paused, such as during the system enable-Bluetooth prompt, are not received.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// A custom action carrying the connection state, which is handed to connectFinished.
		filter.addAction("receiver.action.STATE_CHANGE");
		registerReceiver(mBluetoothReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBluetoothReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * When discovery is already running, nothing happens, including no dialog. The result of
	 * startDiscovery is not checked.
	 */
	private void startScanning() {
		// check if bluetooth device is scanning.
		if (mAdapter != null && !mAdapter.isDiscovering()) {
			mAdapter.startDiscovery();
			// ACTION_DISCOVERY_STARTED also calls showScanningDialog; the null check there keeps
			// it to a single dialog.
			showScanningDialog();
		}
	}

	private void showScanningDialog() {
		if (mScanningDlg == null) {
			mScanningDlg = new Builder(this).create();
			mScanningDlg.setTitle(R.string.please_waiting);
			mScanningDlg.setMessage(getString(R.string.searching_bt_device));
			// Dismissing the dialog while the scan is still running, for example by the user,
			// cancels discovery. The field is not cleared in that case.
			mScanningDlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mAdapter != null && mAdapter.isDiscovering()) {
						mAdapter.cancelDiscovery();
					}
				}
			});
			mScanningDlg.show();
		}
	}

	private void dismissScanningDialog() {
		if (mScanningDlg != null) {
			mScanningDlg.dismiss();
			mScanningDlg = null;
		}
	}

	/**
	 * Each time, the radio list is rebuilt from every collected device inside a single reused
	 * RadioGroup.
	 */
	private void showScanDevicesDialog() {
		if (mScanDevicesList == null) {
			mScanDevicesList = new RadioGroup(this);
		}
		mScanDevicesList.removeAllViews();
		int id = View.NO_ID;
		for (BluetoothDevice device : mScanDevices.values()) {
			RadioButton rb = new RadioButton(this);
			rb.setTag(device);
			rb.setText(device.getName());
			mScanDevicesList.addView(rb);
			// RadioGroup gives an id to a child added without one, so reading the id after addView
			// yields a value check can use. Only the first button's id is kept, so the first
			// device is preselected.
			if(id == View.NO_ID){
				id = rb.getId();
			}
		}
		if(id != View.NO_ID){
			mScanDevicesList.check(id);
		}
		// The dialog is built once and reused; its view is the same RadioGroup refreshed above. If
		// no button is checked, the positive button leaves the state unchanged.
		if (mScanDevicesDlg == null) {
			Builder builder = new Builder(this);
			builder.setView(mScanDevicesList);
			builder.setTitle(R.string.has_found_zwatches);
			builder.setPositiveButton(R.string.pair_and_bond, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int id = mScanDevicesList.getCheckedRadioButtonId();
					RadioButton rBtn = (RadioButton) mScanDevicesList.findViewById(id);
					if (rBtn != null) {
						mBondDevice = (BluetoothDevice) rBtn.getTag();
						startBondWithWatch();
						dismissScanDevicesDialog();
					}
				}
			});
			mScanDevicesDlg = builder.create();
		}
		mScanDevicesDlg.show();
	}

	private void startBondWithWatch() {
		// Discovery is stopped before pairing or connecting starts.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		if (mBondDevice != null) {
			// An unbonded device is paired, and the connect follows later when the receiver sees
			// BOND_BONDED for mBondDevice. A device still in BOND_BONDING gets no action here.
			if (mBondDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				startPair(mBondDevice);
			} else if (mBondDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				startConnect(mBondDevice);
			}
		}
	}

	private void startConnect(BluetoothDevice device) {
		// A new progress dialog is made for each attempt. It cannot be cancelled, so it stays
		// until the state broadcast reaches connectFinished.
		mConnectProgressDlg = new ProgressDialog(this);
		mConnectProgressDlg.setIndeterminate(true);
		mConnectProgressDlg.setCancelable(false);
		mConnectProgressDlg.setMessage(getString(R.string.waiting));
		mConnectProgressDlg.show();
		mManager.connect(device.getAddress());
	}

	/**
	 * Only STATE_CONNECTED finishes the activity. Any other value, including STATE_DISCONNECTED
	 * when the extra is missing, offers a retry.
	 */
	private void connectFinished(int connectState) {
		// The dialog is dismissed only when it is still showing; the field is cleared along with
		// it.
		if (mConnectProgressDlg != null && mConnectProgressDlg.isShowing()) {
			mConnectProgressDlg.dismiss();
			mConnectProgressDlg = null;
		}
		boolean isConnect = connectState == DefaultSyncManager.STATE_CONNECTED;
		if (isConnect) {
			finishSearch(isConnect);
		} else {
			showBondFailedDialog();
		}
	}

	private void showNotFoundDialog() {
		Builder builder = new Builder(this);
		builder.setTitle(R.string.not_found_zwatch);
		builder.setMessage(R.string.confirm_zwatch);
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.try_find_zwatch, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A retry scans again, and devices found earlier stay in mScanDevices.
				startScanning();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showBondFailedDialog() {
		Builder builder = new Builder(this);
		builder.setTitle(R.string.bond_failed);
		builder.setMessage(R.string.bond_failed_msg);
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A retry re-checks the bond state of mBondDevice: it pairs again if the device is
				// unbonded, reconnects if it is bonded, and does nothing while bonding is in
				// progress.
				startBondWithWatch();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void startPair(BluetoothDevice device) {
		try {
			// createBond is called through reflection. Any exception is ignored, so in that case
			// pairing simply does not start and no message is shown.
			Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
			createBondMethod.invoke(device);
		} catch (Exception e) {
		}
	}

	private void dismissScanDevicesDialog() {
		if (mScanDevicesDlg != null) {
			// The dialog field is kept, so the next showScanDevicesDialog reuses it.
			mScanDevicesDlg.dismiss();
		}
	}

	/**
	 * Returns true when there is no adapter; startScanning then does nothing because of its null
	 * check. When Bluetooth is off, it returns false and scanning resumes from onActivityResult.
	 */
	private boolean enableBluetooth() {
		boolean isEnabled = true;
		if (mAdapter != null && !mAdapter.isEnabled()) {
			isEnabled = false;
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			Toast.makeText(this, getString(R.string.enable_bt), Toast.LENGTH_LONG).show();
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		return isEnabled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user declines to enable Bluetooth, the activity closes. Other result codes are
		// ignored.
		switch (requestCode) {
		case REQUEST_ENABLE_BT: {
			switch (resultCode) {
			case Activity.RESULT_OK: {
				startScanning();
			}
				break;
			case Activity.RESULT_CANCELED: {
				Toast.makeText(this, getString(R.string.failed_enable_bt), Toast.LENGTH_LONG).show();
				finish();
			}
				break;
			}
		}
			break;
		}
	}

	private void finishSearch(boolean isConnect) {
		// The only caller in the shown code passes true, so the caller receives RESULT_OK.
		setResult(isConnect ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Adapter state changes are received, but no action is taken on them.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

				// The bond state is read from the device itself, not from the broadcast's
				// bond-state extra.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = device.getBondState();
				switch (state) {
				// Only the chosen watch reaching BOND_BONDED triggers a connect.
				case BluetoothDevice.BOND_BONDED: {
					if (device.equals(mBondDevice)) {
						startConnect(device);
					}
				}
					break;
				case BluetoothDevice.BOND_BONDING: {
				}
					break;
				case BluetoothDevice.BOND_NONE: {
				}
					break;
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device is kept only if it has a non-null address and name, an address not seen
				// before, and a name starting with a watch prefix. For example, "GoWatch-1234"
				// matches WATCH_MODEL, while a device whose name is still null is skipped.
				if (device != null && device.getAddress() != null && device.getName() != null && mScanDevices.get(device.getAddress()) == null
						&& (device.getName().startsWith(Constant.WATCH_MODEL) || device.getName().startsWith(Constant.WATCH_MODEL_LITE))) {
					mScanDevices.put(device.getAddress(), device);
					// If dismissScanningDialog has already cleared the dialog, it is recreated so
					// that setMessage below has a target.
					if (mScanningDlg == null) {
						showScanningDialog();
					}
					// The message shows only the most recently found name.
					mScanningDlg.setMessage(new StringBuilder( getString(R.string.has_found_zwatch)).append(device.getName()).toString());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				showScanningDialog();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				dismissScanningDialog();
				// mScanDevices keeps earlier results, so after any successful scan the list dialog
				// is shown instead of not-found.
				if (mScanDevices.size() < 1) {
					showNotFoundDialog();
				} else {
					showScanDevicesDialog();
				}
			} else if ("receiver.action.STATE_CHANGE".equals(action)) {
				if (intent != null) {
					// Any broadcast with this action reaches connectFinished, even when no connect
					// was started from this screen.
					int state = intent.getIntExtra("extra_state", DefaultSyncManager.STATE_DISCONNECTED);
					connectFinished(state);
				}
			}
		}
	};
}
