package cn.solvodor.indroidsync.services.sms;

/**
 * Same three calls as ISmsService, but without RemoteException.
 */
public interface SmsRemoteService {
	
	public static final String DESCRIPTOR = "SmsRemoteService";
	
	public int get(String sourceApk);
	
	/*
	 * 获取会话列表
	 * position， 会话偏移量
	 * size， 拉取个数
	 */
	public Thread[] getThreads(int position,int size);
	/*
	 * 获取消息列表
	 * thread_id ，会话id
	 * position，消息偏移量
	 * size，消息拉取个数
	 */
	public Message[] getMessages(int thread_id,int position, int size);
}
