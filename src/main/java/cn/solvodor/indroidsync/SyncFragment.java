/*
 * Hosts the main sync screen: it makes sure a watch address is locked (launching the search screen
 * if not) and that Bluetooth is on, shows the locked device's name, and sends command records
 * through the shared DefaultSyncManager. One Handler, created on the main thread in initUpdate,
 * takes the model and version report from a background thread. It then starts the update checks,
 * turns the OTA sync callback into a confirmation dialog, and drives the unbond progress dialog.
 * onActivityCreated runs its setup in a fixed order because the Bluetooth, UI and update steps
 * need mContext and the inflated view. Menu items open the text-input dialog, the clear-bond flow,
 * the update screen or the about screen.
 */
package cn.solvodor.indroidsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.devicemanager.DeviceColumn;
import cn.solvodor.indroidsync.statistic.Statistic;
import cn.solvodor.indroidsync.updater.CheckUpdateActivity;
import cn.solvodor.indroidsync.updater.UpdateManager;
import cn.solvodor.indroidsync.upgrade.UpgradeService;
import cn.solvodor.indroidsync.upgrade.UpgradeUtil;
import cn.solvodor.indroidsync.upgrade.WebServiceClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class SyncFragment extends Fragment {

    /**
     * The search request code for onActivityResult
     */
    private final int SEARCH_REQUEST_CODE = 1;
    /**
     * The enable bluetooth request code for onActivityResult
     */
    private final int ENABLE_BLUETOOTH_REQUEST_CODE = 2;
    /**
     * Shared by every instance of the class and assigned in initUpdate, so it is null until
     * onActivityCreated has run, and each new fragment instance replaces it.
     */
    static public Handler mHandler;
    /**
     * Codes the unbond worker thread posts to mHandler: start shows the progress dialog, finish
     * hides it and reopens the search screen.
     */
    private final int MSG_START_UNBOND = 0x1001;
    private final int MSG_FINISH_UNBOND = 0x1002;

    /**
     * The DefaultSyncManager object
     */
    private DefaultSyncManager mManager = null;

    /**
     * The BluetoothAdapter object
     */
    private BluetoothAdapter mAdapter = null;

    /**
     * The button for sync settings
     */
    private Button mSyncSettingsBtn = null;

    /**
     * Sends a test request with command 14 and data "start" to the "DEVICE" config.
     */
    private Button mSendNotiBtn = null;

    /**
     * Context object
     */
    private Context mContext = null;
    /**
     * Obtained in onActivityCreated and read both by GetInfoThread off the main thread and by the
     * handler on it.
     */
    private UpdateManager mUpdateManager = null;
    /**
     * Non-null only while the unbond progress dialog is on screen; hideUnbondProgressDlg resets
     * it, so a second finish message does nothing.
     */
    private ProgressDialog mUnbondProgressDlg = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates the layout; the widgets are looked up later in initUI, once getView()
        // returns the inflated view.
        return inflater.inflate(R.layout.fragment_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize values
        mContext = getActivity();
        mUpdateManager = UpdateManager.getInstance(mContext);

        // initialize bluetooth
        initBluetooth();

        // initialize UI
        initUI();

        // initialize update manager
        initUpdate();
        setHasOptionsMenu(true);

        // The cast requires the host activity to be an ActionBarActivity; any other host throws
        // ClassCastException.
        ActionBar actionBar = ((ActionBarActivity) getActivity())
                .getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_logo_device_manager);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.device_manager_main)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // update UI
        updateUI();
    }

    /**
     * Initialization for bluetooth
     */
    private void initBluetooth() {
        mManager = DefaultSyncManager.getDefault();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no locked address the user must pick a device first, and Bluetooth enabling is
        // requested only when an address is already locked.
        if (!mManager.hasLockedAddress()) {
            Intent intent = new Intent(mContext, SearchActivity.class);
            this.startActivityForResult(intent, SEARCH_REQUEST_CODE);

        } else {
            enableBluetooth();
        }
    }

    /**
     * Enable bluetooth adapter
     */
    private boolean enableBluetooth() {
        // Returns true when Bluetooth is already on or the phone has no adapter (mAdapter null);
        // false means the system prompt was launched and its answer arrives under
        // ENABLE_BLUETOOTH_REQUEST_CODE.
        boolean enabled = true;

        if (mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,
                        ENABLE_BLUETOOTH_REQUEST_CODE);
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Initialization for UI
     */
    private void initUI() {
        // initialize sync settings button
        mSyncSettingsBtn = (Button) (getView().findViewById(R.id.sync_settings));
        mSyncSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, Settings.class));
            }
        });

        mSendNotiBtn = (Button) (getView().findViewById(R.id.send_notification));
        mSendNotiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Send Notification Test
                DefaultSyncManager manager = DefaultSyncManager.getDefault();
                // The request targets the "DEVICE" config and carries command 14 with data
                // "start".
                Config config = new Config("DEVICE");
                Projo projo = new DefaultProjo();
                projo.put(DeviceColumn.command, 14);
                projo.put(DeviceColumn.data, "start");
                manager.request(config, projo);
            }
        });

        setHasOptionsMenu(true);
    }

    private void initUpdate() {
        // Created on the main thread, so handleMessage runs on the UI thread even for messages
        // sent from GetInfoThread or the unbond worker.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 263 carries "ChangeLog" and "DownUrl" in its Bundle and asks the user to
                    // install a new app build.
                    case 263:
                        Bundle data = msg.getData();

                        String log = data.getString("ChangeLog");
                        String url = data.getString("DownUrl");

                        confirmToUpgrade(log, url);
                        break;
                    // 264 is GetInfoThread's reply, with obj = {model, version}; a 265 message is
                    // obtained first to serve as the callback passed to mUpdateManager.sync.
                    case 264:
                        Message otaVersionCallback = this
                                .obtainMessage(265);

                        String[] modelAndVersion = (String[]) msg.obj;
                        // Skips all checks when either value is "unknown" or the version ends with
                        // "-NOTA"; for example, version "2.0-NOTA" stops here.
                        if (modelAndVersion[0].equalsIgnoreCase("unknown") ||
                                modelAndVersion[1].equalsIgnoreCase("unknown") ||
                                modelAndVersion[1].endsWith("-NOTA")) {
                            break;
                        }
                        // Starts the app upgrade check, then the OTA sync, then records the model,
                        // the version and the locked address in Statistic.
                        startCheckUpdate();
                        mUpdateManager.sync(otaVersionCallback);
                        Statistic.getInstance().addWatchInfoData(modelAndVersion[0], modelAndVersion[1],
                                DefaultSyncManager.getDefault().getLockedAddress());
                        break;
                    case 265:
                        // Only arg1 == 1 leads on; any other value shows nothing.
                        if (msg.arg1 == 1) {
                            List<String> vList = mUpdateManager.getVersionListBaseCurrent();
                            // Lists every version other than the current one: for
                            // {"1.0","1.1","1.2"} with current "1.0" the text is "1.1\n<desc
                            // 1.1>\n1.2\n<desc 1.2>\n". Escaped "\n" pairs inside descriptions
                            // become real line breaks.
                            if (vList.size() > 1) {
                                String changeLog = "";
                                String curVersion = mUpdateManager.getCurrentVersion();
                                for (String version : vList) {
                                    if (!version.equals(curVersion)) {
                                        changeLog += version + "\n";
                                        changeLog += mUpdateManager.getUpdateInfoTo(version).description
                                                .replace("\\n", "\n") + "\n";
                                    }
                                }
                                confirmToOta(changeLog);
                            }
                        }
                        break;
                    case MSG_START_UNBOND:
                        showUnbondProgressDlg();
                        break;
                    case MSG_FINISH_UNBOND:
                        hideUnbondProgressDlg();
                        // After unbonding no address is locked, so the user is sent back to pick a
                        // device.
                        Intent intent = new Intent(mContext, SearchActivity.class);
                        SyncFragment.this.startActivityForResult(intent, SEARCH_REQUEST_CODE);
                        break;
                    default:
                        break;
                }
            }
        };
        // The model and version lookups run off the main thread; the result returns as message 264
        // through mHandler.
        new GetInfoThread(mHandler.obtainMessage(264))
                .start();
    }

    private void showUnbondProgressDlg() {
        mUnbondProgressDlg = new ProgressDialog(mContext);
        // Indeterminate and not cancelable, so the user cannot leave it before MSG_FINISH_UNBOND
        // arrives.
        mUnbondProgressDlg.setIndeterminate(true);
        mUnbondProgressDlg.setCancelable(false);
        mUnbondProgressDlg.setMessage(getString(R.string.waiting));
        mUnbondProgressDlg.show();
    }

    private void hideUnbondProgressDlg() {
        if (mUnbondProgressDlg != null) {
            mUnbondProgressDlg.dismiss();
            mUnbondProgressDlg = null;
        }
    }

    /**
     * Update UI.
     */
    @SuppressLint("NewApi")
    private void updateUI() {
        // update status
        if (mManager.hasLockedAddress()) {
            // Reached only with a locked address; mAdapter must be non-null here or
            // getRemoteDevice throws.
            String deviceName = mAdapter.getRemoteDevice(mManager.getLockedAddress()).getName();
            TextView deviceNameTv = (TextView) getView().findViewById(R.id.device_name);
            deviceNameTv.setText(deviceName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sync_select, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handled items return true; any other item goes to the superclass.
      switch(item.getItemId()){
      case R.id.input_text:
          showInputDialog();
        break;
      case R.id.clear_settings_item:
            showClearBondDialog();
          break;
      case R.id.system_update_item:
          startActivity(new Intent(mContext, CheckUpdateActivity.class));
          break;
      case R.id.about_item:
          startActivity(new Intent(mContext, SyncAboutActivity.class));
          break;
          default:
              return super.onOptionsItemSelected(item);
      }
      return true;
    }

    private void showInputDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.input_text_to_watch);
        // Declared final so the button listeners can read and clear the same field.
        final EditText et=new EditText(mContext);
        builder.setView(et);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores mShowing to true so the dismiss really closes the dialog.
                setDialogClose(dialog,true);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.input_text, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the dialog as not showing so the automatic dismiss after the click leaves
                // it open and more texts can be sent; it then sends command 15 with the typed text
                // and clears the field.
                setDialogClose(dialog,false);
                String data=et.getText().toString();
                Projo projo = new DefaultProjo();
                projo.put(DeviceColumn.command, 15);
                projo.put(DeviceColumn.data, data);
                DefaultSyncManager.getDefault().request(new Config("DEVICE"), projo);
                et.setText("");
            }
        });
        builder.setNeutralButton(R.string.clear_text, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the dialog open as well, clears the field and sends command 17 with no
                // data.
                setDialogClose(dialog,false);
                et.setText("");
                Projo projo = new DefaultProjo();
                projo.put(DeviceColumn.command, 17);
                DefaultSyncManager.getDefault().request(new Config("DEVICE"), projo);
            }
        });
        // Command 0x01010101 is requested before the dialog appears.
        sendConnectRequest();
        builder.create().show();
    }
    
	private void sendConnectRequest() {
		Projo projo = new DefaultProjo();
		projo.put(DeviceColumn.command, 0x01010101);
		DefaultSyncManager.getDefault().request(
				new Config("DEVICE"), projo);
	}
    
    /**
     * Sets the private mShowing field declared on the dialog's superclass through reflection;
     * Dialog.dismiss does nothing while it is false. Any failure, such as the field being absent,
     * is only printed, and the dialog then closes as usual.
     */
    private void setDialogClose(DialogInterface dialog,boolean close){
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
      
      
    private void showClearBondDialog() {
        // Does nothing when no address is locked, since there is no device to forget.
        if (mManager.hasLockedAddress()) {
            String deviceName = mAdapter.getRemoteDevice(mManager.getLockedAddress()).getName();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.clear_settings);
            // The device name is filled into the clear_message format string.
            String msg = String.format(getString(R.string.clear_message), deviceName);
            builder.setMessage(msg);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Bond removal runs on a worker thread, and every UI change goes back
                            // through mHandler messages.
                            new Thread(new Runnable() {
                                    public void run() {
                                            mHandler.sendEmptyMessage(MSG_START_UNBOND);
                                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                            Set<BluetoothDevice> btSets = adapter.getBondedDevices();
                                            if (btSets != null) {
                                                for (BluetoothDevice btDev : btSets) {
                                                    // Matches the locked address case-insensitively.
                                                    // removeBond is a hidden BluetoothDevice method, so
                                                    // it is reached by reflection, any failure is only
                                                    // printed, and the loop stops at the first match.
                                                    if (btDev.getAddress().equalsIgnoreCase(mManager.getLockedAddress())) {
                                                            try {
                                                                    Method removeBondMethod;
                                                                    removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                                                                    removeBondMethod.invoke(btDev);
                                                            } catch (Exception e) {
                                                                    e.printStackTrace();
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                            // Runs whether or not a bonded match was found: clears
                                            // the locked address, disconnects, then posts
                                            // MSG_FINISH_UNBOND.
                                            mManager.setLockedAddress("", true);
                                            mManager.disconnect();
                                            mHandler.sendEmptyMessage(MSG_FINISH_UNBOND);
                                    }
                            }).start();

                    }
            });
            builder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the search finishes the host activity, because the screen needs a locked
        // device; other results leave the name refresh to onResume.
        if (requestCode == SEARCH_REQUEST_CODE) { // Search activity
            if (resultCode == Activity.RESULT_CANCELED) {
                this.getActivity().finish();
            }
        } else if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE) {
            // RESULT_OK refreshes the device name; refusing Bluetooth also finishes the host
            // activity.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    updateUI();
                    break;

                case Activity.RESULT_CANCELED:
                    this.getActivity().finish();
                    break;

                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An inner class, so run can use the fragment's mUpdateManager. It fills a two-element array
     * {getModelR(), getCurrentVersionR()} and delivers it as the callback's obj, which needs a
     * message obtained from a handler, as initUpdate does.
     */
    class GetInfoThread extends Thread {
        Message mCallback = null;

        public GetInfoThread(Message msg) {
            mCallback = msg;
        }

        public void run() {
            String[] modelAndVersion = new String[2];
            modelAndVersion[0] = mUpdateManager.getModelR();
            modelAndVersion[1] = mUpdateManager.getCurrentVersionR();
            mCallback.obj = modelAndVersion;
            mCallback.sendToTarget();
        }
    }

    private void confirmToUpgrade(String changeLog, final String url) {
        // Uses the application context and sets the window type to TYPE_SYSTEM_ALERT before
        // show(). Cancel records the check state through UpgradeUtil, and OK passes url to
        // UpgradeUtil.downloadApkFile.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                mContext.getApplicationContext());
        builder.setTitle(R.string.upgrade_tip);
        builder.setMessage(changeLog);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpgradeUtil
                                .updateCheckState(mContext.getApplicationContext());
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpgradeUtil.downloadApkFile(
                                mContext.getApplicationContext(), url);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void confirmToOta(String changeLog) {
        // Built the same way as confirmToUpgrade; OK opens CheckUpdateActivity with the extra
        // "from_auto_check" set to 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                mContext.getApplicationContext());
        builder.setTitle(R.string.upgrade_tip);
        builder.setMessage(changeLog);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(mContext, CheckUpdateActivity.class);
                intent.putExtra("from_auto_check", 1);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void startCheckUpdate() {
        // Returns early when UpgradeUtil reports no check is due; otherwise
        // WebServiceClient.getInstance(mContext) runs before UpgradeService.start.
        if (!UpgradeUtil.isNeedCheck(mContext)) {
            return;
        }
        WebServiceClient.getInstance(mContext);
        UpgradeService.start(mContext);
    }
}
