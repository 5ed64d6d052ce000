/*
 * Host side (Robolectric): a Bluetooth device whose RFCOMM socket is new for each connect and,
 * for the watch stand-in's address while it is on, has the watch at its far end; any other device
 * refuses the connection.
 */
package cn.solvodor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowWatchDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice mDevice;

	/**
	 * The UUID is ignored, unlike Android, where it selects the service to connect to; only
	 * address and power decide.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Watch watch = Watch.get();
		if (watch.powered && watch.address.equals(mDevice.getAddress())) {
			watch.attach(socket);
		} else {
			socket.close();
			shadowOf(socket).setConnectException(new IOException("no answer from " + mDevice.getAddress()));
		}
		return socket;
	}
}
