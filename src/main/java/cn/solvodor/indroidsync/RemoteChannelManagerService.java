/*
 * Contract to listen on a channel by name and UUID, and to send a clear message.
 */
package cn.solvodor.indroidsync;

import java.util.UUID;

public interface RemoteChannelManagerService {
	public static final String DESCRIPTOR = "RemoteChannelManagerService";

	public boolean listenChannel(String serviceName, UUID serviceUUID);

	public void sendClearMessage();
}
