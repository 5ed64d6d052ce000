/*
 * Exposes a service as an IRemoteBinder for coded parcel transactions.
 */
package cn.solvodor.indroidsync;

public interface IRemoteService {
	IRemoteBinder asRemoteBinder();
}
