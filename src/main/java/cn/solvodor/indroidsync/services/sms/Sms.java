/*
 * Shared constants: the service action, the broadcast action and extra key for dirty-table
 * notices, and the table names carried in it.
 */
package cn.solvodor.indroidsync.services.sms;

public class Sms {
	public static final String SMS_SERVICE_ACTION = "cn.solvodor.indroidsync.SMS_SERVICE";
	public static final String DIRTY_CHANGE_ACTION = "cn.solvodor.indroidsync.services.DIRTY_CHANGE_ACTION";
	public static final String DIRTY_TABLE_EXTRA = "dirty_table";
	public static final String MESSAGE_TABLE = "message";
	public static final String THREAD_TABLE = "thread";
}
