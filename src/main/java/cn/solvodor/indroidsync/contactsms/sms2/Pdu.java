/*
 * Packs every field of one message into an Intent under the SmsColumn2 keys and broadcasts it with
 * the context given at construction; nothing is returned and no answer comes back.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Context;
import android.content.Intent;

/**
 * Hands one message to the SMS app that writes it, as a broadcast of its values keyed by the
 * SmsColumn2 names. A broadcast with id -1 ends a batch.
 */
public class Pdu {
	public static final String ACTION = "sms_pdu_action";
	private Context mContext;

	public Pdu(Context context) {
		mContext = context;
	}

	/**
	 * Receivers must read date and data_send as longs and the other numeric fields as ints, since
	 * a getter of the wrong type returns its default.
	 */
	public void sendBroadcast(int id, byte[][] pdus, int errorCode, int read, long date,
			String address, String body, int type, int threadid, String subject, int status,
			String macaddress, String serviceCenter, long data_send, String protocol, int send,
			String reply_path_present) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(SmsColumn2.phone_id.key(), id);
		// byte[][] has no dedicated putExtra overload, so it goes in as a Serializable and has to
		// come out through getSerializableExtra.
		intent.putExtra(SmsColumn2.pdu.key(), pdus);
		intent.putExtra(SmsColumn2.errorcode.key(), errorCode);
		intent.putExtra(SmsColumn2.read.key(), read);
		intent.putExtra(SmsColumn2.date.key(), date);
		intent.putExtra(SmsColumn2.address.key(), address);
		intent.putExtra(SmsColumn2.body.key(), body);
		intent.putExtra(SmsColumn2.type.key(), type);
		intent.putExtra(SmsColumn2.threadid.key(), threadid);
		intent.putExtra(SmsColumn2.subject.key(), subject);
		intent.putExtra(SmsColumn2.status.key(), status);
		intent.putExtra(SmsColumn2.phone_mac_address.key(), macaddress);
		intent.putExtra(SmsColumn2.service_center.key(), serviceCenter);
		intent.putExtra(SmsColumn2.data_send.key(), data_send);
		intent.putExtra(SmsColumn2.protocol.key(), protocol);
		intent.putExtra(SmsColumn2.send.key(), send);
		intent.putExtra(SmsColumn2.reply_path_present.key(), reply_path_present);
		mContext.sendBroadcast(intent);
	}
}
