/*
 * Push remote service contract: one string condition in, one string answer out, with DESCRIPTOR as
 * its lookup name.
 */
package cn.solvodor.indroidsync.msgpush;

public interface IPushRemoteService {
	static final String DESCRIPTOR = "PushRemoteService";
	String get(String condition);
}
