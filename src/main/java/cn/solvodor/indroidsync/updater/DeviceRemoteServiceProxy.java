package cn.solvodor.indroidsync.updater;

import cn.solvodor.indroidsync.IRemoteBinder;
import cn.solvodor.indroidsync.data.RemoteParcel;
import cn.solvodor.indroidsync.devicemanager.IDeviceRemoteService;

/**
 * The watch's device service seen through the sync link: each request is one transact whose
 * reply holds a single string, or null when the watch cannot be reached.
 */
public class DeviceRemoteServiceProxy implements IDeviceRemoteService {
	private final IRemoteBinder mRemoteBinder;

	public DeviceRemoteServiceProxy(IRemoteBinder remoteBinder) {
		mRemoteBinder = remoteBinder;
	}

	@Override
	public String request(int key, String condition) {
		RemoteParcel request = new RemoteParcel();
		request.writeString(condition);
		RemoteParcel reply = mRemoteBinder.transact(key, request);
		return reply != null ? reply.readString() : null;
	}
}
