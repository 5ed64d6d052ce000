package cn.solvodor.indroidsync.msgpush;

public interface IPushRemoteService {
	static final String DESPRITOR = "PushRemoteService";
	String get(String condition);
}
