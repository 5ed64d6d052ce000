package cn.solvodor.indroidsync.devicemanager;

public interface IDeviceRemoteService {
	static final String DESPRITOR = "DeviceRemoteService";

	String request(int key, String condition);
}
