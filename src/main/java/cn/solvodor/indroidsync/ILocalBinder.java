/*
 * Handles a coded incoming parcel locally and returns a reply parcel.
 */
package cn.solvodor.indroidsync;

import cn.solvodor.indroidsync.data.RemoteParcel;

public interface ILocalBinder {
	RemoteParcel onTransact(int code, RemoteParcel data);
}
