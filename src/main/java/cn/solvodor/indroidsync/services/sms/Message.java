/*
 * Carries one message row (ids, timestamp, body and several status integers) across Binder as a
 * Parcelable, and also supports Java serialization. writeToParcel and CREATOR.createFromParcel
 * handle the nine fields in the same order, so adding or reordering a field means changing both
 * together.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Message implements Parcelable, Serializable {

	private long _id;  
	private long thread_id;	//消息所属会话id
	private long date;
	private String body;
	private int type;
	private long status;
	private int err_code;
	private int locked;
	private int flag;
	
	public Message(long _id, long thread_id, long date, String body, int type, long status, int err_code, int locked, int flag) {
		this._id = _id;
		this.thread_id = thread_id;
		this.date = date;
		this.body = body;
		this.type = type;
		this.status = status;
		this.err_code = err_code;
		this.locked = locked;
		this.flag = flag;
	}
	
	public long get_id() {
		return _id;
	}

	public long getThread_id() {
		return thread_id;
	}

	public long getDate() {
		return date;
	}

	public String getBody() {
		return body;
	}


	public int getType() {
		return type;
	}

	public long getStatus() {
		return status;
	}

	public int getErr_code() {
		return err_code;
	}

	public int getLocked() {
		return locked;
	}
	
	/**
	 * Only a flag of 0 counts as SMS; any other value returns false.
	 */
	public boolean isSms() {
		return flag == 0;
	}

	@Override
	public int describeContents() {
		// Returning 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(thread_id);
		dest.writeLong(date);
		// writeString accepts a null body, and readString returns it as null.
		dest.writeString(body);
		dest.writeInt(type);
		dest.writeLong(status);
		dest.writeInt(err_code);
		dest.writeInt(locked);
		dest.writeInt(flag);
	}

	@Override
	public String toString() {
		return "Message [_id=" + _id + ", thread_id=" + thread_id + ", date="
				+ date + ", body=" + body + ", type=" + type + ", status="
				+ status + ", err_code=" + err_code + ", locked=" + locked
				+ ", flag=" + flag + "]";
	}
	
	/**
	 * newArray lets Parcel.createTypedArray allocate a Message[] of the length it read before
	 * filling it element by element.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			long _id = in.readLong();
			long thread_id = in.readLong();
			long date = in.readLong();
			String body = in.readString();
			int type = in.readInt();
			long status = in.readLong();
			int err_code = in.readInt();
			int locked = in.readInt();
			int flag = in.readInt();
			return new Message(_id,thread_id,date,body,type,status,err_code,locked,flag);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
