/*
 * Remote endpoint: transact exchanges coded parcels, and onReply receives coded replies.
 */
package cn.solvodor.indroidsync;

import cn.solvodor.indroidsync.data.RemoteParcel;

public interface IRemoteBinder {
	void onReply(int code, RemoteParcel data);

	RemoteParcel transact(int code, RemoteParcel data);
}
