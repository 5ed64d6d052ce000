/*
 * Holds the local and proxy sides of the push remote service. asRemoteInterface wraps an
 * IRemoteBinder in a proxy. The proxy's get writes the condition into a RemoteParcel, sends it
 * with key REQ_HEALTH_DATA, and reads a string back.
 */
package cn.solvodor.indroidsync.msgpush;

import android.util.Log;

import cn.solvodor.indroidsync.ILocalBinder;
import cn.solvodor.indroidsync.IRemoteBinder;
import cn.solvodor.indroidsync.data.RemoteParcel;

public class PushRemoteServiceImpl implements ILocalBinder, IPushRemoteService {

	/**
	 * The transaction key the proxy sends with every get call.
	 */
	private final static int REQ_HEALTH_DATA = 0x1002;
	
	@Override
	public String get(String condition) {
		return null;
	}
	
	@Override
	public RemoteParcel onTransact(int key, RemoteParcel data) {
		return null;
	}
	
	static IPushRemoteService asRemoteInterface(IRemoteBinder binder) {
		return new PushRemoteServiceProxy(binder);
	}

	public static class PushRemoteServiceProxy implements IPushRemoteService {

		private final IRemoteBinder mRemoteBinder;

		private PushRemoteServiceProxy(IRemoteBinder remoteBinder) {
			mRemoteBinder = remoteBinder;
		}

		@Override
		public String get(String condition) {

			Log.d("PushUtil", "really get in...");
			RemoteParcel request = new RemoteParcel();

			request.writeString(condition);
			// The request carries only the condition string, and the answer is taken as the first
			// string read from the reply.
			RemoteParcel reply = mRemoteBinder.transact(REQ_HEALTH_DATA,
					request);
			
			Log.d("PushUtil", "really get out...");
			
			return reply.readString();
		}
	}
}
