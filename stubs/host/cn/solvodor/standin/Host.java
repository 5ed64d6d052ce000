/*
 * Host side (Robolectric): what Android's Bluetooth and the person at the phone do around the
 * app, for the launcher and the tests: the adapter on, the watch nearby or paired, the main
 * looper run until something holds.
 */
package cn.solvodor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.Callable;

public class Host {

	/** The watch as the phone's Bluetooth sees it, with the adapter on. */
	public static BluetoothDevice watchDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(Watch.get().address);
		shadowOf(device).setName(Watch.get().name);
		shadowOf(device).setCreatedBond(true);
		return device;
	}

	/** The watch paired in the phone's Bluetooth settings. */
	public static BluetoothDevice pairedWatch() {
		BluetoothDevice device = watchDevice();
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** A discovery as the adapter reports it: started, each device found, finished. */
	public static void discover(Context context, BluetoothDevice... devices) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (BluetoothDevice device : devices) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
	}

	/** The adapter's report of a device's new bond state. */
	public static void bondChanged(Context context, BluetoothDevice device) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	/** Another device nearby that is no watch. */
	public static BluetoothDevice otherDevice(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Once a worker thread has posted to the main looper, lets it finish its answer, then collects
	 * garbage before the looper handles anything.
	 */
	public static void collectGarbageOncePosted() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(1000);
		WeakReference<Object> probe = new WeakReference<Object>(new Object());
		while (probe.get() != null) {
			System.gc();
		}
	}

	/** Runs the main looper until the condition holds; false when it did not within the time. */
	public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
