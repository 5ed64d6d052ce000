/*
 * Remote service contract that answers a request named by an integer key and a condition string.
 */
package cn.solvodor.indroidsync.devicemanager;

public interface IDeviceRemoteService {
	static final String DESCRIPTOR = "DeviceRemoteService";

	String request(int key, String condition);
}
